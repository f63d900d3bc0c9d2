/*
 * Hosts the web app in a WebView and keeps its pages on one scheme and host, handing every other
 * URL to an external viewer through ACTION_VIEW. onCreate configures the WebView, loads the base
 * page or a URL passed in the "url" extra, and installs clients that route navigation, errors,
 * geolocation prompts and JavaScript alert, confirm and prompt dialogs. Page scripts reach the
 * activity through JsInterface, bound as "Android", for toasts, notifications, external links and
 * position. The activity is its own LocationListener; locationProvider, latitude and longitude are
 * shared by those callbacks and JsInterface.getLocation, and updates run between onResume and
 * onPause.
 */
package br.com.caltafen.caltafen;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

public class WebviewActivity extends Activity implements LocationListener {

    public final String TAG = "Webview";
    /**
     * Passed to requestLocationUpdates as the minimum distance in meters between updates; the time
     * constant below is in milliseconds.
     */
    private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 10;
    private static final long MINIMUM_TIME_BETWEEN_UPDATES = 1000;
    /**
     * Static flag set true in onResume and false in onStop, so it stays true while the activity is
     * paused but still visible.
     */
    public static boolean appaberto;
    public static SharedPreferences sharedPref;
    public static SharedPreferences.Editor sharedEditor;
    protected LocationManager locationManager;
    public String locationProvider;
    public String conta_android;
    public String latlng;
    public double latitude;
    public double longitude;
    public Location location;
    public String app_name;
    public NotificationManager nm;

    /**
     * Loaded on a fresh start and used by isAppUrl, where only its scheme and host are compared.
     */
    public String baseurl = "https://edapp.co/app";
    public String urlback = "false";
    public WebView webview;

    @Override
    protected void onResume() {
        super.onResume();

        appaberto = true;

        // Registers again the updates removed in onPause, using whichever provider
        // locationProvider names at this moment.
        locationManager.requestLocationUpdates(locationProvider, MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        appaberto = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back/forward list so a recreated activity restores it instead of
        // reloading the base page.
        webview.saveState(outState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webview.restoreState(savedInstanceState);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_main);

        // =====================================================

        app_name = getApplicationContext().getString(R.string.app_name);
        nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        conta_android = Functions.getEmail(this);

        // =====================================================

        // Activity layout
        webview = findViewById(R.id.webview);

        // JavaScript support
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);

        // Set WebView to high priority
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Prefer cached content and hardware rendering
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Offline Web Application
        webview.getSettings().setAppCacheEnabled(true);
        webview.getSettings().setDatabaseEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);

        // Geolocation
        webview.getSettings().setGeolocationEnabled(true);

        // JavaScript bridge
        webview.addJavascriptInterface(new JsInterface(this), "Android");

        // Append app suffix to user-agent
        String ua = webview.getSettings().getUserAgentString() + " " + getString(R.string.user_agent_suffix);
        webview.getSettings().setUserAgentString(ua);

        final ProgressBar progress_bar = findViewById(R.id.activity_progress);

        Intent it = getIntent();
        Bundle args = it.getExtras();

        // Only a fresh start loads the base page; after recreation onRestoreInstanceState brings
        // back the saved history instead.
        if (savedInstanceState == null)
            webview.loadUrl(baseurl);
        // A "url" extra, as set by notifications from send_notification, is applied on top: an app
        // URL replaces the base page load just started, and any other URL opens externally while
        // the WebView keeps the base page. Intent extras survive recreation, so this also runs
        // again then.
        if (args != null) {
            if (args.containsKey("url")) {
                String redirect = args.getString("url");
                Log.i(TAG, redirect);
                if (isAppUrl(redirect)) {
                    // Load URL
                    webview.loadUrl(redirect);
                } else {
                    // Other sites open in the default viewer
                    try {
                        Intent view = new Intent(Intent.ACTION_VIEW);
                        view.setData(Uri.parse(redirect));
                        startActivity(view);
                    } catch (ActivityNotFoundException e) {
                        // Without an installed viewer the link is only logged and the WebView
                        // keeps its current page.
                        Log.i(TAG, "No viewer for " + redirect);
                    }
                }
            }
        }
        CookieSyncManager.createInstance(this);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon){
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load same-site URLs itself.
                if (isAppUrl(url))
                    return false;
                // Other sites open in the default viewer, away from the JavaScript bridge
                new JsInterface(WebviewActivity.this).openURL(url);
                // True stops the WebView from loading the URL; a throwaway JsInterface is created
                // only to reuse its openURL.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url){
                // Shows the page's document title as the activity title once loading finishes.
                setTitle(view.getTitle());
            }

            @Override
            public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
                Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();
                // Swaps in the bundled error page with the failure as query parameters; Uri.encode
                // keeps reserved characters in failingUrl from splitting the outer query, e.g.
                // a?b=1 becomes a%3Fb%3D1. errorCode is an int, so it needs no encoding.
                webview.loadUrl("file:///android_asset/connectionerror.html?failingUrl=" + Uri.encode(failingUrl) + "&errorCode=" + errorCode + "&description=" + Uri.encode(description));
            }
        });
        final Activity activity = this;
        webview.setWebChromeClient(new WebChromeClient() {
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location only to origins matching the base scheme and host; the third
                // argument false means the answer is not retained, so this callback runs again on
                // later requests.
                callback.invoke(origin, isAppUrl(origin), false);
            }

            // Example: progress 30 shows the hidden bar and sets it to 30; 100 fills it and hides
            // it; the next load reporting under 100 shows it again.
            public void onProgressChanged(WebView view, int progress) {
                // Set rotating progress bar
                if (progress < 100 && progress_bar.getVisibility() == ProgressBar.GONE)
                    progress_bar.setVisibility(ProgressBar.VISIBLE);
                progress_bar.setProgress(progress);

                if (progress == 100)
                    progress_bar.setVisibility(ProgressBar.GONE);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true means the app owns the dialog, so the JsResult must be resolved
                // before the page script continues; setCancelable(false) keeps back and outside
                // taps from closing it unresolved.
                new AlertDialog.Builder(activity)
                        .setTitle(null)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertOkListener(result))
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Sim confirms and Não cancels, so the page's confirm() returns true or false; not
                // cancelable for the same reason as the alert.
                new AlertDialog.Builder(activity)
                        .setTitle(null)
                        .setMessage(message)
                        .setPositiveButton("Sim", new ConfirmOkListener(result))
                        .setNegativeButton("Não", new ConfirmCancelListener(result))
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                // Input field
                final EditText input = new EditText(activity);
                LinearLayout.LayoutParams paramW = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are in pixels and are laid out by the LinearLayout that holds the field.
                paramW.setMargins(60, 0, 60, 0);
                input.setLayoutParams(paramW);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                // Pre-filled with the prompt's default text, which Definir returns as is if the
                // user does not edit it.
                input.setText(defaultValue);

                // Layout
                LinearLayout lay = new LinearLayout(activity);
                lay.setOrientation(LinearLayout.HORIZONTAL);
                lay.addView(input);

                // Dialog
                new AlertDialog.Builder(activity)
                        .setTitle(null)
                        .setMessage(message)
                        .setView(lay)
                        .setPositiveButton("Definir", new PromptPositiveListener(input, result))
                        .setNegativeButton("Fechar", new PromptNegativeListener(result))
                        .setOnCancelListener(new PromptCancelListener(result))
                        .setCancelable(false)
                        .show();

                // In the dialog above, Definir returns the typed text, Fechar cancels, and the
                // cancel listener covers a programmatic cancel, since setCancelable(false) blocks
                // back and outside taps.
                return true;
            }
        });

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Prefers GPS when it is enabled, otherwise the network provider; getLocation repeats this
        // choice on every call.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
            Log.i(TAG, "Network provider");
        } else {
            locationProvider = LocationManager.GPS_PROVIDER;
            Log.i(TAG, "GPS provider");
        }
        // Registers before the first onResume, which registers again; onPause removes the
        // listener.
        locationManager.requestLocationUpdates(locationProvider, MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, this);

    }

    public class JsInterface {
        private Context context;
        public JsInterface(Context context){
            this.context = context;
        }

        @JavascriptInterface
        public void toast(String message) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public String get_account() {
            // Returns the same Functions.getEmail lookup that onCreate stores in conta_android.
            return Functions.getEmail(this.context);
        }

        /**
         * Posts a dismissable notification whose tap reopens WebviewActivity with notification_url
         * in the "url" extra, handled in onCreate. notification_id must be a decimal int string;
         * otherwise Integer.parseInt throws NumberFormatException before anything is posted.
         */
        @JavascriptInterface
        public void send_notification(String notification_title, String notification_data, String notification_url, String notification_id) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context);
            mBuilder.setSmallIcon(R.drawable.ic_action_name);
            // Notificação não persistente
            mBuilder.setOngoing(false);
            // Removendo notificação ao clicar
            mBuilder.setAutoCancel(true);
            // app_name is appended with no separator, e.g. title "Aviso - " becomes "Aviso - "
            // followed by the app name.
            mBuilder.setContentTitle(notification_title + app_name);
            mBuilder.setContentText(notification_data);
            mBuilder.setColor(Color.rgb(2, 119, 189));
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();

            // Conteúdo da notificação
            bigStyle.setBigContentTitle(notification_title + app_name);
            // Insetindo conteúdo como BigText
            bigStyle.bigText(notification_data);
            mBuilder.setStyle(bigStyle);

            // Giving a rank to this notification, following [-2,2]
            mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

            // Intent for notification click
            Intent go_webview = new Intent(this.context, WebviewActivity.class);
            go_webview.putExtra("url", notification_url);
            // The id doubles as the request code: PendingIntents differing only in extras count as
            // one, so distinct ids keep separate URLs, and FLAG_UPDATE_CURRENT makes a reused id
            // carry the newest URL.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), Integer.parseInt(notification_id), go_webview, PendingIntent.FLAG_UPDATE_CURRENT);

            // Setando intent na notificação
            mBuilder.setContentIntent(resultPendingIntent);

            // Ativando vibração/som
            Notification n = mBuilder.build();
            // Sound and vibration play only on the first post; posting the same id again updates
            // silently.
            n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            // Adds the default sound, vibration and lights.
            n.defaults |= Notification.DEFAULT_ALL;

            // Posting an id already shown replaces that notification; cancel_notification removes
            // it by the same number.
            nm.notify(Integer.parseInt(notification_id), n);
        }

        @JavascriptInterface
        public void cancel_notification(int id) {
            nm.cancel(id);
        }

        /**
         * Hands any scheme to the system; with no matching app the link is only logged.
         */
        @JavascriptInterface
        public void openURL(String link) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(link));
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Log.i(TAG, "No viewer for " + link);
            }
        }

        @JavascriptInterface
        public String getLocation() {
            // The string "false" is returned when there is no last fix, so page script compares
            // against that text, not a boolean.
            String retorno = "false";

            // Re-picks the provider, which also changes the one onLocationChanged reads from.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationProvider = LocationManager.NETWORK_PROVIDER;
                Log.i(TAG, "Network provider");
            } else {
                locationProvider = LocationManager.GPS_PROVIDER;
                Log.i(TAG, "GPS provider");
            }

            // Uses only the cached last fix, which is null if the provider has none; it does not
            // wait for a new reading.
            location = locationManager.getLastKnownLocation(locationProvider);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                Log.i(TAG, "Lat: " + latitude + ", Lng: " + longitude + " definido por " + location.getProvider());

                // Example: latitude -23.5 and longitude -46.6 give "-23.5,-46.6".
                retorno = latitude+","+longitude;
            }

            return retorno;
        }

    }

    /**
     * Compares only scheme and host, ignoring case, port, path and query. A relative or hostless
     * URL has a null scheme or host, and equalsIgnoreCase(null) is false, so it counts as
     * external.
     */
    private boolean isAppUrl(String url) {
        if (url == null)
            return false;
        Uri base = Uri.parse(baseurl);
        Uri target = Uri.parse(url);
        return base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost().equalsIgnoreCase(target.getHost());
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only with no page to return to does the default
        // handling run, which finishes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            webview.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Reads the last known fix from locationProvider instead of the location argument; a null
        // result keeps the previous latitude and longitude.
        Location location_new = locationManager.getLastKnownLocation(locationProvider);
        if (location_new != null) {
            latitude = location_new.getLatitude();
            longitude = location_new.getLongitude();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops updates while the activity is not in the foreground; onResume registers them
        // again.
        locationManager.removeUpdates(WebviewActivity.this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.i(TAG, provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Switches to the network provider whichever provider was disabled, and shows the GPS-off
        // toast in every case. The running registration keeps its provider until onResume
        // registers again.
        locationProvider = LocationManager.NETWORK_PROVIDER;
        Context context = getApplicationContext();
        CharSequence text = "GPS desligado";
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Only GPS coming back switches locationProvider; the new provider takes effect at the
        // next registration or getLocation call.
        if (!LocationManager.GPS_PROVIDER.equals(provider))
            return;
        locationProvider = LocationManager.GPS_PROVIDER;
        Context context = getApplicationContext();
        CharSequence text = "GPS ligado";
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }
}
