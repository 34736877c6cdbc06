/*
 * Shows a pending over-the-counter payment token for one purchase and checks its status with the
 * server. The "ApplicationPurchaseID" extra prefixes every preferences key read or written here,
 * and the "Token" extra is sent when a paid transaction is recorded. On start, stored token data
 * whose saved expiry has passed is cleared, the token, expiry and price views are filled from
 * preferences, and a silent status check runs. The paid button runs the same check with
 * hiddencheck false, so its outcome is acted on and shown. A PAID result stores purchase flags,
 * records the transaction and closes the screen.
 */
package com.zenlator.easypayas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class EasyPaisaOTCActivity extends Activity {
	PreferencesHandler pref;
	String Idtenfier,Token;
	/**
	 * True while a status check runs silently. PaidTokens clears it so that PENDING, CANCELLED,
	 * REVERSED and EXPIRED results change storage or leave the screen and a toast is shown. Each
	 * check task sets it back to true when it finishes.
	 */
	boolean  hiddencheck = true;

	/**
	 * Shared by getTime, which replaces it with whichever pattern it last tried, so later calls
	 * start from that pattern.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	// Tries several timestamp layouts in turn until one parses.
	private Date getTime(String time) throws Exception {
		// The patterns differ in a literal Z versus a numeric offset and in T versus a space
		// between date and time. If the last pattern also fails, its ParseException reaches the
		// caller.
		Date receivedDate;
		try{
			receivedDate = format.parse(time);

		} catch (Exception e){

			format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

			try{
				receivedDate = format.parse(time);

			} catch (Exception e1){

				format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

				try{
					receivedDate = format.parse(time);

				} catch (Exception e2){

					format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

					try{
						receivedDate = format.parse(time);

					} catch (Exception e3){

						format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'");
						receivedDate = format.parse(time);
					}
				}
			}
		}
		return receivedDate;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_easy_paisa_otc);
		pref = new PreferencesHandler(this);

		// Both extras are required, because a null getExtras() makes onCreate throw a
		// NullPointerException.
		Token = getIntent().getExtras().getString("Token");
		Idtenfier = getIntent().getExtras().getString("ApplicationPurchaseID");

		Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		String preftoken = pref.getPreferences(Idtenfier + "_PDTK");
		String prefedate = pref.getPreferences(Idtenfier + "_PDEDE");

		// Stored details are shown only when both the token and its readable expiry are non-empty.
		if (!preftoken.equals("") && !prefedate.equals(""))
		{
			// _PDED holds the raw expiry timestamp saved by SendReqPurchaseCheck. If it parses and
			// the current time is past it, cancelTokens clears the token and opens LoginActivity.
			// A parse failure is only logged, and the token stays in place.
			String ExpiryDateDefaultVar = pref.getPreferences(Idtenfier + "_PDED");
			try {

				Date defaultexpiryDate = getTime(ExpiryDateDefaultVar);
				Date currentDate = new Date();

				if (currentDate.after(defaultexpiryDate)) {
					cancelTokens();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			String ExpiryDate = pref.getPreferences(Idtenfier + "_PDEDE");

			// A value of at least four space-separated words, such as w1 w2 w3 w4, is shown as w1,
			// w2 w3 w4. Shorter values are shown as stored.
			String[] items = pref.getPreferences(Idtenfier + "_PDEDE").split(" ");
			if (items.length >= 4)
			{
				ExpiryDate = items[0] + ", " + items[1] + " " + items[2] + " " + items[3];
			}

			TextView txtTokenNumber = (TextView) findViewById(R.id.tokenNumber);
			TextView expiryDateDetails = (TextView) findViewById(R.id.expiryDateDetails);
			TextView orderIdDetails = (TextView) findViewById(R.id.orderIdDetails);
			String ExpiryString = getString(R.string.ExpiryDate);

			txtTokenNumber.setText(pref.getPreferences(Idtenfier + "_PDTK"));
			expiryDateDetails.setText(ExpiryString + " " + ExpiryDate + ".");
			orderIdDetails.setText("Rs." + pref.getPreferences(Idtenfier + "_product_price") + "/-");
		}

		Button btnPaidToken = (Button) findViewById(R.id.btnPaidToken);
		btnPaidToken.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PaidTokens();
			}
		});

		Button btnCancelToken = (Button) findViewById(R.id.btnCancelToken);
		btnCancelToken.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelTokens();
			}
		});

		// The automatic check runs with hiddencheck true, so only a PAID result has an effect.
		AsyncCallPurchaseCheck task = new AsyncCallPurchaseCheck();
		task.execute();
	}
	/**
	 * Blanks all seven stored token fields for this purchase, reopens LoginActivity with the same
	 * purchase ID and closes this screen. It is also reached from the background status check.
	 */
	public void cancelTokens()
	{
		pref.savePreferences(Idtenfier + "_PDTK", "");
		pref.savePreferences(Idtenfier + "_PDOI", "");
		pref.savePreferences(Idtenfier + "_PDRC", "");
		pref.savePreferences(Idtenfier + "_PDSI", "");
		pref.savePreferences(Idtenfier + "_PDTD", "");
		pref.savePreferences(Idtenfier + "_PDED", "");
		pref.savePreferences(Idtenfier + "_PDEDE", "");

		Intent intent = new Intent(EasyPaisaOTCActivity.this, LoginActivity.class);
		intent.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));

		startActivity(intent);
		finish();
	}

	public void PaidTokens()
	{
		hiddencheck = false;
		AsyncCallPurchaseCheck task = new AsyncCallPurchaseCheck();
		task.execute();

	}

	/**
	 * Runs on the AsyncCallPurchaseCheck background thread, so view updates and new tasks are
	 * posted through runOnUiThread.
	 */
	public void SendReqPurchaseCheck()
	{
		String OrderId = pref.getPreferences(Idtenfier + "_PDOI");

		String response = "";
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("OrderID", OrderId));

			// Posts the stored order ID; the reply's orderId then overwrites _PDOI.
			response = HttpsClient.sendData(nameValuePairs, getString(R.string.app_url) + "APICall/EasyPaisaCheckTransection");

			{
				JSONObject jArray = new JSONObject(response);
				String responseCode = (String) jArray.opt("responseCode");
				String transactionStatus = (String) jArray.opt("transactionStatus");
				String transactionAmount = (String) jArray.opt("transactionAmount");
				String transactionExpiryDate = (String) jArray.opt("paymentTokenExiryDateTime");
				String orderId = (String) jArray.opt("orderId");

				pref.savePreferences(Idtenfier + "_PDOI", orderId);

				// Only response code 0000 is handled. If responseCode or transactionStatus is
				// absent, opt gives null, equals throws, and the last catch ends the method with
				// nothing shown.
				if (responseCode.equals("0000"))
				{

					final String Message = " transactionStatus : " + transactionStatus + " Amoount:" + transactionAmount;

					if (transactionStatus.equals("PAID")) {
						// The paid flag is stored twice: under an MD5 key derived from the device
						// ID and this purchase, and under the fixed key EP_PB.
						pref.savePreferences(getPurchaseIdentifier(Idtenfier + "_PB"), "1");

						pref.savePreferences("EP_PB" , "1");

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AsyncPurchaseTransection taskProductDetails = new AsyncPurchaseTransection();
								taskProductDetails.execute();
							}
						});

					} else if (transactionStatus.equals("PENDING")) {

						if (!hiddencheck)
						{
							// Keeps the date before the T, parses it as yyyy-MM-dd and reformats
							// it as weekday, day, short month and year. The raw timestamp goes to
							// _PDED for the expiry test in onCreate, and the formatted text goes
							// to _PDEDE for display.
							String[] separated = transactionExpiryDate.split("T");

							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

							Date date = sdf.parse(separated[0]);

							SimpleDateFormat formatter = new SimpleDateFormat("EEEE,dd MMM yyyy");

							String NewDate = formatter.format(date);

							pref.savePreferences(Idtenfier + "_PDED", transactionExpiryDate);
							pref.savePreferences(Idtenfier + "_PDEDE", NewDate);

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									TextView expiryDateDetails = (TextView) findViewById(R.id.expiryDateDetails);
									String ExpiryString = getString(R.string.ExpiryDate);

									expiryDateDetails.setText(ExpiryString + " " + pref.getPreferences(Idtenfier + "_PDEDE") + ".");
								}
							});
						}

					} else if (transactionStatus.equals("CANCELLED")) {

						if (!hiddencheck) {
							cancelTokens();
						}

					} else if (transactionStatus.equals("REVERSED")) {
						if (!hiddencheck) {
							cancelTokens();
						}
					} else if (transactionStatus.equals("EXPIRED")) {
						if (!hiddencheck) {
							cancelTokens();
						}
					}

					// The toast shows status and amount for every 0000 reply to a user-started
					// check, PAID included.
					if (!hiddencheck) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast toast = Toast.makeText(getApplicationContext(), Message, Toast.LENGTH_LONG);
								toast.show();
							}
						});
					}

				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception ex) {

		}
	}

	/**
	 * Sends the session token, order ID, token number, product ID and price to saveTransection.
	 * The reply is not read and any exception is dropped.
	 */
	public void SendReqProductTransection()
	{
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("token", Token));
			nameValuePairs.add(new BasicNameValuePair("OID", pref.getPreferences(Idtenfier + "_PDOI")));
			nameValuePairs.add(new BasicNameValuePair("PurchaseToken", pref.getPreferences(Idtenfier + "_PDTK")));
			nameValuePairs.add(new BasicNameValuePair("PurchaseID", pref.getPreferences(Idtenfier + "_product_id")));
			nameValuePairs.add(new BasicNameValuePair("TransectionAmount", pref.getPreferences(Idtenfier + "_product_price")));

			HttpsClient.sendData(nameValuePairs, getString(R.string.app_url) + "APICall/saveTransection");
		} catch (Exception ex) {
		}
	}

	/**
	 * Example: device ID abc and key X_PB hash the string abc-X_PB into a 32-character lowercase
	 * hex key, so the flag matches only on the same device.
	 */
	public String getPurchaseIdentifier(String purchaseKey )
	{
		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		String finalText =  androidId + "-" + purchaseKey;
		return md5(finalText);
	}

	/**
	 * Hashes the string's bytes in the platform default charset, and returns an empty string if
	 * MD5 is unavailable.
	 */
	public String md5(String input) {
		String md5;
		try {
			// Create MD5 Hash
			MessageDigest digest;
			digest = MessageDigest.getInstance("MD5");

			digest.update(input.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Masking maps a byte to 0–255, so -1 becomes 255 and prints ff. Single digits are
				// zero-padded, so 10 prints 0a. Each of the 16 digest bytes adds two characters.
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			md5 = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			md5 = "";
		}

		return md5;
	}

	/**
	 * Shows a progress dialog around SendReqPurchaseCheck and resets hiddencheck afterwards, so
	 * the next check is silent unless PaidTokens clears it again.
	 */
	private class AsyncCallPurchaseCheck extends AsyncTask<String, Void, Void> {
		ProgressDialog csprogress = new ProgressDialog(EasyPaisaOTCActivity.this);

		@Override
		protected Void doInBackground(String... params) {
			SendReqPurchaseCheck();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			csprogress.dismiss();
			hiddencheck = true;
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

	/**
	 * Shows a progress dialog while SendReqProductTransection runs, then finishes the activity
	 * whatever the server returned.
	 */
	private class AsyncPurchaseTransection extends AsyncTask<String, Void, Void> {
		ProgressDialog csprogress = new ProgressDialog(EasyPaisaOTCActivity.this);

		@Override
		protected Void doInBackground(String... params) {
			SendReqProductTransection();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			csprogress.dismiss();
			finish();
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
