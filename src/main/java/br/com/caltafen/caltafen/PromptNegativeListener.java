/*
 * Cancels a JavaScript prompt when the dialog's negative button is clicked, discarding any typed
 * text and releasing the waiting page script.
 */
package br.com.caltafen.caltafen;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

class PromptNegativeListener implements DialogInterface.OnClickListener {
    final JsPromptResult result;

    PromptNegativeListener(JsPromptResult result) {
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        result.cancel();
    }
}
