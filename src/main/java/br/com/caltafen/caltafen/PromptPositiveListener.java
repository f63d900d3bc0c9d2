/*
 * Completes a JavaScript prompt with the EditText's text when the positive button is clicked; the
 * text is read at click time, so the user's edits to the pre-filled default are what the page
 * receives.
 */
package br.com.caltafen.caltafen;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

class PromptPositiveListener implements DialogInterface.OnClickListener {
    final EditText input;
    final JsPromptResult result;

    PromptPositiveListener(EditText input, JsPromptResult result) {
        this.input = input;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        String value = input.getText().toString();
        result.confirm(value);
    }
}
