/*
 * Base TextWatcher that ignores the before and during-change callbacks. After each edit it calls
 * performRule on the EditText given at construction, so the subclass's rule runs on every change.
 * showAlert builds a cancelable dialog on rootContext with a single Ok button that closes it.
 */
package com.dratevio.clubtotalgaz.Validator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Checks an EditText against a pattern each time its text changes. Subclasses say in
 * performRule what a match means and set valid.
 */
public abstract class Watcher implements TextWatcher {

    protected Activity rootContext;
    protected EditText editText;
    protected String fieldName;
    protected String pattern;
    /**
     * Stays false until a subclass's performRule sets it.
     */
    protected boolean valid;

    public Watcher(Activity rootContext, EditText editText, String fieldName, String pattern) {
        this.rootContext = rootContext;
        this.editText = editText;
        this.fieldName = fieldName;
        this.pattern = pattern;
    }

    protected abstract void performRule(EditText editText);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The stored editText is passed rather than the Editable, so the watcher should be
        // attached to the same EditText it was built with.
        performRule(editText);
    }

    protected void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(rootContext);
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling closes the dialog, the same outcome as the back key that
                        // setCancelable(true) allows.
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
