/*
 * Answers a JavaScript confirm with false by cancelling its JsResult when the dialog's negative
 * button is clicked, releasing the waiting page script.
 */
package br.com.caltafen.caltafen;

import android.content.DialogInterface;
import android.webkit.JsResult;

class ConfirmCancelListener implements DialogInterface.OnClickListener {
    ConfirmCancelListener(JsResult result) {
        this.result = result;
    }
    final JsResult result;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.cancel();
    }
}
