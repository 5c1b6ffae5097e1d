package com.dratevio.clubtotalgaz.Utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets an edit through only when the text it leaves is a whole number from min to max.
 */
public class InputFilterMinMax implements InputFilter {

    private final int min;
    private final int max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end).toString()
                + dest.subSequence(dend, dest.length()).toString();
        try {
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) {
                return null;
            }
        } catch (NumberFormatException e) {
            // not a number: the edit is dropped
        }
        // An empty replacement drops the typed text; a deletion still goes through.
        return "";
    }
}
