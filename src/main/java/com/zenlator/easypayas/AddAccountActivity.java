/*
 * Signs the user in with a Google account and turns that identity into a server session, creating
 * or updating the server-side account when needed. After the Google sign-in result arrives, each
 * server call runs inside its own AsyncTask. Each request method picks the next step by starting
 * another task through runOnUiThread: the token request comes first, then the user check, then
 * either the mobile-number prompt with a contact check and account creation, or a password update.
 * The Google email, account id and entered mobile number live in fields that the UI thread writes
 * and the background requests read. Credentials and the token are kept in PreferencesHandler under
 * PDU, PDP, PDUT and UID, and their presence decides where onCreate sends the user.
 */
package com.zenlator.easypayas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for Google API connection failures, registered through
 * enableAutoManage, and for the sign-in button; the other two buttons use anonymous listeners.
 */
public class AddAccountActivity extends FragmentActivity implements GoogleApiClient.OnConnectionFailedListener,
        View.OnClickListener {

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult; results
     * carrying any other code are ignored here.
     */
    int RC_SIGN_IN = 111;
    PreferencesHandler pref;
    /**
     * Shown while the Google sign-in screen is open and dismissed in handleSignInResult on either
     * outcome and in onConnectionFailed; each AsyncTask below shows its own separate dialog.
     */
    ProgressDialog csprogressMain;
    String TAG = "GoogleSignInTest";
    /**
     * Starts empty and is set only by a successful sign-in; every request method reads it, so the
     * server chain must not start before handleSignInResult has run.
     */
    String GoogleUserEmail = "";
    /**
     * Filled from the Google account id, not from anything the user types; it is sent as the
     * password in every request and stored Base64-encoded under PDP.
     */
    String GoogleUserPassword = "";
    /**
     * Set only after isValidPhoneNumber accepts the entry, so it then holds ten characters
     * starting with 3; it is still empty if the update path is reached from the user check before
     * any number was entered.
     */
    String GoogleUserContactNumber = "";
    /**
     * Built at the end of onCreate with enableAutoManage, so the client connects and disconnects
     * with this activity's lifecycle.
     */
    GoogleApiClient mGoogleApiClient;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_signup_google_play);
        pref = new PreferencesHandler(this);
        csprogressMain = new ProgressDialog(this);

        // With both PDU and PDP stored, the sign-in screen is skipped and signupButtonClicked
        // routes the user onward; its finish() only takes effect after onCreate returns, so the
        // listener and client setup below still runs.
        if (!pref.getPreferences("PDU").equals("") && !pref.getPreferences("PDP").equals("")) {
            signupButtonClicked();
        }

        findViewById(R.id.sign_in_button).setOnClickListener(this);

        Button buttonExistingAccount = (Button)findViewById(R.id.buttonExistingAccount);
        buttonExistingAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signupButtonClicked();
            }
        });
        findViewById(R.id.buttonCreateAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddAccountActivity.this, SignupActivity.class);
                // The purchase id extra is passed along on every route out of this activity; the
                // launching Intent must carry extras, since getExtras() returns null otherwise and
                // the chained getString call throws.
                intent.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));
                startActivity(intent);
            }
        });
        // Asks only for the default sign-in scopes plus the email address, which becomes the
        // username sent to the server.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * Launches the Google account picker and shows the non-cancelable progress dialog; control
     * comes back in onActivityResult with request code RC_SIGN_IN.
     */
    public void loginButtonClicked(){
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
        csprogressMain.setIndeterminate(true);
        csprogressMain.setCancelable(false);
        csprogressMain.setMessage("Loading...");
        csprogressMain.show();
    }

    /**
     * Routes by the stored PDUT token alone: an empty token sends the user to LoginActivity, any
     * other value to PurchaseItemsActivity with that token. Both branches finish this activity, so
     * Back does not return here.
     */
    public void signupButtonClicked(){

        String Logintoken = pref.getPreferences("PDUT");
        if (Logintoken.equals("")) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, PurchaseItemsActivity.class);
            intent.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));
            intent.putExtra("Token", Logintoken);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sign_in_button) {
            loginButtonClicked();
        }
    }

    /**
     * Called by the auto-managed client when the connection cannot be made; it only hides the
     * sign-in dialog so the screen stays usable.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        csprogressMain.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // getSignInResultFromIntent turns the returned Intent, including a cancelled one, into a
        // result whose isSuccess decides the path.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * On failure or cancel only the dialog is dismissed and the user stays on this screen; on
     * success the account's email and id are copied into the shared fields before checkLogin
     * starts the server chain, and that order must be kept.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            Log.w(TAG,"Logged In:"+acct.getDisplayName());
            Log.w(TAG,"Logged In:"+acct.getEmail());

            GoogleUserEmail = acct.getEmail();
            GoogleUserPassword = acct.getId();

            csprogressMain.dismiss();
            checkLogin();
        } else {
            csprogressMain.dismiss();
        }
    }

    /**
     * SendReq gets its server reply synchronously as a String, so it is run from doInBackground
     * instead of on the UI thread.
     */
    public void checkLogin(){
        Log.w(TAG, "Start Login Check ...");
        AsyncCallUserName task = new AsyncCallUserName();
        task.execute();
    }

    /**
     * Runs on the AsyncTask worker thread and exchanges the Google email and account id for a
     * token at APICall/getToken. On a Success status it stores username, encoded password, token
     * and user id, opens PurchaseItemsActivity with the token and finishes; any other status hands
     * over to the user-check task.
     */
    public void SendReq() {
        final String Username = GoogleUserEmail;
        final String Password = GoogleUserPassword;
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("username", Username));
            nameValuePairs.add(new BasicNameValuePair("password", Password));

            String result = HttpsClient.sendData(nameValuePairs, getString(R.string.app_url) + "APICall/getToken");
            try {

                JSONObject jsonObject = new JSONObject(result);
                // opt returns null for a missing key, and the cast throws ClassCastException for a
                // non-string value; a missing status fails at status.equals with a
                // NullPointerException, which the inner JSONException handler does not catch, so
                // the outer catch reports it. Only malformed JSON reaches the inner handler.
                final String status = (String) jsonObject.opt("status");
                final String details = (String) jsonObject.opt("details");
                final String userID = (String) jsonObject.opt("user_id");
                if (status.equals("Success")) {
                    Intent intent = new Intent(this, PurchaseItemsActivity.class);
                    intent.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));
                    intent.putExtra("Token", details);
                    pref.savePreferences("PDU", Username);
                    // PDP holds the Base64 form from encrypt, so readers must pass it through
                    // decrypt to get the account id back.
                    pref.savePreferences("PDP", encrypt(Password));
                    pref.savePreferences("PDUT", details);
                    pref.savePreferences("UID", userID);
                    startActivity(intent);
                    finish();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(AddAccountActivity.this, "User Successfully Logged In.", Toast.LENGTH_SHORT).show();

                        }
                    });

                } else {
                    // Any non-Success status, including an error message, leads to the user check;
                    // AsyncTask.execute must be called on the UI thread, hence runOnUiThread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AsyncCallZenlatorUserCheck task = new AsyncCallZenlatorUserCheck();
                            task.execute();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LoginActivity.showRequestFailed(this);
            }
        }catch(Exception e){
            LoginActivity.showRequestFailed(this);
        }
    }

    /**
     * Confirming a valid number stores it and starts the contact check; an invalid entry reopens
     * the prompt with no error text, as often as needed; Cancel ends the chain and leaves the user
     * on this screen.
     */
    public void showMobileNumberAlert(){

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Enter Mobile Number To Create Account");
        alert.setMessage("Enter Mobile Number (3XXXXXXXXX)");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable value = input.getText();
                // Example: "3001234567" passes and is stored as typed; "03001234567" has eleven
                // digits and reopens the dialog.
                if(isValidPhoneNumber(value.toString())){
                    GoogleUserContactNumber = value.toString();
                    AsyncCallContact task = new AsyncCallContact();
                    task.execute();
                }else{
                    showMobileNumberAlert();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    /**
     * Asks the server whether the Google email is free to register. Success means the user is
     * asked for a mobile number to sign up; any other status is taken to mean an account already
     * exists, and UpdateUserReq switches it to this Google identity.
     */
    public void ZenlatorUserCheckReq() {
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("name", GoogleUserEmail));
            String result = HttpsClient.sendData(nameValuePairs, getString(R.string.app_url) + "APICall/CheckZenlatorUser");
            try {
                JSONObject jsonObject = new JSONObject(result);
                final String status = (String) jsonObject.opt("status");
                final String details = (String) jsonObject.opt("details");
                if (status.equals("Success")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showMobileNumberAlert();
                        }
                    });
                    // This log line runs right after the dialog is posted and before it appears,
                    // since the Runnable is only queued on the UI thread.
                    Log.w(TAG, "User Can SignUp");
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(AddAccountActivity.this, "Email Address Already Registered to Zenlator ID Upgrading to Google Sign In.", Toast.LENGTH_SHORT).show();
                            AsyncCallUpdateUser task = new AsyncCallUpdateUser();
                            task.execute();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LoginActivity.showRequestFailed(this);
            }
        }catch(Exception e){
            LoginActivity.showRequestFailed(this);
        }
    }

    /**
     * Checks both the email and the mobile number before an account is created. The number goes
     * out with a zero prepended, so "3001234567" is sent as "03001234567", while SignupUserReq
     * later sends it without that zero.
     */
    public void CheckContactReq() {
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("name", GoogleUserEmail));
            nameValuePairs.add(new BasicNameValuePair("contact", "0"+GoogleUserContactNumber));
            String result = HttpsClient.sendData(nameValuePairs, getString(R.string.app_url) + "APICall/CheckUserName");
            try {
                JSONObject jsonObject = new JSONObject(result);
                final String status = (String) jsonObject.opt("status");
                final String details = (String) jsonObject.opt("details");
                if (status.equals("Success")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AsyncCallSignUp task = new AsyncCallSignUp();
                            task.execute();
                        }
                    });
                    Log.w(TAG, "User Can SignUp");
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Only these two exact detail strings lead anywhere; any other failure
                            // text ends the chain with just the progress dialog dismissed. A
                            // duplicate number reopens the prompt so another can be entered.
                            if(details.equals("Contact Already exists.")){
                                showMobileNumberAlert();
                            }
                            if(details.equals("Email Already exists.")){
                                Toast.makeText(AddAccountActivity.this, "Email Address Already Registered to Zenlator ID Upgrading to Google Sign In.", Toast.LENGTH_SHORT).show();
                                AsyncCallUpdateUser task = new AsyncCallUpdateUser();
                                task.execute();
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LoginActivity.showRequestFailed(this);
            }
        }catch(Exception e){
            LoginActivity.showRequestFailed(this);
        }
    }

    /**
     * Creates the server account marked isGoogle=1, using the email as both name (URL-encoded) and
     * email, the account id as password, and the ten-digit contact. On success the credentials are
     * saved and this activity is relaunched; on failure the server's details text is shown in a
     * toast.
     */
    public void SignupUserReq() {
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("name", URLEncoder.encode(GoogleUserEmail, "UTF-8")));
            nameValuePairs.add(new BasicNameValuePair("email", GoogleUserEmail));
            nameValuePairs.add(new BasicNameValuePair("password", GoogleUserPassword));
            nameValuePairs.add(new BasicNameValuePair("contact", GoogleUserContactNumber));
            nameValuePairs.add(new BasicNameValuePair("isGoogle", "1"));

            String result = HttpsClient.sendData(nameValuePairs, getString(R.string.app_url) + "APICall/CreateUser");
            try {
                JSONObject jsonObject = new JSONObject(result);
                final String status = (String) jsonObject.opt("status");
                final String details = (String) jsonObject.opt("details");
                if (status.equals("Success")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            pref.savePreferences("PDU", GoogleUserEmail);
                            pref.savePreferences("PDP", encrypt(GoogleUserPassword));
                        }
                    });
                    // The relaunched activity finds PDU and PDP set and goes straight to
                    // signupButtonClicked. This method saves no token, so the next screen depends
                    // on what PDUT already holds, and an empty PDUT leads to LoginActivity.
                    // CLEAR_TOP removes activities stacked above an existing instance in the task.
                    Intent parentActivityIntent = new Intent(this, AddAccountActivity.class);
                    parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    parentActivityIntent.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));
                    startActivity(parentActivityIntent);
                    finish();
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(AddAccountActivity.this, details, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LoginActivity.showRequestFailed(this);
            }
        }catch(Exception e){
            LoginActivity.showRequestFailed(this);
        }
    }

    /**
     * Used when the email already has an account: it sends the Google account id as the new
     * password to APICall/UpdateUserPassword with isGoogle=1, then on success saves credentials
     * and relaunches this activity as SignupUserReq does. The contact sent is whatever the field
     * holds at that point.
     */
    public void UpdateUserReq() {
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("email", URLEncoder.encode(GoogleUserEmail, "UTF-8")));
            nameValuePairs.add(new BasicNameValuePair("name", GoogleUserEmail));
            nameValuePairs.add(new BasicNameValuePair("password", GoogleUserPassword));
            nameValuePairs.add(new BasicNameValuePair("contact", GoogleUserContactNumber));
            nameValuePairs.add(new BasicNameValuePair("isGoogle", "1"));

            String result = HttpsClient.sendData(nameValuePairs, getString(R.string.app_url) + "APICall/UpdateUserPassword");
            try {
                JSONObject jsonObject = new JSONObject(result);
                final String status = (String) jsonObject.opt("status");
                final String details = (String) jsonObject.opt("details");
                if (status.equals("Success")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            pref.savePreferences("PDU", GoogleUserEmail);
                            pref.savePreferences("PDP", encrypt(GoogleUserPassword));
                        }
                    });
                    Intent parentActivityIntent = new Intent(this, AddAccountActivity.class);
                    parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    parentActivityIntent.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));
                    startActivity(parentActivityIntent);
                    finish();
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(AddAccountActivity.this, details, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LoginActivity.showRequestFailed(this);
            }
        }catch(Exception e){
            LoginActivity.showRequestFailed(this);
        }
    }

    /**
     * Runs SendReq off the UI thread. Each task class here owns a progress dialog that
     * onPreExecute shows and onPostExecute dismisses, so the dialog covers exactly the request,
     * and a follow-up task brings up its own. An AsyncTask instance can be executed only once,
     * which is why every step creates a new one.
     */
    private class AsyncCallUserName extends AsyncTask<String, Void, Void> {
        /**
         * Created when the task is constructed, which happens on the UI thread in every caller
         * here, so the dialog is tied to this activity.
         */
        ProgressDialog csprogress =   new ProgressDialog(AddAccountActivity.this);

        @Override
        protected Void doInBackground(String... params) {
            Log.i("PDMS", "doInBackground");
            SendReq();
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            Log.i("PDMS", "onPostExecute");
            // Dismissal happens whether the request succeeded or failed, because the request
            // methods catch all exceptions themselves and doInBackground returns normally.
            csprogress.dismiss();
        }

        @Override
        protected void onPreExecute() {
            Log.i("PDMS", "onPreExecute");
            csprogress.setIndeterminate(true);
            csprogress.setCancelable(false);
            csprogress.setMessage("Loading...");
            csprogress.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i("PDMS", "onProgressUpdate");
        }
    }

    /**
     * Same task pattern, running the email availability check.
     */
    private class AsyncCallZenlatorUserCheck extends AsyncTask<String, Void, Void> {
        ProgressDialog csprogress =   new ProgressDialog(AddAccountActivity.this);

        @Override
        protected Void doInBackground(String... params) {
            Log.i("PDMS", "doInBackground");
            ZenlatorUserCheckReq();
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            Log.i("PDMS", "onPostExecute");
            csprogress.dismiss();
        }

        @Override
        protected void onPreExecute() {
            Log.i("PDMS", "onPreExecute");
            csprogress.setIndeterminate(true);
            csprogress.setCancelable(false);
            csprogress.setMessage("Loading...");
            csprogress.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i("PDMS", "onProgressUpdate");
        }
    }

    /**
     * Same task pattern for the contact check; it is started from the mobile-number dialog's Ok
     * button.
     */
    private class AsyncCallContact extends AsyncTask<String, Void, Void> {
        ProgressDialog csprogress = new ProgressDialog(AddAccountActivity.this);

        @Override
        protected Void doInBackground(String... params) {
            Log.i("PDMS", "doInBackground");
            CheckContactReq();
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            Log.i("PDMS", "onPostExecute");
            csprogress.dismiss();
        }

        @Override
        protected void onPreExecute() {
            Log.i("PDMS", "onPreExecute");
            csprogress.setIndeterminate(true);
            csprogress.setCancelable(false);
            csprogress.setMessage("Loading...");
            csprogress.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i("PDMS", "onProgressUpdate");
        }
    }

    /**
     * Same pattern for account creation; it is started only after the contact check returns
     * Success.
     */
    private class AsyncCallSignUp extends AsyncTask<String, Void, Void> {
        ProgressDialog csprogress =   new ProgressDialog(AddAccountActivity.this);

        @Override
        protected Void doInBackground(String... params) {
            Log.i("PDMS", "doInBackground");
            SignupUserReq();
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            Log.i("PDMS", "onPostExecute");
            csprogress.dismiss();
        }

        @Override
        protected void onPreExecute() {
            Log.i("PDMS", "onPreExecute");
            csprogress.setIndeterminate(true);
            csprogress.setCancelable(false);
            csprogress.setMessage("Loading...");
            csprogress.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i("PDMS", "onProgressUpdate");
        }
    }

    /**
     * Same pattern for the password update; it is started from either the user check or the
     * contact check when the email is already registered.
     */
    private class AsyncCallUpdateUser extends AsyncTask<String, Void, Void> {
        ProgressDialog csprogress =   new ProgressDialog(AddAccountActivity.this);

        @Override
        protected Void doInBackground(String... params) {
            Log.i("PDMS", "doInBackground");
            UpdateUserReq();
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            Log.i("PDMS", "onPostExecute");
            csprogress.dismiss();
        }

        @Override
        protected void onPreExecute() {
            Log.i("PDMS", "onPreExecute");
            csprogress.setIndeterminate(true);
            csprogress.setCancelable(false);
            csprogress.setMessage("Loading...");
            csprogress.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i("PDMS", "onProgressUpdate");
        }
    }

    // Base64 encoding only; this is not real encryption.
    public String encrypt(String plainText) {
        // getBytes uses the platform default charset, and the DEFAULT flags wrap long output and
        // end it with a newline, so "abc" is stored as "YWJj" plus a newline; decrypt accepts that
        // form.
        return Base64.encodeToString(plainText.getBytes(), Base64.DEFAULT);
    }

    /**
     * Reverses encrypt; Base64.decode throws IllegalArgumentException on input that is not valid
     * Base64, and the bytes are read back with the default charset.
     */
    public String decrypt(String encryptedText) {
        return new String(Base64.decode(encryptedText, Base64.DEFAULT));
    }

    /**
     * Accepts exactly ten characters of which the first is '3'; the other nine are not checked
     * here, so the dialog's numeric input type is what limits them to digits. Empty input fails on
     * length.
     */
    public boolean isValidPhoneNumber(String phone){
        boolean valid = false;
        if(phone.length() == 10){
            if(phone.charAt(0) == '3'){
                valid = true;
            }
        }
        return valid;
    }
}
