/*
 * Cancels a JavaScript prompt's JsPromptResult when its dialog is cancelled rather than answered
 * by a button, so the waiting page script is released.
 */
package br.com.caltafen.caltafen;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

class PromptCancelListener implements DialogInterface.OnCancelListener {
    final JsPromptResult result;

    PromptCancelListener(JsPromptResult result) {
        this.result = result;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        result.cancel();
    }
}
