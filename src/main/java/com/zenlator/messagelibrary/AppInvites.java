/*
 * Shows a one-time prompt to invite friends and launches the AppInviteInvitation flow. The
 * constructor stores the first time it runs in PreferenceHolder. On a later construction, once
 * inviteMsgOffSetTime has passed, it sets the shown flag and posts showInviteDialogue. "Invite
 * Now" calls inviteNow with an empty message, so the default text is used. Both inviteNow
 * overloads start the invitation with REQUEST_INVITE, so the hosting activity must forward its
 * onActivityResult to onActivityResultCall for the sent count to be logged.
 */
package com.zenlator.messagelibrary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class AppInvites implements
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "AppInvite";
    /**
     * Builds the dialogs, supplies strings and app info, and receives the invitation result.
     */
    private Activity appContext;
    private PreferenceHolder preferenceHolder;
    /**
     * Added to the stored first-run time. For example, a first run at T means only a construction
     * at or after T + 172800000 can post the prompt.
     */
    private long inviteMsgOffSetTime = 172800000;        // 48 HOURS
    /**
     * Passed to startActivityForResult and matched in onActivityResultCall; results carrying any
     * other request code are ignored.
     */
    private static final int REQUEST_INVITE = 0;

    /**
     * Posted through a Handler on the constructing thread, so the dialog is built after the
     * constructor has returned rather than inside it.
     */
    private Runnable showInviteDialogue = new Runnable() {
        @Override
        public void run() {

            AlertDialog.Builder   alert = new AlertDialog.Builder(appContext);

            alert.setTitle(R.string.invitation_title);
            alert.setMessage("Invite your friends to use this wonderful app.");
            alert.setPositiveButton("Invite Now", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    inviteNow("");
                    return;
                }
            });

            alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    return;
                }
            });

            PackageManager pm = appContext.getPackageManager();
            // With the overlay permission granted, the dialog window is typed as a system alert so
            // it can appear above other windows; otherwise it is a normal activity dialog.
            if ((pm.checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, appContext.getPackageName())
                    == PackageManager.PERMISSION_GRANTED)) {
                Dialog d = alert.create();
                d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                d.show();
            }else {
                alert.show();
            }
        }
    };

    public AppInvites(Activity appContext){
        this.appContext = appContext;
        this.preferenceHolder = new PreferenceHolder(appContext);

        long tsLong = System.currentTimeMillis();

        long firstTS = preferenceHolder.getInviteFirstTime(); //milliseconds
        // Zero is the preference default and means no first run has been recorded, so the offset
        // starts counting from this construction.
        if(firstTS == 0){
            firstTS = tsLong;
            // remember the first launch so the offset can elapse
            preferenceHolder.setInviteFirstTime(tsLong);
        }

        if(preferenceHolder.getInviteMessageShown() == false){
            if(tsLong >= (firstTS + inviteMsgOffSetTime)){
                // The flag is set before posting, and this class only ever sets it to true, so the
                // prompt is posted at most once whether or not the user invites.
                preferenceHolder.setInviteMessageShown(true);
                Handler h = new Handler();
                h.post(showInviteDialogue);
            }
        }
    }

    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Invitations can not be sent
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    /**
     * Like inviteNow(String), but also attaches a custom image. Its resource URI is the package
     * name followed by the numeric drawable id.
     */
    public void inviteNow(String message, int drawableImage){
        String appName = this.appContext.getString(this.appContext.getApplicationInfo().labelRes);
        // A null or empty message falls back to the app label, a space, and the invitation_message
        // string.
        if(message == null || message.isEmpty()){
            message = appName + " " +this.appContext.getString(R.string.invitation_message);
        }

        Uri screenshotURI = Uri.parse("android.resource://" + this.appContext.getApplicationInfo().packageName + "/" + drawableImage);
        Intent intent = new AppInviteInvitation.IntentBuilder(this.appContext.getString(R.string.invitation_title))
                .setMessage(message)
                .setDeepLink(Uri.parse(this.appContext.getString(R.string.invitation_deep_link)))
                .setCustomImage(screenshotURI)
                .setCallToActionText(this.appContext.getString(R.string.invitation_cta))
                .build();
        // If the invitation activity cannot start, the exception is printed and swallowed, so the
        // caller gets no sign that nothing was sent.
        try {
            this.appContext.startActivityForResult(intent, REQUEST_INVITE);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void inviteNow(String message){
        String appName = this.appContext.getString(this.appContext.getApplicationInfo().labelRes);
        if(message == null || message.isEmpty()){
            message = appName + " " +this.appContext.getString(R.string.invitation_message);
        }
        Intent intent = new AppInviteInvitation.IntentBuilder(this.appContext.getString(R.string.invitation_title))
                .setMessage(message)
                .setDeepLink(Uri.parse(this.appContext.getString(R.string.invitation_deep_link)))
                .setCallToActionText(this.appContext.getString(R.string.invitation_cta))
                .build();
        try {
            this.appContext.startActivityForResult(intent, REQUEST_INVITE);
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    public void onActivityResultCall(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode="
                + resultCode);

        // Only a completed flow for this request code is counted; the number logged is the length
        // of the returned invitation id array.
        if (requestCode == REQUEST_INVITE) {
            if (resultCode == Activity.RESULT_OK) {
                // Check how many invitations were sent and log.
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode,
                        data);
                Log.d(TAG, this.appContext.getString(R.string.sent_invitations_fmt, ids.length));
            }
        }
    }

}
