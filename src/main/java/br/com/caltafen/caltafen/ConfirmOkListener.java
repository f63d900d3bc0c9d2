/*
 * Answers a JavaScript confirm with true by confirming its JsResult when the dialog's positive
 * button is clicked, releasing the waiting page script.
 */
package br.com.caltafen.caltafen;

import android.content.DialogInterface;
import android.webkit.JsResult;

class ConfirmOkListener implements DialogInterface.OnClickListener {
    final JsResult result;

    ConfirmOkListener(JsResult result) {
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
    }
}
