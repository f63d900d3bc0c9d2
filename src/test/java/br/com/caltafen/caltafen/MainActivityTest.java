/*
 * Robolectric tests of the launcher activity, started with the same MAIN/LAUNCHER intent the home
 * screen sends. When online, the activity is expected to empty the cache and start
 * WebviewActivity. When offline, it is expected to toast, finish and start nothing. launch() takes
 * the activity through create, start and resume, so every effect has happened before the
 * assertions run.
 */
package br.com.caltafen.caltafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void onlineEmptiesTheCacheAndOpensTheWebApp() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pasta");
        // A nested folder holding a file checks that the cache is emptied recursively, not only at
        // its top level; the assert also fails if the setup itself could not create them.
        assertTrue(dir.mkdirs() && new File(dir, "arquivo").createNewFile());

        MainActivity activity = launch();

        // Zero entries means the nested file and its folder were both removed, while the cache
        // folder itself remains.
        assertEquals(0, activity.getCacheDir().listFiles().length);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void offlineToastsAndFinishes() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what isConnected treats as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        MainActivity activity = launch();

        assertEquals("Sem acesso à internet.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
