/*
 * Builds the launcher screen as a column of buttons, one per ACTIONS entry, and routes each click
 * by the button's tag to the game, the remove-ads upgrade, app invites, sharing or the more-apps
 * page. Upgrade is created before PDMSMessage because PDMSMessage takes the result of
 * upgrade.checkPurchased(). Activity results are forwarded to AppInvites, and onDestroy calls
 * upgrade.releaseEP() before the activity is torn down.
 */
package com.zenlator.quiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenlator.messagelibrary.AppInvites;
import com.zenlator.messagelibrary.PDMSMessage;
import com.zenlator.utility.ShareLib;

import utilities.Upgrade;

/**
 * The launcher: sets the libraries going and offers the app's actions.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Each array index is both the button's tag and its case in onClick, so reordering the entries
     * changes which action a button runs; PaymentTest finds Remove ads by tag 1.
     */
    private static final String[] ACTIONS = {"Play", "Remove ads", "Invite friends", "Tell a friend",
            "Share screenshot", "Like us", "More apps"};

    private Upgrade upgrade;
    private AppInvites appInvites;
    private LinearLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        upgrade = new Upgrade(this);
        new PDMSMessage(this, false, upgrade.checkPurchased());
        appInvites = new AppInvites(this);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < ACTIONS.length; i++) {
            Button button = new Button(this);
            button.setText(ACTIONS[i]);
            // The index is autoboxed to an Integer, which onClick casts back for the switch.
            button.setTag(i);
            button.setOnClickListener(this);
            root.addView(button);
        }
        setContentView(root);
    }

    @Override
    public void onClick(View v) {
        String appName = getString(R.string.app_name);
        switch ((Integer) v.getTag()) {
            case 0:
                startActivity(new Intent(this, SelectorActivity.class));
                break;
            case 1:
                upgrade.doUpgrade();
                break;
            case 2:
                appInvites.inviteNow("");
                break;
            case 3:
                ShareLib.TellaFriend(this, appName);
                break;
            case 4:
                ShareLib.ShareScreenShot(this, appName, "Screenshot", root, null);
                break;
            case 5:
                ShareLib.LikeUsFacebook(this);
                break;
            case 6:
                ShareLib.ZenlatorApps(this);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on, so AppInvites can pick out the one that belongs to its
        // invite.
        appInvites.onActivityResultCall(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        upgrade.releaseEP();
        super.onDestroy();
    }
}
