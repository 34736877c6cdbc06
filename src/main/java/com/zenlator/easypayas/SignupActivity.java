/*
 * Collects the first sign-up step: an email entered twice and a contact number, optionally
 * prefilled from the Username and Contact extras. Clicking Next runs all the local checks, and
 * only when none fail does a background task post the email, plus the number with a leading 0, to
 * the server's CheckUserName call. On success it hands these details and the purchase id to
 * SignupSecondLevelActivity and closes; on a known duplicate message it marks the matching field,
 * and parse or request failures go to LoginActivity.showRequestFailed.
 */
package com.zenlator.easypayas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_signup);


        Bundle extras = getIntent().getExtras();
        // Both email fields receive the Username extra, so a prefilled form already passes the
        // match check.
        if (extras != null) {
            String username = extras.getString("Username");
            String contact = extras.getString("Contact");
            System.out.println("yeah"+username+" -- "+contact);
            EditText varName = (EditText) findViewById(R.id.Name);
            EditText varName2 = (EditText) findViewById(R.id.Name2);
            varName.setText(username);
            varName2.setText(username);
            EditText varContact = (EditText) findViewById(R.id.Contact);
            varContact.setText(contact);
        }


        Button next = (Button)findViewById(R.id.buttonNext);

        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NextButtonClicked();
            }
        });
    }
    public void NextButtonClicked()
    {
        // Every check runs and increments the counter, so each bad field shows its own error;
        // because requestFocus is called on each failure, focus ends on the last failing field in
        // this order.
        int Error = 0;
        EditText varName = (EditText) findViewById(R.id.Name);
        EditText varName2 = (EditText) findViewById(R.id.Name2);
        EditText varContact = (EditText) findViewById(R.id.Contact);
        if(varContact.getText().toString().equals("")) {
            varContact.requestFocus();
            varContact.setError("Please Enter a contact Number.");
            Error++;
        }
        if(varName.getText().toString().equals("")) {
            varName.requestFocus();
            varName.setError("Please Enter a Email Address.");
            Error++;
        }
        if(varName2.getText().toString().equals("")) {
            varName2.requestFocus();
            varName2.setError("Please Renter Email Address.");
            Error++;
        }
        // A mismatch is flagged on the first email field, even though the second field holds the
        // retyped value.
        if(!varName2.getText().toString().equals(varName.getText().toString())) {
            varName.requestFocus();
            varName.setError("Email Address does not match.");
            Error++;
        }

        if(!isValidPhoneNumber(varContact.getText().toString()))
        {
            varContact.requestFocus();
            varContact.setError("Invalid Contact Number. (Format 3XXXXXXXXX)");
            Error++;
        }
        if(!emailValidator(varName2.getText().toString())) {
            varName2.requestFocus();
            varName2.setError("Invalid Email Address.");
            Error++;
        }
        if(!emailValidator(varName.getText().toString())) {
            varName.requestFocus();
            varName.setError("Invalid Email Address.");
            Error++;
        }

        if (Error==0) {
            AsyncCallWS task = new AsyncCallWS();
            task.execute();
        }
    }
    public boolean emailValidator(String email)
    {
        Pattern pattern;
        Matcher matcher;
        final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public boolean isValidPhoneNumber(String phone){
        // Expects the number without its leading 0: exactly ten characters starting with 3, for
        // example 3001234567. The other characters are not checked, so 3abcdefghi also passes.
        if(phone.length() != 10 || phone.charAt(0)!= '3'){
            return false;
        }else{
            return true;
        }
    }
    private class AsyncCallWS extends AsyncTask<String, Void, Void>
    {
        ProgressDialog csprogress = new ProgressDialog(SignupActivity.this);
        @Override
        protected Void doInBackground(String... params)
        {
            SendReq();
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            csprogress.dismiss();

        }

        @Override
        protected void onPreExecute()
        {
            csprogress.setMessage("Loading...");
            csprogress.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    public void SendReq()
    {
        EditText varName =(EditText)findViewById(R.id.Name);
        EditText varContact =(EditText)findViewById(R.id.Contact);
        try{
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("name", varName.getText().toString()));
            // Prepends 0, so a valid 3001234567 is sent as the 11-character 03001234567; the same
            // form is passed to the next screen.
            nameValuePairs.add(new BasicNameValuePair("contact", "0"+varContact.getText().toString()));

            String result = HttpsClient.sendData(nameValuePairs, getString(R.string.app_url) +"APICall/CheckUserName");

            try
            {
                JSONObject jArray = new JSONObject(result);

                final String status = (String)jArray.opt("status");
                final String details = (String)jArray.opt("details");

                // status is null when the field is absent; that throws, lands in the outer catch
                // and is reported as a failed request.
                if(status.equals("Success"))
                {
                    Intent intent = new Intent(SignupActivity.this, SignupSecondLevelActivity.class);
                    intent.putExtra("Username",varName.getText().toString());
                    intent.putExtra("Contact","0"+varContact.getText().toString());
                    intent.putExtra("ApplicationPurchaseID", getIntent().getStringExtra("ApplicationPurchaseID"));
                    startActivity(intent);
                    finish();
                }else {
                    // Field errors are set on the UI thread; any details text other than the two
                    // known messages shows nothing.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (details.equals("Contact Already exists.")) {
                                EditText varContact2 = (EditText) findViewById(R.id.Contact);
                                varContact2.requestFocus();
                                varContact2.setError(details);
                            }
                            if (details.equals("Email Already exists.")) {
                                EditText varName2 = (EditText) findViewById(R.id.Name);
                                varName2.requestFocus();
                                varName2.setError(details);
                            }
                        }
                    });
                }
            }catch (JSONException e)
            {
                e.printStackTrace();
                // An unparseable response is reported the same way as a network failure.
                LoginActivity.showRequestFailed(this);
            }
        } catch(Exception ex){
            LoginActivity.showRequestFailed(this);
        }
    }
}
