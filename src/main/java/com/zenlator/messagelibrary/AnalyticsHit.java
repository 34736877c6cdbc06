/*
 * Builds Google Analytics tracking hits in the __utm.gif query format and sends them as plain GET
 * requests. The constructor gathers fixed values once: a hashed device-and-package id, OS release,
 * maker and model, screen size, version, language and title. It also picks the tracking id,
 * campaign and endpoint. Whether the hosts file lists ad or analytics domains is checked once,
 * kept in PreferenceHolder, and moves hits to an alternate endpoint. hitPage, hitInstallReferrer
 * and hitEvent each update persistent session counters in PreferenceHolder, compose a query string
 * and send it on an AsyncTaskHit worker.
 */
package com.zenlator.messagelibrary;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;

public class AnalyticsHit {
	/**
	 * Values set in the constructor and reused by every hit; ga_campaign, ga_medium and ga_title
	 * already hold URL-encoded text once construction ends, and the hit methods concatenate them
	 * without encoding them again.
	 */
	private String url, ga_uid, ga_randNum, ga_hostname, ga_lang, ga_resolution, ga_domain, ga_title, ga_hitPage, urlComposed, ga_source, ga_rand, ga_medium, ga_campaign, ga_keyword, android_id, vCode, vName, ga_utme;
	/**
	 * Unix times in seconds and counters, copied from PreferenceHolder at the start of each hit.
	 */
	private int ga_first_time, ga_previous_time, ga_session_time, ga_session_count, ga_page_count, current_time;

    private boolean isPaid, isDebug;

    private Context appContext;
    private PreferenceHolder preferenceHolder;

    /*
        Context is used for the android id, resolution, version and app title.

        Second argument is debug: it selects the testing tracking id and campaign.

        Third argument marks the paid version, which is appended to the title.
    */

    public AnalyticsHit(Context c, boolean debug, boolean paid) {

        appContext = c;
        isPaid = paid;
        isDebug = debug;

        preferenceHolder = new PreferenceHolder(appContext);

        String PACKAGENAME = appContext.getPackageName();

		// The seed is a constant, so the sequence, and with it ga_randNum, is the same for every
		// instance.
		Random rnd = new Random(1000000000);
		
		// ANDROID_ID is joined with the package name before hashing, so one device yields a
		// different 32-hex-digit id in each app that uses this class.
		android_id = Settings.Secure.getString(appContext.getContentResolver(),
                Settings.Secure.ANDROID_ID) + PACKAGENAME;

		android_id = md5(android_id);

		ga_source = Build.VERSION.RELEASE;
		
		// For one maker the name is rewritten with a capital first letter and a lower-case rest,
		// for example "abcd" becomes "Abcd/" plus the model; other makers keep the name as
		// reported.
		if (Build.MANUFACTURER.toLowerCase().equals("samsung")) 
			ga_medium = Build.MANUFACTURER.substring(0, 1).toUpperCase() + Build.MANUFACTURER.substring(1).toLowerCase() + "/" + Build.MODEL;
		else
			ga_medium = (Build.MANUFACTURER + "/" + Build.MODEL);
		
		ga_rand = "987654321";

        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point displaySize = new Point();

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
            // getSize is not available before API 13
            displaySize.x = display.getWidth();
            displaySize.y = display.getHeight();
        } else {
            display.getSize(displaySize);
        }
		
		try {
			// With versionName "1.2" and versionCode 5 this yields "v1.2" and "b5", so ga_hitPage
			// becomes the package name plus "/v1.2b5"; if the lookup fails, both stay null and are
			// joined as the text "null".
			vName = "v" + appContext.getPackageManager().getPackageInfo(PACKAGENAME, 0).versionName;
			vCode = "b" + Integer.toString(appContext.getPackageManager().getPackageInfo(PACKAGENAME, 0).versionCode);
	    } catch (PackageManager.NameNotFoundException e) {
	    }
		
		ga_domain = "xyzAndroidTestAppHit";

        if (isDebug)
        {
            ga_uid = "UA-00000000-1";
            ga_campaign = "debuglib";
        }
		else
        {
            ga_uid = "UA-00000000-2";
            ga_campaign = "ok";
        }

		ga_randNum = Integer.toString(rnd.nextInt(Integer.MAX_VALUE));
		// An English locale for the US gives "en_us": the country code is lower-cased.
		ga_lang = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry().toLowerCase();
		
		ga_hitPage = PACKAGENAME + "/" + vName + vCode;
		
		// A 1080 by 1920 display gives "1080x1920".
		ga_resolution = Integer.toString(displaySize.x) + 
				"x" + 
				Integer.toString(displaySize.y);

		ga_hostname = "site.example";

		ga_keyword = "";
		
		String title = appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()).toString();

		if (isPaid)
			title = title + " Paid";

        // The hosts-file scan runs only while the checked flag is unset; afterwards every new
        // instance reuses the stored result.
        if (!preferenceHolder.getAdBlockerChecked()) {
            preferenceHolder.setAdBlocker(isAdBlockerPresent());
            preferenceHolder.setAdBlockerChecked(true);
        }

        // A hosts entry overrides the campaign chosen for debug or release and sends hits to the
        // alternate endpoint; only when no entry is found does the su check run, and it can only
        // change the campaign to "Rooted".
        if (preferenceHolder.getAdBlocker()) {
            url = "http://site.example/urdunews/analytics.php?";
            ga_campaign = "Rooted + adBlocker";
        }
		else {
            url = "http://www.google-analytics.com/__utm.gif?";

            if (isRooted() || isSuFilePresent())
                ga_campaign = "Rooted";
        }

		try {
			// Encoding comes after every campaign choice, so whichever branch set the value, it is
			// encoded exactly once here.
			ga_campaign = URLEncoder.encode(ga_campaign, "UTF-8");
			ga_medium = URLEncoder.encode(ga_medium, "UTF-8");
			ga_title = URLEncoder.encode(title, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}
	
	public void hitPage() {

        // Times are whole seconds since the epoch, cast to int to match the stored values.
        current_time = (int) (System.currentTimeMillis() / 1000);

        // A stored 0 means the value was never set, so the first hit ever seeds the first,
        // previous and session times with now and the session count with 1.
        if (preferenceHolder.getFirstTime() == 0)
            preferenceHolder.setFirstTime(current_time);

        if (preferenceHolder.getPreviousTime() == 0)
            preferenceHolder.setPreviousTime(current_time);

        if (preferenceHolder.getSessionTime() == 0)
            preferenceHolder.setSessionTime(current_time);

        if (preferenceHolder.getSessionCount() == 0)
            preferenceHolder.setSessionCount(1);

        ga_first_time = preferenceHolder.getFirstTime();
        ga_previous_time = preferenceHolder.getPreviousTime();
        ga_session_time = preferenceHolder.getSessionTime();


        // A gap of more than 1800 seconds since the last hit starts a new session. Example: last
        // hit at 1000, now 3000, gap 2000; the page count resets, the session count goes from 1 to
        // 2, the old session start becomes the previous time and 3000 becomes the new session
        // start.
        if (current_time - ga_previous_time > 1800) {
            preferenceHolder.setPageCount(0);
            preferenceHolder.setSessionCount(preferenceHolder.getSessionCount() + 1);
            ga_previous_time = ga_session_time;
            preferenceHolder.setPreviousTime(ga_previous_time);
            ga_session_time = current_time;
            preferenceHolder.setSessionTime(ga_session_time);
        }

        // The incremented page count is saved and read back, so the first hit of a new session
        // reports 1.
        ga_page_count = preferenceHolder.getPageCount();
        ga_page_count = ga_page_count + 1;
        preferenceHolder.setPageCount(ga_page_count);
        ga_page_count = preferenceHolder.getPageCount();
        ga_session_count = preferenceHolder.getSessionCount();
		
		// The cookie values inside utmcc are escaped by hand (%3D for "=", %3B for ";", %2B for
		// "+", %7C for "|"), so the whole cookie travels as one parameter.
		urlComposed = url + 
				"utmwv=1&utmn=" + 
				ga_randNum + 
				"&utmhn=" +
				ga_hostname +
				"&utmul=" +
				ga_lang +
				"&utmr=0&utmcs=UTF-8&utmsr=" +
				ga_resolution +
				"&utmhn=" +
				ga_domain +
				"&utmdt=" + 
				ga_title +
				"&utmp=" +
				ga_hitPage +
				"&utmac=" +
				ga_uid +
				"&utmcn=1&utmcc=__utma%3D" + 
				android_id + "." +
				ga_rand + "." + 
				ga_first_time + "." +
				ga_previous_time + "." +
				ga_session_time + "." +
				ga_session_count + "%3B%2B__utmb%3D" +
				android_id + "." + 
				ga_page_count + ".2." +
				ga_session_time + "%3B%2B__utmc%3D" + 
				android_id + "%3B%2B__utmz%3D" +
				android_id + "." +
				ga_session_time + "." +
				ga_session_count + ".2.utmccn%3D" +
				ga_campaign + "%7Cutmcsr%3D" +
				ga_source + "%7Cutmctr%3D" +
				ga_keyword + "%7Cutmcmd%3D" +
				ga_medium +"%3B%2B__utmv%3D" +
				android_id + "." + ga_title + "%3B";
		
	
		// The previous time is updated as soon as the request is queued, not when it finishes, so
		// a failed send still counts as activity for the session rule.
		AsyncTaskHit task = new AsyncTaskHit();
        task.execute(urlComposed);

        preferenceHolder.setPreviousTime(current_time);
	}

    /**
     * Same session bookkeeping and query as hitPage; referrer is inserted verbatim between "&"
     * separators, so it has to be query-string text already escaped as needed.
     */
    public void hitInstallReferrer(String referrer) {

        current_time = (int) (System.currentTimeMillis() / 1000);

        if (preferenceHolder.getFirstTime() == 0)
            preferenceHolder.setFirstTime(current_time);

        if (preferenceHolder.getPreviousTime() == 0)
            preferenceHolder.setPreviousTime(current_time);

        if (preferenceHolder.getSessionTime() == 0)
            preferenceHolder.setSessionTime(current_time);

        if (preferenceHolder.getSessionCount() == 0)
            preferenceHolder.setSessionCount(1);

        ga_first_time = preferenceHolder.getFirstTime();
        ga_previous_time = preferenceHolder.getPreviousTime();
        ga_session_time = preferenceHolder.getSessionTime();


        if (current_time - ga_previous_time > 1800) {
            preferenceHolder.setPageCount(0);
            preferenceHolder.setSessionCount(preferenceHolder.getSessionCount() + 1);
            ga_previous_time = ga_session_time;
            preferenceHolder.setPreviousTime(ga_previous_time);
            ga_session_time = current_time;
            preferenceHolder.setSessionTime(ga_session_time);
        }

        ga_page_count = preferenceHolder.getPageCount();
        ga_page_count = ga_page_count + 1;
        preferenceHolder.setPageCount(ga_page_count);
        ga_page_count = preferenceHolder.getPageCount();
        ga_session_count = preferenceHolder.getSessionCount();

        urlComposed = url +
                "utmwv=1&utmn=" +
                ga_randNum +
                "&utmhn=" +
                ga_hostname +
                "&" + referrer + "&utmul=" +
                ga_lang +
                "&utmr=0&utmcs=UTF-8&utmsr=" +
                ga_resolution +
                "&utmhn=" +
                ga_domain +
                "&utmdt=" +
                ga_title +
                "&utmp=" +
                ga_hitPage +
                "&utmac=" +
                ga_uid +
                "&utmcn=1&utmcc=__utma%3D" +
                android_id + "." +
                ga_rand + "." +
                ga_first_time + "." +
                ga_previous_time + "." +
                ga_session_time + "." +
                ga_session_count + "%3B%2B__utmb%3D" +
                android_id + "." +
                ga_page_count + ".2." +
                ga_session_time + "%3B%2B__utmc%3D" +
                android_id + "%3B%2B__utmz%3D" +
                android_id + "." +
                ga_session_time + "." +
                ga_session_count + ".2.utmccn%3D" +
                ga_campaign + "%7Cutmcsr%3D" +
                ga_source + "%7Cutmctr%3D" +
                ga_keyword + "%7Cutmcmd%3D" +
                ga_medium +"%3B%2B__utmv%3D" +
                android_id + "." + ga_title + "%3B";


        AsyncTaskHit task = new AsyncTaskHit();
        task.execute(urlComposed);

        preferenceHolder.setPreviousTime(current_time);
	}
	
	public void hitEvent(String Category, String Action, String Label) {


        // For "menu", "open" and "about" this builds "5(menu*open*about)", which the encoding
        // below turns into "5%28menu*open*about%29", since URLEncoder leaves "*" unchanged.
        ga_utme = "5(" + Category +
                "*" + Action +
                "*" + Label + ")";

        try {
            ga_utme = URLEncoder.encode(ga_utme, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        current_time = (int) (System.currentTimeMillis() / 1000);

        if (preferenceHolder.getFirstTime() == 0)
            preferenceHolder.setFirstTime(current_time);

        if (preferenceHolder.getPreviousTime() == 0)
            preferenceHolder.setPreviousTime(current_time);

        if (preferenceHolder.getSessionTime() == 0)
            preferenceHolder.setSessionTime(current_time);

        if (preferenceHolder.getSessionCount() == 0)
            preferenceHolder.setSessionCount(1);

        ga_first_time = preferenceHolder.getFirstTime();
        ga_previous_time = preferenceHolder.getPreviousTime();
        ga_session_time = preferenceHolder.getSessionTime();


        if (current_time - ga_previous_time > 1800) {
            preferenceHolder.setPageCount(0);
            preferenceHolder.setSessionCount(preferenceHolder.getSessionCount() + 1);
            ga_previous_time = ga_session_time;
            preferenceHolder.setPreviousTime(ga_previous_time);
            ga_session_time = current_time;
            preferenceHolder.setSessionTime(ga_session_time);
        }

        // Events raise the same page count as page hits, so an event followed by a page view
        // reports 2 for the page view.
        ga_page_count = preferenceHolder.getPageCount();
        ga_page_count = ga_page_count + 1;
        preferenceHolder.setPageCount(ga_page_count);
        ga_page_count = preferenceHolder.getPageCount();
        ga_session_count = preferenceHolder.getSessionCount();

		// utmt=event marks this as an event hit; the parameter order differs from the page hit,
		// and utmhid is a fixed value.
		urlComposed = url +
				"utmwv=1&utmn=" +
				ga_randNum +
				"&utmhn=" +
				ga_hostname +
				"&utmcs=UTF-8&utmsr=" +
				ga_resolution +
				"&utmul=" +
				ga_lang +
				"&utmhn=" +
				ga_domain +
                "&utmcn=1&utmdt=" +
                ga_title +
                "&utmhid=2059107202&utmr=0&utmp=" +
				ga_hitPage +
				"&utmac=" +
				ga_uid +
				"&utme=" +
				ga_utme +
				"&utmt=event&utmcn=1&utmcc=__utma%3D" +
				android_id + "." + ga_rand + "." + ga_first_time + "." + ga_previous_time + "." + ga_session_time + "." + ga_session_count + "%3B%2B__utmb%3D" +
                android_id + "." + ga_page_count + ".2." + ga_session_time + "%3B%2B__utmc%3D" +
                android_id + "%3B%2B__utmz%3D" + android_id + "." + ga_session_time + "." + ga_session_count +
                ".2.utmccn%3D" + ga_campaign + "%7Cutmcsr%3D" + ga_source + "%7Cutmctr%3D" +
                ga_keyword + "%7Cutmcmd%3D" + ga_medium +"%3B%2B__utmv%3D" +
                android_id + "." + ga_title + "%3B";



		
	
		AsyncTaskHit task = new AsyncTaskHit();
        task.execute(urlComposed);

        preferenceHolder.setPreviousTime(current_time);
	}



    /**
     * Each instance sends one GET to params[0] on a worker thread and returns nothing.
     */
    private class AsyncTaskHit extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {

                URL myURL = new URL(params[0]);
                HttpURLConnection myURLConnection = (HttpURLConnection)myURL.openConnection();
                myURLConnection.connect();
                // Reading the input stream carries the request through to a response, whose body
                // is closed unread; an IOException is only logged and the hit is not retried.
                myURLConnection.getInputStream().close();
                myURLConnection.disconnect();


            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

    }

    /**
     * Returns the digest as lower-case hex, or an empty string if MD5 is unavailable.
     */
    protected String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF keeps a negative byte such as -1 as "ff" rather than
                // "ffffffff", and the loop below pads a single digit, so 0x0A becomes "0a" and the
                // result is always 32 characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Tries the three "which su" forms in order and stops at the first one that prints any line.
     */
    private boolean isRooted() {

        // look for the su binary via "which"
        return canExecuteCommand("/system/xbin/which su")
                || canExecuteCommand("/system/bin/which su")
                || canExecuteCommand("which su");
    }

    // runs a command and reports whether it printed any output
    private boolean canExecuteCommand(String command) {
        // Any failure, such as exec throwing when the command cannot be run, yields false; only
        // the first output line is read, and the process is destroyed whatever the outcome.
        boolean executedSuccesfully = false;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            executedSuccesfully = in.readLine() != null;
        } catch (Throwable e) {
            executedSuccesfully = false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        return executedSuccesfully;
    }

    private boolean isSuFilePresent() {

        // Known su and superuser locations; the first path that exists returns true.
        String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su" };
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    private boolean isAdBlockerPresent() {

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(
                            new FileInputStream("/etc/hosts")));

            String line;
            // Any line containing either text counts as a match, including comment lines, and the
            // search stops at the first one.
            while ((line = reader.readLine()) != null) {
                if (line.contains("admob") || line.contains("google-analytics.com")) {
                    // A hosts entry for an ad or analytics domain means they are being blocked.
                    return true;
                }
            }
        }
        catch(Exception e){
            // Hosts file unreadable; treat as no ad blocker.
        } finally {
            // This finally block also runs on the early return, so the reader is closed when a
            // match is found too; errors from close are ignored.
            try {
                if (reader != null) {
                    reader.close();
                }
            }
            catch(IOException e) {
            }
        }
        return false;
    }

}
