/*
 * Checks a card-number field against RULE_MASK each time the Watcher base runs performRule. A
 * mismatch sets valid to false, gives the field a warning background and padding, and shows an
 * alert; a match sets valid to true and restores the standard edit-text background.
 */
package com.dratevio.clubtotalgaz.Validator;

import android.app.Activity;
import android.widget.EditText;

import com.dratevio.clubtotalgaz.R;

public class CardWatcher extends Watcher {

    /**
     * String.matches needs the whole text to fit: two digits 1-9, a month 01-12, one of 1, 2 or 3,
     * then eight digits, so "1205" + "2" + "12345678" (13 characters) passes.
     */
    public static final String RULE_MASK = "(^[1-9]{2})(0[1-9]|1[012])(1|2|3)([0-9]{8})";

    public CardWatcher(Activity rootContext, EditText editText, String fieldName) {
        super(rootContext, editText, fieldName, RULE_MASK);
    }

    @Override
    protected void performRule(EditText editText) {
        String content = editText.getText().toString();
        boolean matched = content.matches(pattern);
        if (!matched) {
            valid = false;
            this.editText.setBackgroundResource(R.drawable.has_warning);
            this.editText.setPadding(6, 6, 10, 12);
            showAlert("le champ "+fieldName+" doit respecter le format standard.");
        } else {
            valid = true;
            this.editText.setBackgroundResource(R.drawable.abc_edit_text_material);
        }
    }
}
