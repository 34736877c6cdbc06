package com.zenlator.messagelibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the referrer that the store broadcasts to a newly installed app
 * (com.android.vending.INSTALL_REFERRER, extra "referrer") on to AnalyticsHit.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new AnalyticsHit(context, false, false).hitInstallReferrer(intent.getStringExtra("referrer"));
    }
}
