/*
 * Compares the versionCode that the content server lists against the installed one and, when the
 * server's number is higher, shows a dialog that leads to the store page. StartCheckingUpdate
 * starts a CheckTask; its background step fetches and parses the number and records the check time
 * in PreferenceHolder. onPostExecute then compares the two codes on the main thread and calls
 * showUpdateDialog. The debug flag picks the debug server folder and skips the daily limit.
 */
package com.zenlator.messagelibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Offers the store page when the content server names a newer versionCode than the installed one.
 * The latest code is a plain-text file, <package>.version, in the same folder as PDMSMessage's zip.
 */
public class UpdateCheck {

    private Context appContext;
    private PreferenceHolder preferenceHolder;
    private boolean isDebug;
    /**
     * 24 × 60 × 60 × 1000 ms; with the last check at time T, the next one runs once the clock
     * reaches T + 86400000.
     */
    private long checkOffSetTime = 86400000; // = 24 HOURS
    String url;

    public UpdateCheck(Context context, boolean isDebug) {
        this.appContext = context;
        this.isDebug = isDebug;
        this.preferenceHolder = new PreferenceHolder(context);

        String packageName = context.getPackageName();
        if (isDebug) {
            this.url = "http://content.example/urdunews/XMLgenerator/public/xml/debug/" + packageName + ".version";
        } else {
            this.url = "http://content.example/a/xml/production/" + packageName + ".version";
        }
    }

    // At most once a day; in debug on every call.
    public void StartCheckingUpdate() {
        // The stored time changes only after a version number is parsed, so a failed fetch leaves
        // the next call free to try again.
        if (isDebug || System.currentTimeMillis() >= preferenceHolder.getUpdateCheckTS() + checkOffSetTime) {
            new CheckTask().execute(this.url);
        }
    }

    private class CheckTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... urls) {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(urls[0]).openConnection();
                con.setReadTimeout(10000);
                con.setConnectTimeout(15000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                try {
                    // Only the first line counts; a missing line or a non-number throws, and the
                    // exception is caught below.
                    int latestVersion = Integer.parseInt(reader.readLine().trim());
                    preferenceHolder.setUpdateCheckTS(System.currentTimeMillis());
                    return latestVersion;
                } finally {
                    reader.close();
                }
            } catch (Exception e) {
                // A result of 0 shows no dialog as long as the installed versionCode is 0 or more.
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer latestVersion) {
            // If the package lookup fails, this stays at Integer.MAX_VALUE, which no server number
            // can exceed, so no dialog appears.
            int installedVersion = Integer.MAX_VALUE;
            try {
                installedVersion = appContext.getPackageManager()
                        .getPackageInfo(appContext.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (latestVersion > installedVersion) {
                showUpdateDialog();
            }
        }
    }

    private void showUpdateDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
        alert.setTitle("Update available");
        alert.setMessage("A new version of this app is available.");
        alert.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + appContext.getPackageName()));
                // This flag is needed because the activity is started from a Context that may not
                // be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
            }
        });
        alert.setNegativeButton("Later", null);
        alert.show();
    }
}
