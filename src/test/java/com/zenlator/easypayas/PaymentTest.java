/*
 * Covers the paid side of the EasyPaisa library and the quiz app's remove-ads button: outlet
 * tokens, payment from a mobile account, Google Play ownership, and a purchase made elsewhere for
 * the same user. An order moves from pending to paid or cancelled only when a test calls
 * server.setOrderStatus, and purchaseStatus reads the server's own record. The imported
 * utilities.PreferencesHandler takes precedence over the same-named class in this package. So the
 * local variables here read the quiz app's settings, while the inherited pref field still holds
 * the library's.
 */
package com.zenlator.easypayas;

import static com.zenlator.BackgroundWork.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenlator.iab.BillingProcessor;
import com.zenlator.quiz.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import utilities.PreferencesHandler;

/** Remove ads, pay at an outlet or from a mobile account, check a purchase. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends EasyPaisaTestBase {

    @Test
    public void outletPurchaseShowsTokenExpiryAndPriceAndAPendingTokenReopensIt() throws Exception {
        loggedIn("ali@mail.example");
        EasyPaisaOTCActivity otc = buyAtOutlet();

        // The outlet flow keeps its token under PRODUCT + "_PDTK" and its order id under PRODUCT +
        // "_PDOI".
        String token = pref.getPreferences(PRODUCT + "_PDTK");
        assertTrue(token.matches("[0-9]{8}"));
        assertEquals(token, text(otc, R.id.tokenNumber));
        String tomorrow = new SimpleDateFormat("EEEE, dd MMM yyyy", Locale.ENGLISH)
                .format(new Date(System.currentTimeMillis() + 86400000L));
        assertEquals("Pay before " + tomorrow + ".", text(otc, R.id.expiryDateDetails));
        assertEquals("Rs.150/-", text(otc, R.id.orderIdDetails));

        PurchaseItemsActivity again = open(PurchaseItemsActivity.class);
        // A token that is still pending sends a fresh purchase screen straight back to the outlet
        // screen.
        assertEquals(EasyPaisaOTCActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void outletTokenCheckWaitsWhilePendingAndSavesThePaidPurchase() throws Exception {
        String login = loggedIn("ali@mail.example");
        final EasyPaisaOTCActivity otc = buyAtOutlet();
        click(otc, R.id.btnPaidToken);
        // The toast text is compared exactly as the screen builds it, spelling included.
        waitUntil(() -> " transactionStatus : PENDING Amoount:150".equals(ShadowToast.getTextOfLatestToast()));
        // While the order is still pending, the screen stays open and the server records no
        // purchase.
        assertFalse(otc.isFinishing());
        assertEquals("Not purchased.", purchaseStatus(login));

        server.setOrderStatus(pref.getPreferences(PRODUCT + "_PDOI"), "PAID");
        click(otc, R.id.btnPaidToken);
        // Once the order is PAID, the next check closes the screen.
        waitUntil(otc::isFinishing);
        assertEquals("Purchased.", purchaseStatus(login));
    }

    @Test
    public void cancelledTokenAndTheCancelButtonDropTheToken() throws Exception {
        loggedIn("ali@mail.example");
        EasyPaisaOTCActivity otc = buyAtOutlet();
        server.setOrderStatus(pref.getPreferences(PRODUCT + "_PDOI"), "CANCELLED");
        click(otc, R.id.btnPaidToken);
        // A cancelled order sends the user to the login screen and drops the stored token.
        assertEquals(LoginActivity.class.getName(), nextStarted(otc).getComponent().getClassName());
        assertEquals("", pref.getPreferences(PRODUCT + "_PDTK"));

        EasyPaisaOTCActivity second = buyAtOutlet();
        assertFalse(pref.getPreferences(PRODUCT + "_PDTK").isEmpty());
        // Cancelling by hand has the same result.
        click(second, R.id.btnCancelToken);
        assertEquals(LoginActivity.class.getName(), nextStarted(second).getComponent().getClassName());
        assertEquals("", pref.getPreferences(PRODUCT + "_PDTK"));
    }

    @Test
    public void mobileAccountPaymentTakesANumberOf11To14DigitsAndRemovesAdsOncePaid() throws Exception {
        String login = loggedIn("ali@mail.example");
        PurchaseItemsActivity items = openPurchaseScreen();
        ((Spinner) items.findViewById(R.id.spinner)).setSelection(1);

        // Spinner position 1 picks payment from a mobile account; a 10-digit number is refused
        // before any request, so no toast appears.
        payFromAccount(items, "3001234567");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());

        // An 11-digit number is accepted and the order is placed.
        payFromAccount(items, "03001234567");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast.matches("responseCode: 0000 Order ID : full_upgrade-1-[0-9]+"));
        assertEquals("Not purchased.", purchaseStatus(login));

        // The order id is the last word of the toast, for example full_upgrade-1-<n>.
        server.setOrderStatus(toast.substring(toast.lastIndexOf(' ') + 1), "PAID");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Choosing Easy Paisa in the Remove ads dialog leads to a purchase screen that finds the
        // paid order and closes.
        chooseRemoveAds(main, DialogInterface.BUTTON_NEGATIVE);
        final PurchaseItemsActivity again = open(PurchaseItemsActivity.class, shadowOf(main).getNextStartedActivity());
        waitUntil(again::isFinishing);
        // The flag is read through a new MainActivity, after the purchase screen has finished.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(new PreferencesHandler(restarted).getRemoveads());
    }

    @Test
    public void removeAdsThroughGooglePlayNeedsTheProductOwned() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferencesHandler quizPrefs = new PreferencesHandler(main);
        chooseRemoveAds(main, DialogInterface.BUTTON_POSITIVE);
        // Picking Google Play without owning the product leaves ads on.
        assertFalse(quizPrefs.getRemoveads());

        BillingProcessor.recordOwned(main, PRODUCT);
        // Once the product is owned, the click alone removes ads and thanks the user, with no
        // dialog to answer.
        removeAds(main);
        assertTrue(quizPrefs.getRemoveads());
        assertEquals("Thanks for purchasing. ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeAdsThroughEasyPaisaIsCheckedOnTheServer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        chooseRemoveAds(main, DialogInterface.BUTTON_NEGATIVE);
        Intent easyPaisa = shadowOf(main).getNextStartedActivity();
        assertEquals(AddAccountActivity.class.getName(), easyPaisa.getComponent().getClassName());
        assertEquals(PRODUCT, easyPaisa.getStringExtra("ApplicationPurchaseID"));

        // paid at an outlet, and saved, on another device of the same user
        String login = loggedIn("ali@mail.example");
        // The order is placed, paid and saved through the API alone, without using this device's
        // screens.
        JSONObject order = post("EasyPaisaService", "token", login, "PaymentType", "OTC", "orderId", "x",
                "PurchaseID", "1", "PaymentAmount", "150");
        server.setOrderStatus(order.getString("orderId"), "PAID");
        post("saveTransection", "token", login, "OID", order.getString("orderId"),
                "PurchaseToken", order.getString("paymentToken"), "PurchaseID", "1");

        // The purchase screen is opened with the intent meant for AddAccountActivity; it still
        // finds the purchase and closes.
        final PurchaseItemsActivity items = open(PurchaseItemsActivity.class, easyPaisa);
        waitUntil(items::isFinishing);
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(new PreferencesHandler(restarted).getRemoveads());
    }

    private PurchaseItemsActivity openPurchaseScreen() throws Exception {
        final PurchaseItemsActivity items = open(PurchaseItemsActivity.class);
        // The price arrives from the server, so the wait ends once the price is shown.
        waitUntil(() -> text(items, R.id.AppPrice).equals("Rs.150/-"));
        assertEquals("Quiz App Full Upgrade", text(items, R.id.AppName));
        return items;
    }

    private EasyPaisaOTCActivity buyAtOutlet() throws Exception {
        PurchaseItemsActivity items = openPurchaseScreen();
        click(items, R.id.Buy);
        // The screen is opened with the intent that the Buy button started; with the spinner left
        // at its first entry, this is the outlet screen.
        EasyPaisaOTCActivity otc = open(EasyPaisaOTCActivity.class, nextStarted(items));
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()); // its own first check is done
        return otc;
    }

    private static void payFromAccount(PurchaseItemsActivity items, String number) {
        click(items, R.id.Buy);
        // Buy shows a dialog whose view is the number field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Clicks the launcher button tagged 1, which is the Remove ads entry of MainActivity's
     * ACTIONS.
     */
    private static void removeAds(MainActivity main) {
        ((ViewGroup) main.findViewById(android.R.id.content)).findViewWithTag(1).performClick();
    }

    private static void chooseRemoveAds(MainActivity main, int button) {
        removeAds(main);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling lets the chosen button's work on the main looper finish before the test looks at
        // started activities or settings.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String purchaseStatus(String login) throws Exception {
        // The server answers "Purchased." or "Not purchased." in the details field.
        return post("CheckUserPurchases", "token", login, "identifier", PRODUCT).getString("details");
    }
}
