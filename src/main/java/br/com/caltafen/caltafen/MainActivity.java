/*
 * Launch screen that trims the cache, then opens WebviewActivity if a connection is available;
 * otherwise it shows an offline toast and finishes, so the app closes without loading the web
 * view.
 */
package br.com.caltafen.caltafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

        Functions.trimCache(getApplicationContext());
        if (Functions.isConnected(this)) {
            Intent intent = new Intent(this, WebviewActivity.class);
            startActivity(intent);
        } else {
            Toast.makeText(this, "Sem acesso à internet.", Toast.LENGTH_LONG).show();
            finish();
        }
	}
}
