/*
 * Decides whether a product is bought and starts a purchase by either of two routes: a
 * BillingProcessor for Google Play, or the Easy Paisa screens that begin at AddAccountActivity.
 * The context builds the choice dialog and is also cast to the Activity that
 * BillingProcessor.purchase receives, so it must be an Activity. An Easy Paisa purchase counts
 * once the library's preferences hold "1" under an md5 key built from the device's ANDROID_ID and
 * the purchase id. Call release when done so the BillingProcessor is released.
 */
package com.zenlator.easypayas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.zenlator.iab.BillingProcessor;

/**
 * The app's entry to its purchases: Google Play in-app billing, or Easy Paisa through this
 * library's activities.
 */
public class EasyPaisaLibraryDelegate {

    /**
     * Receives the BillingProcessor callbacks plus one Easy Paisa result, which only the
     * constructor delivers.
     */
    public interface EasyPaisaPurchaseHandler extends BillingProcessor.IBillingHandler {
        void onEasyPayProductPurchased(Boolean purchased);
    }

    private Context context;
    private BillingProcessor bp;
    private PreferencesHandler pref;

    public EasyPaisaLibraryDelegate(String licenseKey, String productId, Context context,
                                    EasyPaisaPurchaseHandler handler, boolean checkOnStart) {
        this.context = context;
        this.pref = new PreferencesHandler(context);
        this.bp = new BillingProcessor(context, licenseKey, handler);
        if (checkOnStart) {
            // Runs synchronously inside the constructor and is keyed on productId alone, so a
            // purchase stored under a separate identifier is not reported here.
            handler.onEasyPayProductPurchased(isEasyPaisaPurchased(productId));
        }
    }

    public boolean CheckPurchaseWithProductIdentifierID(String productId, String identifier) {
        // Play is asked first; the stored flag is read only when Play reports the product as not
        // owned.
        return bp.isPurchased(productId) || isEasyPaisaPurchased(purchaseId(productId, identifier));
    }

    public void PurchaseWithProductIdentifierID(final String productId, final String identifier,
                                                String title, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton("Google Play", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                bp.purchase((Activity) context, productId);
            }
        });
        alert.setNegativeButton("Easy Paisa", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(context, AddAccountActivity.class);
                // This is the same id that isEasyPaisaPurchased later checks, so the flag stored
                // after payment matches the lookup.
                intent.putExtra("ApplicationPurchaseID", purchaseId(productId, identifier));
                context.startActivity(intent);
            }
        });
        alert.show();
    }

    public void release() {
        bp.release();
    }

    // The activities' "ApplicationPurchaseID": an empty identifier means the product id.
    private String purchaseId(String productId, String identifier) {
        return identifier == null || identifier.equals("") ? productId : identifier;
    }

    // The flag that PurchaseItemsActivity and EasyPaisaOTCActivity store once Easy Paisa is paid.
    private boolean isEasyPaisaPurchased(String purchaseId) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // For example, purchase id full_upgrade looks up md5 of "<ANDROID_ID>-full_upgrade_PB"; an
        // absent key reads as "" and so gives false.
        return pref.getPreferences(PurchaseItemsActivity.md5(androidId + "-" + purchaseId + "_PB")).equals("1");
    }
}
