/*
 * Resolves a JavaScript alert by confirming its pending JsResult when the dialog's OK button is
 * clicked, so the page continues.
 */
package br.com.caltafen.caltafen;

import android.content.DialogInterface;
import android.webkit.JsResult;

class AlertOkListener implements DialogInterface.OnClickListener {
    AlertOkListener(JsResult result) {
        this.result = result;
    }
    final JsResult result;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
    }
}
