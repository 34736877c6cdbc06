/*
 * Signs a user in against the server and opens PurchaseItemsActivity with the returned token.
 * Credentials come either from the form, checked for empty fields by NextButtonClicked, or from
 * preferences, which fill the form and send the request at once. SendReq runs on the AsyncCallWS
 * background thread and reads the form. On status Success it stores the username, Base64-encoded
 * password, token and user ID before moving on. Other replies mark the email field, and failed
 * requests or unreadable replies show a toast.
 */
package com.zenlator.easypayas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	PreferencesHandler pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		// This link opens, in the browser, the page formed by appending the hyperlink string to
		// app_url.
		TextView tv = (TextView) findViewById(R.id.hyperlink);

		makeTextViewHyperlink(tv);

		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String baseUrl = getResources().getString(R.string.app_url);
				final String ForgotPasswordUrl = getResources().getString(R.string.hyperlink);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl + ForgotPasswordUrl));
				startActivity(browserIntent);
			}
		});
		pref = new PreferencesHandler(this);

		// Saved credentials trigger an automatic login.
		if (!(pref.getPreferences("PDU").equals("")) && !(pref.getPreferences("PDP").equals(""))) {
			// The form is filled before the task starts because SendReq reads the credentials from
			// these fields; the stored password is decoded first.
			EditText varEmail = (EditText) findViewById(R.id.Email);
			EditText varPassword = (EditText) findViewById(R.id.Password);
			varEmail.setText(pref.getPreferences("PDU"));
			varPassword.setText(decrypt((pref.getPreferences("PDP"))));
			AsyncCallWS task = new AsyncCallWS();
			task.execute();
		}

		Button btnNext = (Button) findViewById(R.id.buttonNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NextButtonClicked();
			}
		});
	}

	public static void makeTextViewHyperlink(TextView tv) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(tv.getText());
		// The span covers the whole current text, from 0 to its length.
		ssb.setSpan(new URLSpan("#"), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(ssb, TextView.BufferType.SPANNABLE);
	}

	public void NextButtonClicked() {
		EditText varEmail = (EditText) findViewById(R.id.Email);
		EditText varPassword = (EditText) findViewById(R.id.Password);

		// Both fields are checked so both errors can show, and focus ends on the email field when
		// both are blank. Example: both blank gives Error 2 and no request is sent.
		int Error = 0;
		String email = varEmail.getText().toString();

		if (varPassword.getText().toString().equals("")) {
			varPassword.requestFocus();
			varPassword.setError("Please Enter a Password.");
			Error++;
		}

		if (email.equals(""))
		{
			varEmail.requestFocus();
			varEmail.setError("Please Enter a Email or Username.");
			Error++;
		}

		if (Error == 0)
		{
			AsyncCallWS task = new AsyncCallWS();
			task.execute();
		}


	}

	/**
	 * Called on the background thread. The JSON reply carries status, details (passed on as the
	 * token) and user_id.
	 */
	public void SendReq() {
		EditText varEmail = (EditText) findViewById(R.id.Email);
		EditText varPassword = (EditText) findViewById(R.id.Password);

		String Username = varEmail.getText().toString();
		String Password = varPassword.getText().toString();

		String response = "";
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("username", Username));
			nameValuePairs.add(new BasicNameValuePair("password", Password));

			response = HttpsClient.sendData(nameValuePairs, getString(R.string.app_url) + "APICall/getToken");

			try {
				JSONObject jArray = new JSONObject(response);
				String status = (String) jArray.opt("status");
				final String details = (String) jArray.opt("details");
				String userID = (String) jArray.opt("user_id");

				// A missing status makes equals throw; the outer catch then shows the failure
				// toast.
				if (status.equals("Success")) {
					Intent intent = new Intent(LoginActivity.this, PurchaseItemsActivity.class);
					// Needs the ApplicationPurchaseID extra this activity was started with.
					intent.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));
					intent.putExtra("Token", details);

					pref.savePreferences("PDU", Username);
					pref.savePreferences("PDP", encrypt(Password));
					pref.savePreferences("PDUT", details);
					pref.savePreferences("UID", userID);

					startActivity(intent);
					finish();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final EditText varName = (EditText) findViewById(R.id.Email);
							varName.requestFocus();
							varName.setError("Wrong Usernme / Password.");
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showRequestFailed(this);
			}
		} catch (Exception ex) {
			showRequestFailed(this);
		}
	}

	// Tells the user that the server could not be reached or gave no usable answer.
	public static void showRequestFailed(final Activity activity) {
		// Posts to the UI thread because SendReq calls this from a background thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Base64 round trip in the platform default charset: decrypt(encrypt(s)) returns s, and
	 * decoding accepts the line breaks that the DEFAULT flag adds.
	 */
	public String encrypt(String plainText) {
		return Base64.encodeToString(plainText.getBytes(), Base64.DEFAULT);
	}

	public String decrypt(String encodedText) {
		return new String(Base64.decode(encodedText, Base64.DEFAULT));
	}

	/**
	 * The dialog is indeterminate and cannot be cancelled, so the screen stays blocked until
	 * SendReq returns.
	 */
	private class AsyncCallWS extends AsyncTask<String, Void, Void> {
		ProgressDialog csprogress = new ProgressDialog(LoginActivity.this);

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

			csprogress.setIndeterminate(true);
			csprogress.setCancelable(false);
			csprogress.setMessage("Loading...");
			csprogress.show();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
}
