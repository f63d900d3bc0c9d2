/*
 * Robolectric tests of the WebView activity, driving its WebView clients and its JavaScript bridge
 * directly rather than through a real page. start() keeps the ActivityController in a field so
 * that later lifecycle steps such as pause, resume and state saving act on the same activity.
 * Helpers fetch the chrome client, the object registered as "Android" and the shadow
 * LocationManager. Dialog tests open a JS dialog, press a button with click() and then read the
 * JsResult. Location tests feed fixes and provider changes through the shadow manager and idle the
 * main looper before checking the activity's fields.
 */
package br.com.caltafen.caltafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    /**
     * The address the activity loads when given no url extra, and the prefix that the tests treat
     * as the app's own pages.
     */
    private static final String BASE = "https://edapp.co/app";

    // Records nothing: a confirmed result holds its answer itself
    private static final JsResult.ResultReceiver PAGE = result -> { };

    /**
     * Overwritten by every start call, so it always refers to the most recently started activity.
     */
    private ActivityController<WebviewActivity> controller;

    private WebviewActivity start(Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the first page load and
        // the location registration are done before the test looks.
        controller = Robolectric.buildActivity(WebviewActivity.class, intent).setup();
        return controller.get();
    }

    private WebviewActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class));
    }

    private WebviewActivity startWithUrl(String url) {
        return start(new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class).putExtra("url", url));
    }

    private WebChromeClient chrome(WebviewActivity activity) {
        return shadowOf(activity.webview).getWebChromeClient();
    }

    private WebviewActivity.JsInterface bridge(WebviewActivity activity) {
        // The cast fails the test if the object registered under "Android" is not the activity's
        // JsInterface.
        return (WebviewActivity.JsInterface) shadowOf(activity.webview).getJavascriptInterface("Android");
    }

    private ShadowLocationManager locations() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location fix(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    // The page's own navigation, as the WebView records it
    private static void visit(WebView webView) {
        // Two entries make BASE + "/aula" the current page with BASE one step back, which the
        // back-key and recreation tests rely on.
        shadowOf(webView).pushEntryToHistory(BASE);
        shadowOf(webView).pushEntryToHistory(BASE + "/aula");
    }

    private AlertDialog click(int button) {
        // Takes the latest dialog, so it must follow directly the callback that opened it. Idling
        // the main looper lets the click's handler run before the result is read.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private String message(AlertDialog dialog) {
        // Reads the text view that AlertDialog uses for its message, found by the framework id.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void loadsTheWebAppWithItsSettingsProgressAndTitle() {
        WebviewActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);
        View progress = activity.findViewById(R.id.activity_progress);

        // With no url extra, the base address is loaded.
        assertEquals(BASE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getDatabaseEnabled());
        // The WebView's default agent is kept and the app's suffix is appended after a single
        // space.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" " + activity.getString(R.string.user_agent_suffix)));

        // Progress below 100 keeps the bar visible, and exactly 100 hides it.
        chrome(activity).onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        chrome(activity).onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // The activity takes its title from the page once loading finishes.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, BASE);
        assertEquals(webView.getTitle(), activity.getTitle());
    }

    @Test
    public void aLoadErrorShowsTheShippedErrorPage() throws Exception {
        WebviewActivity activity = start();

        shadowOf(activity.webview).getWebViewClient().onReceivedError(activity.webview, -2, "net::ERR_NAME", BASE + "/aula");

        // The description is toasted, and the asset page receives failingUrl, errorCode and
        // description form-encoded as query parameters; for example "net::ERR_NAME" becomes
        // net%3A%3AERR_NAME and the slashes of the failing address become %2F.
        assertEquals("net::ERR_NAME", ShadowToast.getTextOfLatestToast());
        assertEquals("file:///android_asset/connectionerror.html?failingUrl=https%3A%2F%2Fedapp.co%2Fapp%2Faula&errorCode=-2&description=net%3A%3AERR_NAME",
                shadowOf(activity.webview).getLastLoadedUrl());
        // Also checks that the asset exists, reads failingUrl and offers a retry.
        try (InputStream page = activity.getAssets().open("connectionerror.html")) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("failingUrl") && html.contains("Tentar novamente"));
        }
    }

    @Test
    public void aGivenAddressOpensInTheAppOnlyForTheAppsOwnSite() {
        // The host is compared without regard to case, so EDAPP.co still counts as the app's site:
        // the address loads in the WebView and nothing external starts.
        WebviewActivity own = startWithUrl("https://EDAPP.co/app/aviso/3");
        assertEquals("https://EDAPP.co/app/aviso/3", shadowOf(own.webview).getLastLoadedUrl());
        assertNull(shadowOf(own).getNextStartedActivity());

        // Plain http does not count as the app's site, so the WebView stays on BASE and the
        // address goes out unchanged as an ACTION_VIEW intent.
        WebviewActivity other = startWithUrl("http://edapp.co/app");
        assertEquals(BASE, shadowOf(other.webview).getLastLoadedUrl());
        Intent view = shadowOf(other).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://edapp.co/app", view.getDataString());

        // A link followed inside the page: another site leaves the WebView and its bridge
        WebViewClient client = shadowOf(own.webview).getWebViewClient();
        // False lets the WebView load the app's page itself. True means the activity took the link
        // and started a viewer.
        assertFalse(client.shouldOverrideUrlLoading(own.webview, BASE + "/aula"));
        assertTrue(client.shouldOverrideUrlLoading(own.webview, "https://exemplo.com/"));
        assertEquals("https://exemplo.com/", shadowOf(own).getNextStartedActivity().getDataString());

        // From here on, startActivity throws when nothing resolves the intent, and the activity is
        // expected to log under "Webview" instead of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        startWithUrl("https://exemplo.com/");
        assertTrue(ShadowLog.getLogsForTag("Webview").stream().anyMatch(l -> l.msg.equals("No viewer for https://exemplo.com/")));
    }

    @Test
    public void alertAndConfirmDialogsAnswerThePage() {
        WebviewActivity activity = start();
        // Returning true tells the WebView the alert is handled, so the page waits until the
        // dialog's positive button confirms the result.
        JsResult alert = new JsResult(PAGE);
        assertTrue(chrome(activity).onJsAlert(activity.webview, BASE, "Olá", alert));
        assertEquals("Olá", message(click(DialogInterface.BUTTON_POSITIVE)));
        assertTrue(alert.getResult());

        JsResult yes = new JsResult(PAGE);
        chrome(activity).onJsConfirm(activity.webview, BASE, "Apagar?", yes);
        // Confirm dialogs are labelled Sim and Não; positive confirms the result and negative
        // cancels it, which the page's confirm() sees as false.
        assertEquals("Sim", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(yes.getResult());

        JsResult no = new JsResult(PAGE);
        chrome(activity).onJsConfirm(activity.webview, BASE, "Apagar?", no);
        assertEquals("Não", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(no).wasCancelled());
    }

    @Test
    public void promptDialogAnswersWithTheTypedTextOrCancels() {
        WebviewActivity activity = start();
        JsPromptResult set = new JsPromptResult(PAGE);
        chrome(activity).onJsPrompt(activity.webview, BASE, "Nome?", "Ana", set);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The EditText sits two levels inside the custom panel, in a container within a wrapper;
        // the prompt's default value prefills it.
        EditText input = (EditText) ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).getChildAt(0);
        assertEquals("Ana", input.getText().toString());
        input.setText("Bia");
        click(DialogInterface.BUTTON_POSITIVE);
        // The answer is the edited text, not the default.
        assertTrue(set.getResult());
        assertEquals("Bia", set.getStringResult());

        JsPromptResult close = new JsPromptResult(PAGE);
        chrome(activity).onJsPrompt(activity.webview, BASE, "Nome?", "", close);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(close).wasCancelled());

        // Cancelling the dialog without a button, as back or an outside touch would, also cancels
        // the result, so the page is answered either way.
        JsPromptResult cancel = new JsPromptResult(PAGE);
        chrome(activity).onJsPrompt(activity.webview, BASE, "Nome?", "", cancel);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(cancel).wasCancelled());
    }

    @Test
    public void bridgeToastShowsALongToast() {
        bridge(start()).toast("Salvo");
        assertEquals("Salvo", ShadowToast.getTextOfLatestToast());
        // The bridge uses the long duration.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void bridgeGivesTheFirstEmailAccount() {
        WebviewActivity activity = start();
        AccountManager accounts = AccountManager.get(activity);
        // With no accounts, the page receives null.
        assertNull(bridge(activity).get_account());

        // An account whose name is not an e-mail address is skipped whatever its type; the first
        // matching name is returned.
        shadowOf(accounts).addAccount(new Account("usuario", "com.exemplo"));
        shadowOf(accounts).addAccount(new Account("ana@exemplo.com", "com.google"));
        assertEquals("ana@exemplo.com", bridge(activity).get_account());
    }

    @Test
    public void bridgeSendsAndCancelsANotificationThatOpensTheUrl() {
        WebviewActivity activity = start();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // The last argument is the notification id as a string; "7" is posted under the int id 7.
        bridge(activity).send_notification("Aviso - ", "Nova aula", BASE + "/aula/9", "7");

        Notification n = shadowOf(nm).getNotification(7);
        // The title is the given prefix followed by "Caltafen", and the text is shown in big-text
        // style.
        assertEquals("Aviso - Caltafen", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nova aula", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.drawable.ic_action_name, n.getSmallIcon().getResId());
        // Tapping the notification reopens this activity with the address in the url extra, the
        // same extra the startup path reads.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(WebviewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(BASE + "/aula/9", tap.getStringExtra("url"));

        // A second notification with another id leaves the first one's pending intent live and
        // still carrying its own address.
        bridge(activity).send_notification("Aviso - ", "Prova", BASE + "/prova", "8");
        assertFalse(shadowOf(n.contentIntent).isCanceled());
        assertEquals(BASE + "/aula/9", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));

        // Cancelling takes the int id rather than the string used when sending.
        bridge(activity).cancel_notification(7);
        assertNull(shadowOf(nm).getNotification(7));
    }

    @Test
    public void bridgeOpensALinkInAViewer() {
        WebviewActivity activity = start();
        // Links from the bridge leave the app as an ACTION_VIEW intent carrying the address
        // unchanged.
        bridge(activity).openURL("https://exemplo.com/doc.pdf");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://exemplo.com/doc.pdf", view.getDataString());

        // With no viewer installed, the call must neither throw nor finish the activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge(activity).openURL("https://exemplo.com/doc.pdf");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bridgeGivesTheLastKnownLocation() {
        WebviewActivity activity = start();
        // With no last-known fix, the page receives the string "false" rather than null; otherwise
        // it receives latitude and longitude joined by a comma.
        assertEquals("false", bridge(activity).getLocation());

        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, -23.5, -46.6));
        assertEquals("-23.5,-46.6", bridge(activity).getLocation());

        // With GPS off, the bridge falls back to the network provider's last fix, here
        // -22.9,-43.2.
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, -22.9, -43.2));
        assertEquals("-22.9,-43.2", bridge(activity).getLocation());
    }

    @Test
    public void locationUpdatesFollowTheActivityAndTheProvider() {
        WebviewActivity activity = start();
        // During setup the activity registers itself as the LocationListener for GPS.
        assertTrue(locations().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(activity));

        locations().simulateLocation(fix(LocationManager.GPS_PROVIDER, -15.8, -47.9));
        // simulateLocation posts to listeners, and idling delivers the fix so the activity's
        // latitude and longitude fields update.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-15.8, activity.latitude, 1e-9);
        assertEquals(-47.9, activity.longitude, 1e-9);

        // Each provider change toasts and switches locationProvider: GPS off selects the network
        // provider, and GPS on selects GPS again.
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS desligado", ShadowToast.getTextOfLatestToast());
        assertEquals(LocationManager.NETWORK_PROVIDER, activity.locationProvider);
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS ligado", ShadowToast.getTextOfLatestToast());
        assertEquals(LocationManager.GPS_PROVIDER, activity.locationProvider);

        // Pausing removes the listener from every provider, and resuming registers it on GPS
        // again.
        controller.pause();
        assertFalse(locations().getLocationUpdateListeners().contains(activity));
        controller.resume();
        assertTrue(locations().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(activity));

        boolean[] granted = new boolean[1];
        // Geolocation is granted to the app's own origin and refused to any other origin.
        chrome(activity).onGeolocationPermissionsShowPrompt("https://edapp.co", (origin, allow, retain) -> granted[0] = allow);
        assertTrue(granted[0]);
        chrome(activity).onGeolocationPermissionsShowPrompt("https://exemplo.com", (origin, allow, retain) -> granted[0] = allow);
        assertFalse(granted[0]);
    }

    @Test
    public void backKeyGoesBackInTheHistory() {
        WebviewActivity activity = start();
        visit(activity.webview);

        // Back with history available returns true and steps back one entry, here from /aula to
        // BASE.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(BASE, activity.webview.getUrl());

        // Other keys return false, so default key handling continues.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // At the first entry no history is left, so a full down-up back press reaches the default
        // handling, which finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsThePageWithoutReloading() {
        visit(start().webview);
        Bundle state = new Bundle();
        // State is saved after pause, as the framework orders it, and carries the WebView's
        // history.
        controller.pause().saveInstanceState(state);

        ActivityController<WebviewActivity> again = Robolectric.buildActivity(WebviewActivity.class).create(state);
        // Creating from a saved bundle loads nothing, so a recreated activity does not fetch its
        // start page again.
        assertNull(shadowOf(again.get().webview).getLastLoadedUrl());
        // Restoring the state brings the history back, with BASE + "/aula" as the current page.
        again.start().restoreInstanceState(state);
        assertEquals(BASE + "/aula", again.get().webview.getUrl());
    }
}
