/*
 * Records whether the single product "full_upgrade" has been bought by setting the remove-ads
 * preference flag through PreferencesHandler. The constructor builds an EasyPaisaLibraryDelegate
 * with this object as its purchase handler, so the delegate's callbacks below and doUpgrade all
 * feed the same flag. Every path only ever sets the flag to true and never clears it. releaseEP
 * passes the release call on to the delegate.
 */
package utilities;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.zenlator.easypayas.EasyPaisaLibraryDelegate;
import com.zenlator.iab.TransactionDetails;

public class Upgrade implements EasyPaisaLibraryDelegate.EasyPaisaPurchaseHandler {

    public final String base64EncodedPublicKey= "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAstNpD4Q7GX8vQ/Z5uHd6vYFBk47h6/pGTzraiNGjE3KcmObBRQBC63MkL4HdLHYRabso1sN0UQAy4MkREtWTW94yMD4okjdgkvwomYEnrRyl3gBE6co8RNe69sp2qM3Qd1zu+gCA0ofxJgb+qH4cN6oZ1eol1/r/mnmr94xrvg8AiCCnFD1A2BDY1TDJZ3AzewbYf9QJhForaDHqLAYKXj1ieiGM9xlmFl+tLyDqvI8NDZ6QW7hYG1S1g0vFeF2xg0NvwzQnd2BHXCuNf+S7neur0Jg1OWuvDVfGikRrslz0dqCt/j79390lyXq6lEnp5ITjJRUMVutvfQFXlfNFxwIDAQAB";
    private final String productId = "full_upgrade";

    private Context context;
    private PreferencesHandler prefs;
    private EasyPaisaLibraryDelegate ep;
    /**
     * The Activity is used both for toasts and preferences and as the delegate's context; passing
     * this registers the callbacks below.
     */
    public Upgrade(Activity context) {
        this.context = context;
        prefs = new PreferencesHandler(context);
        ep = new EasyPaisaLibraryDelegate(base64EncodedPublicKey, productId, context, this, true);
    }

    public void doUpgrade() {
        // Starts the payment prompt only when the delegate reports no purchase; otherwise it just
        // sets the flag again and thanks the user.
        if (!ep.CheckPurchaseWithProductIdentifierID(productId, "")) {
            ep.PurchaseWithProductIdentifierID(productId, "", "Select Payment Type", "Select your payment type.");
        } else {
            Toast.makeText(context, "Thanks for purchasing. ", Toast.LENGTH_SHORT).show();
            prefs.setRemoveads(true);
        }
    }

    @Override
    public void onProductPurchased(String prodvuctId, TransactionDetails details) {
        // Purchases for any other product ID are ignored.
        if(prodvuctId.equals(productId)) {
            Toast.makeText(context, "Thanks for purchasing. ", Toast.LENGTH_SHORT).show();
            prefs.setRemoveads(true);
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // After a restore, the flag is read again from the delegate, so an earlier purchase sets
        // it without a prompt.
        if(ep.CheckPurchaseWithProductIdentifierID(productId, "")){
            prefs.setRemoveads(true);
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    @Override
    public void onBillingInitialized() {
        if(ep.CheckPurchaseWithProductIdentifierID(productId, "")){
            prefs.setRemoveads(true);
        }
    }

    @Override
    public void onEasyPayProductPurchased(Boolean aBoolean) {
        // Boolean.TRUE.equals treats null as false, and the getRemoveads check stops the toast
        // from showing once the flag is already set.
        if(Boolean.TRUE.equals(aBoolean) && !prefs.getRemoveads()){
            prefs.setRemoveads(true);
            Toast.makeText(context, "Thanks for purchasing. ", Toast.LENGTH_SHORT).show();
        }
    }

    public boolean checkPurchased(){
        // Asks the delegate directly rather than reading the stored flag.
        return ep.CheckPurchaseWithProductIdentifierID(productId, "");
    }
    public void releaseEP(){
        if(ep!=null){
            ep.release();
        }
    }

}
