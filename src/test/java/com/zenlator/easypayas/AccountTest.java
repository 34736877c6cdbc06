/*
 * Drives the account screens against the ApiCallServer that EasyPaisaTestBase starts, covering
 * login, the two-step signup, Google sign-in for new and existing users, and changing account.
 * Each test seeds users directly through the server's API, types into the screens and clicks. It
 * then checks the next started activity, field errors, toasts, or the stored PDU, PDP and PDUT
 * values. Work that the screens do on background tasks is awaited with waitUntil, while checks
 * done on the main thread are asserted right away.
 */
package com.zenlator.easypayas;

import static com.zenlator.BackgroundWork.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, create an account, Google sign-in, change account. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends EasyPaisaTestBase {

    /**
     * The toast that both login and signup show when the server cannot be reached.
     */
    static final String FAILED = "Something went wrong. Please try again.";

    @Test
    public void logInOpensThePurchaseScreenAndSavedCredentialsLogInAgain() throws Exception {
        createUser("ali@mail.example", "secret123", "03001234567");
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.Email, "ali@mail.example");
        type(login, R.id.Password, "secret123");
        click(login, R.id.buttonNext);

        // Login succeeds only after a background call, so nextStarted waits for the activity to
        // start.
        Intent next = nextStarted(login);
        assertEquals(PurchaseItemsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PRODUCT, next.getStringExtra("ApplicationPurchaseID"));
        assertEquals(pref.getPreferences("PDUT"), next.getStringExtra("Token"));

        // Only the token is cleared; the saved credentials still let a fresh LoginActivity fill in
        // the email and log in by itself, with no click.
        pref.savePreferences("PDUT", "");
        LoginActivity again = open(LoginActivity.class);
        assertEquals("ali@mail.example", text(again, R.id.Email));
        assertEquals(PurchaseItemsActivity.class.getName(), nextStarted(again).getComponent().getClassName());

        click(again, R.id.hyperlink);
        // The forgot-password link opens a page on the same host and port as the APICall server.
        assertEquals("http://localhost:8089/ForgotPassword", shadowOf(again).getNextStartedActivity().getDataString());
    }

    @Test
    public void logInRejectsEmptyFieldsAndAWrongPassword() throws Exception {
        createUser("ali@mail.example", "secret123", "03001234567");
        final LoginActivity login = open(LoginActivity.class);
        click(login, R.id.buttonNext);
        // A single click sets errors on both empty fields, before any server call.
        assertEquals("Please Enter a Email or Username.", error(login, R.id.Email));
        assertEquals("Please Enter a Password.", error(login, R.id.Password));

        type(login, R.id.Email, "ali@mail.example");
        type(login, R.id.Password, "wrong-password");
        click(login, R.id.buttonNext);
        // Only the server can detect the wrong password, so the error appears later on the Email
        // field and no token is stored.
        waitUntil(() -> "Wrong Usernme / Password.".equals(error(login, R.id.Email)));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", pref.getPreferences("PDUT"));
    }

    @Test
    public void signupCreatesTheAccountAndLogsIn() throws Exception {
        AddAccountActivity account = open(AddAccountActivity.class);
        click(account, R.id.buttonCreateAccount);
        SignupActivity signup = open(SignupActivity.class, nextStarted(account));
        type(signup, R.id.Name, "sara@mail.example");
        type(signup, R.id.Name2, "sara@mail.example");
        // The number is typed without a leading zero; the next step receives it with the zero
        // added.
        type(signup, R.id.Contact, "3001112223");
        click(signup, R.id.buttonNext);

        Intent second = nextStarted(signup);
        assertEquals("03001112223", second.getStringExtra("Contact"));
        SignupSecondLevelActivity level2 = open(SignupSecondLevelActivity.class, second);
        // On the second step, the R.id.Email field takes the display name.
        type(level2, R.id.Email, "Sara Khan");
        type(level2, R.id.Password, "password1");
        type(level2, R.id.rePassword, "password1");
        click(level2, R.id.buttonNext);

        Intent back = nextStarted(level2);
        // PDP is saved on a background task, so the test waits for it before AddAccountActivity
        // reads the credentials.
        waitUntil(() -> !pref.getPreferences("PDP").isEmpty());
        assertLoggedInThrough(open(AddAccountActivity.class, back));
    }

    @Test
    public void signupRejectsATakenEmailOrContactAndDifferentPasswords() throws Exception {
        createUser("sara@mail.example", "password1", "03001112223");
        final SignupActivity signup = open(SignupActivity.class);
        type(signup, R.id.Name, "sara@mail.example");
        type(signup, R.id.Name2, "sara@mail.example");
        type(signup, R.id.Contact, "3009998887");
        click(signup, R.id.buttonNext);
        // The server rejects the taken email, and the error is reported on the Name field.
        waitUntil(() -> "Email Already exists.".equals(error(signup, R.id.Name)));

        type(signup, R.id.Name, "nida@mail.example");
        type(signup, R.id.Name2, "nida@mail.example");
        // A new email paired with the taken contact, typed without its leading zero, is rejected
        // on the Contact field.
        type(signup, R.id.Contact, "3001112223");
        click(signup, R.id.buttonNext);
        waitUntil(() -> "Contact Already exists.".equals(error(signup, R.id.Contact)));
        assertNull(shadowOf(signup).getNextStartedActivity());

        SignupSecondLevelActivity level2 = open(SignupSecondLevelActivity.class,
                "Username", "nida@mail.example", "Contact", "03007776665");
        type(level2, R.id.Email, "Nida Ali");
        type(level2, R.id.Password, "password1");
        type(level2, R.id.rePassword, "password2");
        click(level2, R.id.buttonNext);
        // The mismatch is caught without calling the server, so the error is present right after
        // the click.
        assertEquals("Password Does Not Match.", error(level2, R.id.rePassword));

        // Started with no ApplicationPurchaseID extra, signup still reaches its second step.
        SignupActivity withoutExtras = open(SignupActivity.class, new Intent(app, SignupActivity.class));
        type(withoutExtras, R.id.Name, "nida@mail.example");
        type(withoutExtras, R.id.Name2, "nida@mail.example");
        type(withoutExtras, R.id.Contact, "3007776665");
        click(withoutExtras, R.id.buttonNext);
        assertEquals(SignupSecondLevelActivity.class.getName(), nextStarted(withoutExtras).getComponent().getClassName());
    }

    @Test
    public void logInAndSignupTellTheUserWhenTheServerIsDown() throws Exception {
        // With the server stopped, each request fails with a connection error.
        server.stop();
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.Email, "ali@mail.example");
        type(login, R.id.Password, "secret123");
        click(login, R.id.buttonNext);
        waitUntil(() -> ShadowToast.showedToast(FAILED));

        // The toast record is cleared so that the second wait cannot match the login toast.
        ShadowToast.reset();
        SignupActivity signup = open(SignupActivity.class);
        type(signup, R.id.Name, "nida@mail.example");
        type(signup, R.id.Name2, "nida@mail.example");
        type(signup, R.id.Contact, "3007776665");
        click(signup, R.id.buttonNext);
        waitUntil(() -> ShadowToast.showedToast(FAILED));
    }

    @Test
    public void googleSignInCreatesANewAccount() throws Exception {
        AddAccountActivity account = open(AddAccountActivity.class);
        signIn(account, "gul@mail.example", "g-1001");
        // An unknown Google account is asked for a contact number in a dialog whose view is an
        // EditText.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText);
        AlertDialog number = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(number).getView()).setText("3004445556");
        number.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent back = nextStarted(account);
        waitUntil(() -> !pref.getPreferences("PDP").isEmpty());
        assertEquals("gul@mail.example", pref.getPreferences("PDU"));
        // The number typed in the dialog now belongs to the new account.
        assertEquals("Contact Already exists.",
                post("CheckUserName", "name", "new@mail.example", "contact", "3004445556").getString("details"));
        assertLoggedInThrough(open(AddAccountActivity.class, back));
    }

    @Test
    public void googleSignInUpgradesAnExistingAccountThenLogsInWithIt() throws Exception {
        createUser("omar@mail.example", "password1", "03005556667");
        AddAccountActivity account = open(AddAccountActivity.class);
        signIn(account, "omar@mail.example", "g-2002");
        // A known email skips the number dialog and returns to AddAccountActivity.
        Intent back = nextStarted(account);
        assertEquals(AddAccountActivity.class.getName(), back.getComponent().getClassName());
        waitUntil(() -> !pref.getPreferences("PDP").isEmpty());
        // The Google id now works as that user's password.
        assertEquals("Success", post("getToken", "username", "omar@mail.example", "password", "g-2002")
                .getString("status"));

        // With PDU and PDP cleared, a second Google sign-in with the same account goes straight to
        // the purchase screen.
        pref.savePreferences("PDU", "");
        pref.savePreferences("PDP", "");
        AddAccountActivity again = open(AddAccountActivity.class);
        signIn(again, "omar@mail.example", "g-2002");
        assertEquals(PurchaseItemsActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void changeAccountForgetsTheCredentials() throws Exception {
        loggedIn("ali@mail.example");
        // Both a token and a username are seeded, so the clearing of each can be observed.
        pref.savePreferences("PDU", "ali@mail.example");
        PurchaseItemsActivity items = open(PurchaseItemsActivity.class);
        click(items, R.id.ChangeAccount);
        assertEquals(AddAccountActivity.class.getName(), nextStarted(items).getComponent().getClassName());
        assertEquals("", pref.getPreferences("PDU"));
        assertEquals("", pref.getPreferences("PDUT"));
    }

    // The saved credentials lead from AddAccountActivity through LoginActivity to the purchase screen.
    private void assertLoggedInThrough(AddAccountActivity account) throws Exception {
        // AddAccountActivity, seeing the saved credentials, forwards to LoginActivity, which is
        // then opened with that intent to reach the purchase screen.
        Intent login = nextStarted(account);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        Intent items = nextStarted(open(LoginActivity.class, login));
        assertEquals(PurchaseItemsActivity.class.getName(), items.getComponent().getClassName());
    }

    // The account chooser returns the chosen Google account.
    private static void signIn(Activity account, String email, String id) {
        click(account, R.id.sign_in_button);
        // The chooser is whatever the sign-in button started; receiveResult hands the faked result
        // to the activity's onActivityResult.
        Intent chooser = shadowOf(account).getNextStartedActivity();
        shadowOf(account).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("email", email).putExtra("id", id).putExtra("displayName", "Test"));
    }
}
