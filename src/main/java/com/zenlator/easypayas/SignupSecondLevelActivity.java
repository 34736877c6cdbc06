/*
 * Second sign-up step: it takes the username and contact from the launching Intent, checks the
 * full name and the password pair on the UI thread, then posts all four values to the CreateUser
 * endpoint from a background task. On a "Success" status it stores the username and a Base64 form
 * of the password in preferences and opens AddAccountActivity on a cleared stack. On any other
 * status the server's details text is shown as an error on the name field. The Back button reopens
 * SignupActivity with the same extras.
 */
package com.zenlator.easypayas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupSecondLevelActivity extends Activity {

    /**
     * Username and Contact come from the launching Intent; MainPassword is filled in SendReq so
     * the UI-thread Runnable there can read it once the request returns.
     */
    String Username, Contact, MainPassword;
    PreferencesHandler pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_signup_second_level);

        pref = new PreferencesHandler(this);

        // The launching Intent must carry extras; if getExtras() returns null, this line throws.
        Username = getIntent().getExtras().getString("Username");
        Contact = getIntent().getExtras().getString("Contact");

        // The view with id Email is used as the full-name field everywhere in this class.
        EditText varFullName = (EditText) findViewById(R.id.Email);
        varFullName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        Button buttonNext = (Button) findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NextButtonClicked();
            }
        });

        Button buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BackButtonClicked();
            }
        });


    }

    public void BackButtonClicked()
    {
        Intent i = new Intent(this, SignupActivity.class);
        // ApplicationPurchaseID is read again from the incoming extras so it is carried back to
        // the first step along with the username and contact.
        i.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));
        i.putExtra("Username", Username);
        i.putExtra("Contact", Contact);
        startActivity(i);
        finish();
    }

    public void NextButtonClicked()
    {
        // The checks form an else-if chain, so only the first failing rule is focused and flagged
        // and Error ends at most 1; the request starts only when it stays 0. Example: a
        // 4-character name fails the length rule (4 <= 4) before either password is looked at.
        int Error = 0;
        EditText varFullName = (EditText) findViewById(R.id.Email);
        EditText varPassword = (EditText) findViewById(R.id.Password);
        EditText varrePassword = (EditText) findViewById(R.id.rePassword);

        if (varFullName.getText().toString().equals("")) {
            varFullName.requestFocus();
            varFullName.setError("Please Enter Full Name.");
            Error++;
        }
        else if (varFullName.getText().toString().length()<=4) {
            varFullName.requestFocus();
            varFullName.setError("Full Name must be atleast 5 characters long.");
            Error++;
        }
        else if (varPassword.getText().toString().equals("")) {
            varPassword.requestFocus();
            varPassword.setError("Please Enter a Password.");
            Error++;
        }
        else if (varPassword.getText().toString().length() <= 7) {
            varPassword.requestFocus();
            varPassword.setError("Password must be atleast 8 characters long.");
            Error++;
        }
        else if (varrePassword.getText().toString().equals("")) {
            varrePassword.requestFocus();
            varrePassword.setError("Please Re Type Password.");
            Error++;
        }
        else if (!varPassword.getText().toString().equals(varrePassword.getText().toString())) {
            varrePassword.requestFocus();
            varrePassword.setError("Password Does Not Match.");
            Error++;
        }

        if (Error==0)
        {
            // A new task is made on each valid click because an AsyncTask instance can be executed
            // only once.
            AsyncCallWS task = new AsyncCallWS();
            task.execute();
        }
    }

    /**
     * Called from AsyncCallWS.doInBackground, so it runs on a worker thread; every view and
     * preference change is posted through runOnUiThread.
     */
    public void SendReq()
    {
        EditText varPassword = (EditText) findViewById(R.id.Password);
        EditText varFullName = (EditText) findViewById(R.id.Email);

        String fullName = varFullName.getText().toString();
        String Password = varPassword.getText().toString();
        MainPassword = Password;

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            // Only the name is URL-encoded here; email, password and contact go to
            // HttpsClient.sendData as they are.
            nameValuePairs.add(new BasicNameValuePair(
                    "name", URLEncoder.encode(fullName, "UTF-8")));
            nameValuePairs.add(new BasicNameValuePair(
                    "email", Username));
            nameValuePairs.add(new BasicNameValuePair(
                    "password", Password));
            nameValuePairs.add(new BasicNameValuePair(
                    "contact", Contact));
            String result = HttpsClient.sendData(nameValuePairs, getString(R.string.app_url)+"APICall/CreateUser");

            try {

                // The reply must be a JSON object; non-JSON text lands in the JSONException
                // branch, and a missing status makes status.equals throw, which the outer catch
                // turns into the generic failure message.
                JSONObject jArray = new JSONObject(result);
                final String status = (String) jArray.opt("status");
                final String details = (String) jArray.opt("details");

                if (status.equals("Success"))
                {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Key PDU gets the username and key PDP gets the Base64 text from
                            // encrypt.
                            pref.savePreferences("PDU", Username);
                            pref.savePreferences("PDP", encrypt(MainPassword));
                        }
                    });

                    // CLEAR_TOP with NEW_TASK starts AddAccountActivity on a cleared stack, and
                    // finish() removes this screen so Back cannot return to it.
                    Intent parentActivityIntent = new Intent(this, AddAccountActivity.class);
                    parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    parentActivityIntent.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));
                    startActivity(parentActivityIntent);
                    finish();
                }
                else
                {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            EditText varFullName = (EditText) findViewById(R.id.Email);
                            varFullName.requestFocus();
                            // details is final so this Runnable can capture it; whatever the
                            // server reports is shown on the name field.
                            varFullName.setError(details);
                        }
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
                LoginActivity.showRequestFailed(this);
            }

        }
        catch (Exception r){
            // Any other failure, including errors thrown by sendData or a missing status field,
            // shows the same failure message.
            LoginActivity.showRequestFailed(this);
        }
    }

    //Base64-encodes the input string.
    public String encrypt(String input) {
        // getBytes uses the platform default charset, and Base64.DEFAULT adds line breaks,
        // including a trailing one, so the stored PDP value ends with a newline.
        return Base64.encodeToString(input.getBytes(),
                Base64.DEFAULT);
    }

    //Base64-decodes the input string.
    public String decrypt(String input) {
        // Reverses encrypt; for example an input of "YWJj\n" gives "abc", because decoding with
        // DEFAULT skips the line break.
        return new String(Base64.decode(input,
                Base64.DEFAULT));
    }

    /**
     * The dialog is built when the task is created in NextButtonClicked on the UI thread;
     * onPreExecute shows it before SendReq runs and onPostExecute dismisses it after SendReq
     * returns, both on the UI thread.
     */
    private class AsyncCallWS extends AsyncTask<String, Void, Void> {
        ProgressDialog csprogress = new ProgressDialog(SignupSecondLevelActivity.this);

        @Override
        protected Void doInBackground(String... params) {
            SendReq();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            csprogress.dismiss();
        }

        @Override
        protected void onPreExecute() {
            csprogress.setMessage("Loading...");
            csprogress.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

    }

}
