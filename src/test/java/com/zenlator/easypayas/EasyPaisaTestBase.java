/*
 * Gives each EasyPaisa test a fresh ApiCallServer on port 8089, started before the test and
 * stopped after it, plus the application and a handle on the library's preferences file. The
 * helpers open activities through Robolectric, type into fields, click, and read field text and
 * errors. They also await started activities and call the server's APICall endpoints directly to
 * seed users, logins and purchases.
 */
package com.zenlator.easypayas;

import static com.zenlator.BackgroundWork.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import apicall.ApiCallServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The APICall stand-in on app_url's port, and the steps the EasyPaisa tests share. */
abstract class EasyPaisaTestBase {

    /**
     * The purchase id that every screen opened through open(type, extras) receives as
     * ApplicationPurchaseID.
     */
    static final String PRODUCT = "full_upgrade";

    ApiCallServer server;
    Application app;
    PreferencesHandler pref;

    @Before
    public void startServer() throws Exception {
        server = new ApiCallServer(8089);
        server.start();
        app = RuntimeEnvironment.getApplication();
        // This is the same file the activities use, so tests can seed values and read what the
        // screens saved.
        pref = new PreferencesHandler(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static Intent nextStarted(final Activity activity) throws Exception {
        // peek leaves the intent queued while waiting, and get then takes it, so the following
        // call sees the next start; waitUntil gives up after 500 rounds of about 20 ms.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    <T extends Activity> T open(Class<T> type, String... extras) {
        Intent intent = new Intent(app, type).putExtra("ApplicationPurchaseID", PRODUCT);
        // Extras come as name, value pairs; for example, ("Contact", "03007776665") adds one extra
        // beside ApplicationPurchaseID.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return open(type, intent);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        // Returns null when the field shows no error.
        return error == null ? null : error.toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static JSONObject post(String endpoint, String... fields) throws Exception {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (int i = 0; i < fields.length; i += 2) {
            pairs.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        }
        // For example, post("getToken", "username", u, "password", p) sends both fields to
        // /APICall/getToken and parses the reply as JSON.
        return new JSONObject(HttpsClient.sendData(pairs, "http://localhost:8089/APICall/" + endpoint));
    }

    static void createUser(String email, String password, String contact) throws Exception {
        post("CreateUser", "name", "Test User", "email", email, "password", password, "contact", contact);
    }

    // A user who has logged in before: the login token and user id that LoginActivity stores.
    String loggedIn(String email) throws Exception {
        // The user is registered with an empty contact and the fixed password password1.
        createUser(email, "password1", "");
        JSONObject login = post("getToken", "username", email, "password", "password1");
        pref.savePreferences("PDUT", login.getString("details"));
        pref.savePreferences("UID", login.getString("user_id"));
        return login.getString("details");
    }
}
