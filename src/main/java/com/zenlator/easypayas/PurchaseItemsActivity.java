/*
 * Runs the purchase screen for one item, named by the ApplicationPurchaseID extra. Users with no
 * stored login token go to LoginActivity, and users with a cached payment token and order id go
 * straight to EasyPaisaOTCActivity. Otherwise the screen asks the server whether this device
 * already bought the item and finishes if so; if not, it fetches the product details, caches them
 * in preferences under keys prefixed by the identifier, and shows the name and price. The Buy
 * button then starts either an outlet payment, whose response is cached and leads to
 * EasyPaisaOTCActivity, or a mobile-account payment, whose result is only toasted.
 */
package com.zenlator.easypayas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own OnConnectionFailedListener for the auto-managed sign-in client, and the empty
 * callback below ignores connection failures.
 */
public class PurchaseItemsActivity extends FragmentActivity implements GoogleApiClient.OnConnectionFailedListener {

    ImageView img;
    /**
     * Item identifier taken from the ApplicationPurchaseID extra; every per-item preference key is
     * this value followed by a suffix such as _product_price or _PDOI.
     */
    String Idtenfier;
    Bitmap bitmap;
    ProgressDialog pDialog;
    /**
     * Request token sent with every API call; it starts as the Token extra and is replaced by the
     * stored login token when one exists.
     */
    String Token;
    PreferencesHandler pref;
    TextView textView , textView_AppPrice;
    /**
     * Device ANDROID_ID, sent as deviceId in the purchase check.
     */
    String AndroidId;
    /**
     * Set from the dialog in MobileAccount just before AsyncCallMobileAcc starts, then read by
     * SendReqMobileAccount on the background thread.
     */
    String MobileAccountNumber;
    GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_purchase_items);
        textView =(TextView)findViewById(R.id.AppName);
        textView_AppPrice =(TextView)findViewById(R.id.AppPrice);
        // Assumes the launching intent carries extras; a missing bundle makes getExtras() null and
        // this line throws.
        Token = getIntent().getExtras().getString("Token");
        Idtenfier = getIntent().getExtras().getString("ApplicationPurchaseID");


        AndroidId = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        pref = new PreferencesHandler(this);
        String Logintoken = pref.getPreferences("PDUT");

        // An empty stored login token means no signed-in user, so the purchase id is handed to
        // LoginActivity and this screen closes.
        if(Logintoken.equals("")){
            Intent intent = new Intent(PurchaseItemsActivity.this, LoginActivity.class);
            intent.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));
            startActivity(intent);
            finish();
        }else
        {
            Token= Logintoken;
        }
        // When both a payment token and an order id are already cached for this item, an outlet
        // payment is in progress, so the screen jumps to the outlet payment page with the current
        // token.
        if(!pref.getPreferences(Idtenfier + "_PDTK").equals("") && !pref.getPreferences(Idtenfier + "_PDOI").equals(""))
        {
            Intent intent = new Intent(PurchaseItemsActivity.this, EasyPaisaOTCActivity.class);
            intent.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));
            intent.putExtra("Token", Token);
            startActivity(intent);
            finish();
        }
        Button buyButton = (Button)findViewById(R.id.Buy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Spinner dropdown = (Spinner)findViewById(R.id.spinner);
                // Compares the spinner's visible label text, so the string must match the spinner
                // entry exactly; any other selection goes to the mobile-account flow.
                if(dropdown.getSelectedItem().toString().equals("Easy Paisa Outlet"))
                {
                    OTC();
                }else{
                    MobileAccount();
                }
            }
        });

        Button changeAccountButton = (Button)findViewById(R.id.ChangeAccount);
        changeAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelUser();
            }
        });


        // Starts the purchase check first; product details are requested only from its
        // onPostExecute, so the two calls run one after the other and never overlap.
        AsyncPurchaseCheck task = new AsyncPurchaseCheck();
        task.execute();



        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle,
        // which lets cancelUser call signOut without connecting by hand.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this,this /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * Clears the three stored login values, signs out of Google, and restarts account selection in
     * AddAccountActivity with the same purchase id.
     */
    public void cancelUser()
    {
        pref.savePreferences("PDU","");
        pref.savePreferences("PDP","");
        pref.savePreferences("PDUT","");
        Auth.GoogleSignInApi.signOut(mGoogleApiClient);
        Intent intent = new Intent(PurchaseItemsActivity.this, AddAccountActivity.class);
        intent.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));
        startActivity(intent);
        finish();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    public void OTC()
    {
        AsyncCallOTC task = new AsyncCallOTC();
        task.execute();

    }
    /**
     * Passes on the current Token, which may be the stored login token rather than the original
     * extra, so the next screen uses the same credentials.
     */
    public void redirect()
    {
        Intent intent = new Intent(PurchaseItemsActivity.this, EasyPaisaOTCActivity.class);
        intent.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));
        intent.putExtra("Token",Token);
        startActivity(intent);
        finish();
    }
    /**
     * Shows a numeric input dialog; Cancel and out-of-range input both close it without sending a
     * request.
     */
    public void MobileAccount()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Easy Paisa");
        alert.setMessage("Telenor Mobile Account Number");

        final EditText  input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable value = input.getText();


                // Accepts 11 to 14 characters. For example, an 11-digit entry passes because 11 >
                // 10 and 11 < 15, while a 10-digit entry is dropped with no message.
                if(value.toString().length() > 10 && value.toString().length()<15) {
                    MobileAccountNumber = value.toString();
                    AsyncCallMobileAcc task = new AsyncCallMobileAcc();
                    task.execute();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });

        alert.show();
    }
    /**
     * Runs SendReqOTC off the UI thread. The dialog is built when the task object is created,
     * shown in onPreExecute and dismissed in onPostExecute, whether or not the request succeeded.
     */
    private class AsyncCallOTC extends AsyncTask<String, Void, Void>
    {
        ProgressDialog csprogress = new ProgressDialog(PurchaseItemsActivity.this);
        @Override
        protected Void doInBackground(String... params)
        {
            SendReqOTC();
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

            csprogress.setIndeterminate(true);
            csprogress.setCancelable(false);
            csprogress.setMessage("Loading...");
            csprogress.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
    /**
     * Same pattern as AsyncCallOTC, but for the mobile-account request; it relies on
     * MobileAccountNumber having been set first.
     */
    private class AsyncCallMobileAcc extends AsyncTask<String, Void, Void>
    {
        ProgressDialog csprogress = new ProgressDialog(PurchaseItemsActivity.this);
        @Override
        protected Void doInBackground(String... params)
        {
            SendReqMobileAccount();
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

            csprogress.setIndeterminate(true);
            csprogress.setCancelable(false);
            csprogress.setMessage("Loading...");
            csprogress.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
    /**
     * Started only by AsyncPurchaseCheck, once the item is known to be not yet purchased.
     */
    private class AsyncCallProductDetails extends AsyncTask<String, Void, Void>
    {
        ProgressDialog csprogress2 = new ProgressDialog(PurchaseItemsActivity.this);
        @Override
        protected Void doInBackground(String... params)
        {
            SendReqProductDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            csprogress2.dismiss();

        }

        @Override
        protected void onPreExecute()
        {

            csprogress2.setIndeterminate(true);
            csprogress2.setCancelable(false);
            csprogress2.setMessage("Loading...");
            csprogress2.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
    private class AsyncPurchaseCheck extends AsyncTask<String, Void, Void>
    {
        ProgressDialog csprogress = new ProgressDialog(PurchaseItemsActivity.this);
        /**
         * Carries the purchase check result from the background thread to onPostExecute; it stays
         * false if the request fails.
         */
        Boolean isPurchased = false;
        @Override
        protected Void doInBackground(String... params)
        {
            isPurchased = SendReqPurchaseCheck();
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            csprogress.dismiss();
            // If the item is not yet purchased, load the product details; if it is already
            // purchased, close the screen.
            if(!isPurchased){
                AsyncCallProductDetails taskProductDetails = new AsyncCallProductDetails();
                taskProductDetails.execute();
            }
            else{
                finish();
            }

        }

        @Override
        protected void onPreExecute()
        {

            csprogress.setIndeterminate(true);
            csprogress.setCancelable(false);
            csprogress.setMessage("Loading...");
            csprogress.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
    public void SendReqOTC()
    {
        try{
            String orderIds;
            // Reuses the order id the server returned earlier for this item, so a repeated outlet
            // payment keeps the same order. Otherwise it builds identifier-UID; for example,
            // identifier app1 and UID 42 give app1-42.
            if(!pref.getPreferences(Idtenfier +"_PDOI").equals(""))
            {
                orderIds = pref.getPreferences(Idtenfier +"_PDOI");
            }else {
                orderIds = Idtenfier+"-"+pref.getPreferences("UID");
            }
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
            nameValuePairs.add(new BasicNameValuePair("token", Token));
            nameValuePairs.add(new BasicNameValuePair("PaymentType", "OTC"));
            nameValuePairs.add(new BasicNameValuePair("orderId", orderIds));
            // Outlet payments send an empty account number. Product id and price come from the
            // preferences filled by SendReqProductDetails, so they hold whatever that call last
            // cached.
            nameValuePairs.add(new BasicNameValuePair("mobileAccountNo", ""));
            nameValuePairs.add(new BasicNameValuePair("PurchaseID", pref.getPreferences(Idtenfier + "_product_id")));
            nameValuePairs.add(new BasicNameValuePair("PaymentAmount", pref.getPreferences(Idtenfier + "_product_price")));

            // Blocking network call, which is why this method runs only inside
            // AsyncCallOTC.doInBackground.
            String result = HttpsClient.sendData(nameValuePairs, getString(R.string.app_url) +"APICall/EasyPaisaService");
            try
            {
                JSONObject jArray = new JSONObject(result);

                // opt yields null for a missing key, and that null is what gets saved for the
                // field below; the casts assume that each field that is present is a JSON string.
                String responseCode = (String)jArray.opt("responseCode");
                String orderId = (String)jArray.opt("orderId");
                String PaymentToken = (String)jArray.opt("paymentToken");
                String StoreId = (String)jArray.opt("storeId");
                String transactionDateTime = (String)jArray.opt("transactionDateTime");
                String paymentTokenExiryDateTime = (String)jArray.opt("paymentTokenExiryDateTime");
                String paymentTokenExiryDateTimeEditted = (String)jArray.opt("paymentTokenExiryDateTimeEditted");

                // Saving _PDTK and _PDOI here is what makes onCreate skip straight to the outlet
                // payment page on the next visit for this item.
                pref.savePreferences(Idtenfier + "_PDTK",PaymentToken);
                pref.savePreferences(Idtenfier + "_PDOI",orderId);
                pref.savePreferences(Idtenfier + "_PDRC",responseCode);
                pref.savePreferences(Idtenfier + "_PDSI",StoreId);
                pref.savePreferences(Idtenfier + "_PDTD",transactionDateTime);
                pref.savePreferences(Idtenfier + "_PDED",paymentTokenExiryDateTime);
                pref.savePreferences(Idtenfier + "_PDEDE",paymentTokenExiryDateTimeEditted);

                final String summary ="responseCode: "+responseCode+" Order ID : "+orderId;
                // redirect starts an activity and finishes this one, so it is posted to the UI
                // thread instead of being run from the background thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        redirect();
                    }
                });
            }catch (JSONException e)
            {
                e.printStackTrace();
            }
        } catch(Exception ex){
        }
    }
    public void SendReqMobileAccount()
    {
        try{
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
            nameValuePairs.add(new BasicNameValuePair("token", Token));
            nameValuePairs.add(new BasicNameValuePair("PaymentType", "MA"));
            // Always builds a fresh identifier-UID order id, unlike SendReqOTC; nothing from the
            // response is cached, and the response code and order id are only shown in a toast.
            nameValuePairs.add(new BasicNameValuePair("orderId", Idtenfier+"-"+pref.getPreferences("UID")));
            nameValuePairs.add(new BasicNameValuePair("mobileAccountNo", MobileAccountNumber));
            nameValuePairs.add(new BasicNameValuePair("PurchaseID", pref.getPreferences(Idtenfier + "_product_id")));
            nameValuePairs.add(new BasicNameValuePair("PaymentAmount", pref.getPreferences(Idtenfier + "_product_price")));

            String result = HttpsClient.sendData(nameValuePairs, getString(R.string.app_url) +"APICall/EasyPaisaService");
            try
            {
                JSONObject jArray = new JSONObject(result);
                String responseCode = (String)jArray.opt("responseCode");
                String orderId = (String)jArray.opt("orderId");

                final String summary ="responseCode: "+responseCode+" Order ID : "+orderId;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        Toast.makeText(PurchaseItemsActivity.this, summary, Toast.LENGTH_LONG).show();
                    }
                });
            }catch (JSONException e)
            {
                e.printStackTrace();
            }
        } catch(Exception ex){
        }
    }
    public void SendReqProductDetails()
    {
        try{

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("token", Token));
            nameValuePairs.add(new BasicNameValuePair("pidf", Idtenfier));

            // Looks up the product by identifier; the response's id field, not the identifier, is
            // cached as _product_id and later sent as PurchaseID with payments.
            String result = HttpsClient.sendData(nameValuePairs, getString(R.string.app_url)+"APICall/getProductDetailsWithIdentifier");

            try
            {
                JSONObject jArray = new JSONObject(result);

                String product_name = (String)jArray.opt("product_name");
                String product_id = (String)jArray.opt("id");
                String product_price = (String)jArray.opt("product_price");
                String product_image = (String)jArray.opt("product_image");
                String product_description = (String)jArray.opt("product_description");

                pref.savePreferences(Idtenfier + "_product_name",product_name);
                pref.savePreferences(Idtenfier + "_product_id",product_id);
                pref.savePreferences(Idtenfier + "_product_price",product_price);
                // Stored with app_url in front, so the cached value is a full URL when
                // product_image is a path relative to that base.
                pref.savePreferences(Idtenfier + "_product_image", getString(R.string.app_url)+product_image);
                pref.savePreferences(Idtenfier + "_product_description",product_description);

                // The views are filled from the just-saved preferences on the UI thread, because
                // background threads must not touch views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        textView.setText(pref.getPreferences(Idtenfier + "_product_name"));
                        // The price is shown as Rs.<price>/-; for example, a cached price of 150
                        // displays as Rs.150/-.
                        textView_AppPrice.setText("Rs."+ pref.getPreferences(Idtenfier + "_product_price")+"/-");
                        String IMG =pref.getPreferences(Idtenfier + "_product_image");
                        IMG = IMG.replace(" ","%20");
                    }
                });
            }catch (JSONException e)
            {
                e.printStackTrace();
            }
        } catch(Exception ex){
        }
    }

    /**
     * Returns true only when the details field equals Purchased. exactly; other values, parse
     * errors and any exception all give false.
     */
    public boolean  SendReqPurchaseCheck()
    {
        boolean returnValue=false;
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("token", Token));
            nameValuePairs.add(new BasicNameValuePair("identifier", Idtenfier));
            nameValuePairs.add(new BasicNameValuePair("deviceId", AndroidId));

            String result = HttpsClient.sendData(nameValuePairs, getString(R.string.app_url) + "APICall/CheckUserPurchases");
            try {
                JSONObject jArray = new JSONObject(result);
                String status  = (String)jArray.opt("details");
                // A missing details field makes status null; the resulting exception is caught by
                // the outer catch, and the method returns false.
                if(status.equals("Purchased."))
                {
                    String UniqueId = Settings.Secure.getString(this.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    String uniqueTag = Idtenfier+"-"+UniqueId;
                    // Records the purchase under a device-bound key, the MD5 of
                    // ANDROID_ID-identifier_PB, and also sets the shared EP_PB flag, both to "1".
                    pref.savePreferences(getPurchaseIdentifier(Idtenfier + "_PB"),"1");
                    pref.savePreferences( "EP_PB","1");
                    returnValue = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return returnValue;
        } catch (Exception ex) {
        }

        return returnValue;
    }

    public void redirectToMain()
    {
        finish();
    }

    /**
     * Hashes ANDROID_ID-suffix, so the key differs for each device and each suffix; for example,
     * device id abc with suffix app1_PB hashes the text abc-app1_PB.
     */
    public String getPurchaseIdentifier(String suffix) {
        String UniqueId = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String finalText = UniqueId + "-" + suffix;

        return md5(finalText);
    }

    /**
     * Returns the lowercase hex MD5 of the input's bytes in the platform default charset, or an
     * empty string if MD5 is unavailable.
     */
    public static String md5(String input) {
        String md5 = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());

            byte byteData[] = md.digest();

            // convert the bytes to a zero-padded hex string
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                // Masking with 0xff maps a signed byte to 0..255. For example, byte -1 becomes ff,
                // and byte 10 becomes a and is padded to 0a, so a 16-byte digest always gives 32
                // characters.
                String hex = Integer.toHexString(0xff & byteData[i]);
                while(hex.length() < 2)
                    hex = "0" + hex;
                sb.append(hex);
            }
            md5 = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

}
