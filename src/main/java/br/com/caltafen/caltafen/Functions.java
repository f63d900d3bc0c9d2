/*
 * Static helpers for the activities: empty the app's cache folder recursively, tell whether an
 * active network is connected, and pick the first device account whose name is an e-mail address.
 */
package br.com.caltafen.caltafen;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import java.io.File;

class Functions {

    // Deletes what lies in the app's cache folder
    static void trimCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    /**
     * Depth-first, so a folder's contents go before the folder itself, because File.delete fails
     * on a non-empty directory; dir itself is kept. listFiles gives null for a plain file, which
     * ends the recursion there.
     */
    private static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteContents(child);
                child.delete();
            }
        }
    }

    static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network yields null, which counts as offline here.
        return info != null && info.isConnected();
    }

    // First account of the device that is an e-mail address, null when there is none
    static String getEmail(Context context) {
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches())
                return account.name;
        }
        return null;
    }
}
