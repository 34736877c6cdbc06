/*
 * Fetches a zipped XML message for this package, caches it in a private file and shows it in a
 * WebView dialog. The constructor picks the debug or production URL. Only when a network is
 * connected does it start the update check, the analytics page hit and a DownloadTask. In the
 * background, the task downloads only after msgOffSetTime and only when the server's Last-Modified
 * is newer. It unzips into the cache file, parses whatever file is cached into messageDetail, and
 * URL-decodes the texts. The PreferenceHolder shown flag links the steps: a new download clears it
 * and displaying sets it.
 */
package com.zenlator.messagelibrary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PDMSMessage {

    private Context                 appContext;
    private PreferenceHolder        preferenceHolder;
    /**
     * Private app file holding the unzipped XML. It persists between runs, so a cached message is
     * parsed again even when no new download happens.
     */
    private final String            filename = "PDMSMessageXML.xml";
    /**
     * Filled on the background thread by parseXML and decodeMessageText, then read on the main
     * thread by onPostExecute and the dialog.
     */
    public MessageDetail            messageDetail;
    /**
     * Minimum gap before the next download and, for non-urgent messages, before showing. A
     * download at T allows the next request at T + 43200000.
     */
    private long                    msgOffSetTime = 43200000; // = 12 HOURS;
    private String                  url;
    private String                  lang;
    private boolean                 isDebug;
    private boolean                 isPaid;
    private UpdateCheck             updateCheck;

    private AnalyticsHit            analyticsHit;




    public PDMSMessage(Context context, boolean isDebug, boolean isPaid){
        this.appContext = context;
        this.isDebug = isDebug;
        this.isPaid = isPaid;

        this.analyticsHit = new AnalyticsHit(this.appContext, this.isDebug, this.isPaid);
        this.updateCheck = new UpdateCheck(this.appContext, this.isDebug);

        this.preferenceHolder = new PreferenceHolder(this.appContext);
        this.lang = Locale.getDefault().getLanguage();// fetch app lang
        this.messageDetail = new MessageDetail();


        String packageName = this.appContext.getPackageName();

        // In debug the shown flag is cleared on every construction, so the cached message can be
        // shown again on each run.
        if(this.isDebug){
            this.preferenceHolder.setIsMessageShown(false);
            this.url = "http://content.example/urdunews/XMLgenerator/public/xml/debug/" + packageName + ".zip";
        }else {
            this.url = "http://content.example/a/xml/production/" + packageName + ".zip";

        }

        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // With no connected network nothing is fetched or parsed, so no message dialog appears on
        // this run even if a file is cached.
        if (networkInfo != null && networkInfo.isConnected()) {
            this.updateCheck.StartCheckingUpdate();
            this.analyticsHit.hitPage();
            new DownloadTask().execute(this.url);
        }
    }

    private class DownloadTask extends AsyncTask<String, Void, String> {



        @Override
        protected String doInBackground(String... urls) {
            // Steps run off the main thread in order: download, unzip, parse, decode. Parsing
            // reads the cached file whether or not a download took place.
            InputStream inputStream = checkAndDownload(urls[0]);
            if(inputStream != null){
                try {
                    unZip(inputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed unzip removes the partial file and zeroes the stored Last-Modified,
                    // so the next permitted check downloads the archive again.
                    appContext.deleteFile(filename);
                    preferenceHolder.setLastModifiedMessage(0);
                }
            }
            try {
                parseXML();
            }catch (Exception e){
                e.printStackTrace();
                // A missing or unreadable cache file resets messageDetail to a new instance
                // instead of failing the task.
                messageDetail = new MessageDetail();
            }
            decodeMessageText();
            return "Completed.";
        }

        /**
         * A successful download has just set the last download time to now. A new non-urgent
         * message therefore waits for a run at least msgOffSetTime later, while an urgent one
         * shows at once. Example: downloaded at T, it is shown on the first run at or after T +
         * 43200000.
         */
        protected void onPostExecute(String result) {
            Log.i("PDMSMessage Async Task ", result);
            long tsLong = System.currentTimeMillis();
            long lastTS = preferenceHolder.getLastDownloadMessage(); //milliseconds

            if(messageDetail.isUrgent() && preferenceHolder.getIsMessageShown() == false) {

                // The flag is set before building the dialog, so a message is offered once per
                // download unless the dialog code clears it again.
                preferenceHolder.setIsMessageShown(true);
                webViewDialog();

            }else if(preferenceHolder.getIsMessageShown() == false){

                if(tsLong >= (lastTS + msgOffSetTime)){
                    preferenceHolder.setIsMessageShown(true);
                    webViewDialog();
                }
            }

        }
    }

    InputStream checkAndDownload(String url) {

        long tsLong = System.currentTimeMillis();
        long lastTS = preferenceHolder.getLastDownloadMessage(); //milliseconds
        // On a fresh install the stored time is 0, so the check passes. Inside the window, null is
        // returned without any network traffic.
        if(tsLong >= (lastTS + msgOffSetTime)){
            InputStream stream = null;
            try {
                URL urlObj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
                // The first connection is used only to read the Last-Modified header; the body is
                // fetched on a second connection when it is newer.
                long lastModified = con.getLastModified();
                con.disconnect();

                // A server reporting no Last-Modified (0) drops the cached message. Because 0 is
                // never greater than the stored value, which is 0 or a positive time, nothing is
                // downloaded either.
                if (lastModified <= 0) {
                    File file = new File(this.appContext.getFilesDir(), filename);
                    file.delete();
                }


                long checkLastModified = this.preferenceHolder.getLastModifiedMessage();
                if (lastModified > checkLastModified) {
                    HttpURLConnection newCon = (HttpURLConnection) urlObj.openConnection();

                    newCon.setReadTimeout(10000);
                    newCon.setConnectTimeout(15000);
                    newCon.setRequestMethod("GET");
                    newCon.setDoInput(true);
                    newCon.connect();
                    stream = newCon.getInputStream();
                    // Times and flag are recorded as soon as the stream opens, before unzipping; a
                    // later unzip failure resets only the Last-Modified.
                    this.preferenceHolder.setLastDownloadMessage(tsLong);
                    this.preferenceHolder.setLastModifiedMessage(lastModified);
                    this.preferenceHolder.setIsMessageShown(false);
                    return stream;
                }

            }catch (IOException e){
                // Reached only before a stream was returned, so network errors yield null and the
                // task just parses the existing cache.
                return stream;
            }
        }
        return null;
    }

    /**
     * Writes the bytes of every entry one after another into the single cache file, so an archive
     * with several entries produces their concatenation.
     */
    void unZip(InputStream inputStream)throws IOException{
        FileOutputStream outputStream = this.appContext.openFileOutput(this.filename, Context.MODE_PRIVATE);
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
        try {
            while (zipInputStream.getNextEntry() != null) {
                // Each entry is buffered fully in memory before it is written.
                ByteArrayOutputStream baos= new ByteArrayOutputStream();
                byte[] buffer= new byte[1024];
                int count;
                while ((count= zipInputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, count);
                }
                byte[] bytes = baos.toByteArray();
                outputStream.write(bytes);
            }
        } finally {
            zipInputStream.close();
            outputStream.close();
        }
    }

    /**
     * Chooses the Arabic text when the device language is "ar" and an Arabic text exists. It loads
     * the text into a WebView with JavaScript off and builds the dialog only after the page
     * finishes loading, so the embedded view already has content.
     */
    protected void webViewDialog(){
        String text ;
        WebView webView = new WebView(this.appContext);

        switch(this.lang){
            case "ar":
                text = this.messageDetail.getText_ar() != null
                        ? this.messageDetail.getText_ar() : this.messageDetail.getText();
                break;
            default:
                text = this.messageDetail.getText();
                break;
        }

        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadDataWithBaseURL(null, text, "", "UTF-8", null);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                //returning false means the current WebView handles the url. returning true means the host application handles the url.
                //Open my own page. instead of opening a browser
                view.loadUrl(url);
                return true;
            }

            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                // Dialog creation is posted to the next turn of the looper rather than done inside
                // the page callback.
                Handler h = new Handler();
                h.post(new Runnable() {
                    @Override
                    public void run() {

                        AlertDialog.Builder   alert = new AlertDialog.Builder(appContext);
                        alert.setCancelable(false);
                        // The Arabic title and button label fall back to the English ones when
                        // absent.
                        alert.setTitle(lang == "ar"
                                ? (messageDetail.getTitle_ar() != null
                                    ? messageDetail.getTitle_ar() : messageDetail.getTitle())
                                : messageDetail.getTitle());
                        alert.setView(view);
                        alert.setPositiveButton(lang == "ar"
                                ? (messageDetail.getButton_ar() != null
                                    ? messageDetail.getButton_ar() : messageDetail.getButton())
                                : messageDetail.getButton(),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Records an analytics event, then opens the message url
                                        // with a view intent. The new-task flag lets this start
                                        // from a non-activity context.
                                        analyticsHit.hitEvent("Message", "Download", messageDetail.getTitle());
                                        Uri uri = Uri.parse(messageDetail.getUrl());
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        appContext.startActivity(intent);
                                    }
                                }
                        );
                        alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                analyticsHit.hitEvent("Message", "Cancel", messageDetail.getTitle());
                                dialog.dismiss();
                            }
                        });

                        // Nothing is shown without the English text, even for Arabic locales.
                        if(messageDetail.getText() != null){
                            PackageManager pm = appContext.getPackageManager();
                            if ((pm.checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, appContext.getPackageName())
                                    == PackageManager.PERMISSION_GRANTED)) {
                                Dialog d = alert.create();
                                d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                                d.show();
                            }
                            else {
                                if (appContext instanceof Activity) {
                                    Activity activity = (Activity) appContext;
                                    // If the activity is finishing, the flag is cleared so the
                                    // message is offered again on a later run instead of being
                                    // lost.
                                    if(activity.isFinishing())
                                    {
                                        preferenceHolder.setIsMessageShown(false);
                                        return;
                                    }
                                }
                                alert.show();
                            }
                        }

                    }
                });
            }
        });
    }

    /**
     * Pulls through the cached file. For each known start tag, it reads the next event's text into
     * the matching field. Unknown tags are ignored, and a repeated tag overwrites the earlier
     * value.
     */
    void parseXML()throws IOException, XmlPullParserException{

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        FileInputStream input = this.appContext.openFileInput(this.filename);
        xpp.setInput(input,"UTF-8");

        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Checks whether the current TAG is a start marker
            if (eventType == XmlPullParser.START_TAG) {
                String attribute = xpp.getName();
                switch (attribute){
                    case "title":
                        xpp.next();
                        this.messageDetail.setTitle(xpp.getText().toString());
                        break;
                    case "title_ar":
                        xpp.next();
                        this.messageDetail.setTitle_ar(xpp.getText().toString());
                        break;
                    case "text":
                        xpp.next();
                        this.messageDetail.setText(xpp.getText().toString());
                        break;
                    case "text_ar":
                        xpp.next();
                        this.messageDetail.setText_ar(xpp.getText().toString());
                        break;
                    case "button":
                        xpp.next();
                        this.messageDetail.setButton(xpp.getText().toString());
                        break;
                    case "button_ar":
                        xpp.next();
                        this.messageDetail.setButton_ar(xpp.getText().toString());
                        break;
                    case "url":
                        xpp.next();
                        this.messageDetail.setUrl(xpp.getText().toString());
                        break;
                    case "ts":
                        xpp.next();
                        this.messageDetail.setTs(xpp.getText().toString());
                        break;
                    case "isUrgent":
                        xpp.next();
                        // Only the exact text "1" marks the message urgent.
                        this.messageDetail.setIsUrgent(xpp.getText().toString().equals("1"));
                        break;
                }
            }
            eventType = xpp.next();
        }
        input.close();
    }

    /**
     * Decodes both texts in place; for example "%3Cb%3E" becomes "<b>" and "+" becomes a space. A
     * null text is left untouched.
     */
    void decodeMessageText(){
        if (this.messageDetail.getText() != null) {
            try {
                this.messageDetail.setText(URLDecoder.decode(this.messageDetail.getText(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (this.messageDetail.getText_ar() != null) {
            try {
                this.messageDetail.setText_ar(URLDecoder.decode(this.messageDetail.getText_ar(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

}
