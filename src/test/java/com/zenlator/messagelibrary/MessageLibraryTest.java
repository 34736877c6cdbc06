/*
 * Drives the message library against a local HttpServer that stands in for both the content server
 * and the analytics host. Setup points the JVM's HTTP proxy at it, records each request as
 * path?rawQuery, and answers from the files map or with a 404. Each test puts a zipped message.xml
 * or a version file into files and starts PDMSMessage, UpdateCheck, AnalyticsHit or MainActivity.
 * It then waits for a recorded request or a Robolectric dialog, rewinding stored times through
 * PreferenceHolder to reach the time-based branches. The request list is filled on server threads,
 * so the helpers that scan it lock it.
 */
package com.zenlator.messagelibrary;

import static com.zenlator.BackgroundWork.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.sun.net.httpserver.HttpServer;
import com.zenlator.quiz.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The content server's message, the update check, analytics hits, app invites. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MessageLibraryTest.PageLoadingWebView.class)
public class MessageLibraryTest {

    /**
     * Path of the zipped message; requestsFor counts it by the prefix MESSAGE + "?", so the
     * version path sharing the same stem is never counted here.
     */
    static final String MESSAGE = "/a/xml/production/com.zenlator.quiz.zip";
    /**
     * Path of the plain-text version number that the update check fetches.
     */
    static final String VERSION = "/a/xml/production/com.zenlator.quiz.version";
    /**
     * Milliseconds in an hour, used to push stored timestamps back, e.g. 13 * HOUR = 46,800,000 ms
     * puts the last download thirteen hours ago.
     */
    static final long HOUR = 3600000L;

    // Here a page loads as soon as it is given: the client hears that it finished.
    @Implements(WebView.class)
    public static class PageLoadingWebView extends ShadowWebView {
        /**
         * Robolectric loads no real page, so the client is told at once, with a null URL, that
         * loading finished, and whatever it does on finish runs straight away.
         */
        @Implementation
        protected void setWebViewClient(WebViewClient client) {
            // The client is registered with the shadow first, so it is already in place when it
            // hears the page finished.
            super.setWebViewClient(client);
            client.onPageFinished((WebView) realView, null);
        }
    }

    // The content server and the analytics host, reached through an HTTP proxy on this machine.
    HttpServer server;
    /**
     * Response bodies keyed by request path: a missing key answers 404, an empty array answers 200
     * with no body; concurrent because tests write while server threads read.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    /**
     * Plain list in arrival order, so the scanning helpers wrap their access in synchronized
     * blocks.
     */
    final List<String> requests = new ArrayList<String>();
    Activity activity;
    /**
     * Reads and rewinds the timestamps and counters the library stores, so tests can step past its
     * waiting periods without sleeping.
     */
    PreferenceHolder preferences;

    @Before
    public void startContentServer() throws Exception {
        // Port 0 lets the system pick a free port, which the proxy settings below read back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            synchronized (requests) {
                // A request with no query is recorded as path?null, which still matches the path +
                // "?" prefix used by requestsFor.
                requests.add(uri.getPath() + "?" + uri.getRawQuery());
            }
            byte[] body = files.get(uri.getPath());
            // Every response carries the same Last-Modified value, so a file fetched twice looks
            // unchanged; the twelve-hour test relies on this to see a check without a second
            // download.
            exchange.getResponseHeaders().set("Last-Modified", "Tue, 01 Dec 2026 10:00:00 GMT");
            // A length of -1 tells HttpServer no body follows, e.g. the empty analytics endpoints
            // answer 200 with -1, and a missing file answers 404 with -1.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
            if (body != null && body.length > 0) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // With the proxy set, plain http URLs go to this server whatever host they name, and the
        // path in the request URI is the key into files.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The analytics endpoints answer 200 with no body, so each hit completes and is recorded.
        files.put("/__utm.gif", new byte[0]);
        files.put("/urdunews/analytics.php", new byte[0]);
        // A started plain Activity gives the library a context without pulling in the app's own
        // screens.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        preferences = new PreferenceHolder(activity);
    }

    @After
    public void stopContentServer() {
        // Clearing the proxy keeps later tests from sending to a port that is about to close.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        // Restores the default locale, since the Arabic test changes it process-wide.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void urgentMessageIsDownloadedShownAndBothButtonsSendAnEvent() throws Exception {
        new PDMSMessage(activity, false, false); // the server has no message yet: tried again next start
        // Waits until two requests for the message path are recorded, or gives up after about a
        // second.
        idleFor(() -> requestsFor(MESSAGE) == 2);
        // The text field is URL-encoded; the test expects it decoded before loading: %3C becomes
        // <, %25 becomes %, + becomes a space, %23 becomes #.
        files.put(MESSAGE, zip("<title>New quiz</title><text>%3Cp%3E50%25+off+quiz+%231%3C%2Fp%3E</text>"
                + "<button>Get it</button><url>https://apps.example/new</url><isUrgent>1</isUrgent>"));
        new PDMSMessage(activity, false, false);
        // isUrgent is 1, so the dialog is expected right after the download, with no twelve-hour
        // wait.
        AlertDialog dialog = shownDialog();

        assertEquals("New quiz", shadowOf(dialog).getTitle().toString());
        WebView page = (WebView) shadowOf(dialog).getView();
        assertEquals("<p>50% off quiz #1</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        // The message HTML is expected to be shown with JavaScript turned off.
        assertFalse(page.getSettings().getJavaScriptEnabled());

        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the message URL in another activity.
        assertEquals("https://apps.example/new", shadowOf(activity).getNextStartedActivity().getDataString());
        // The event is sent as utme=5(category*action*label), URL-encoded, with the message title
        // as label.
        awaitRequest("utme=5%28Message*Download*New+quiz%29");
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        awaitRequest("utme=5%28Message*Cancel*New+quiz%29");
    }

    @Test
    public void plainMessageWaitsTwelveHoursAfterItsDownloadAndIsShownOnce() throws Exception {
        files.put(MESSAGE, zip("<title>Tip</title><text>Play+daily</text><button>OK</button>"
                + "<url>https://apps.example/</url><isUrgent>0</isUrgent>"));
        new PDMSMessage(activity, false, false);
        // The stored download time becomes non-zero once the message has been fetched.
        waitUntil(() -> preferences.getLastDownloadMessage() > 0);
        idleFor(() -> requestsFor(MESSAGE) == 2);
        // A message with isUrgent 0 is not shown on the start that downloads it.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Thirteen hours back, one past the twelve-hour wait, so the next start shows the message.
        preferences.setLastDownloadMessage(System.currentTimeMillis() - 13 * HOUR);
        new PDMSMessage(activity, false, false);
        assertEquals("Tip", shadowOf(shownDialog()).getTitle().toString());
        assertEquals(3, requestsFor(MESSAGE)); // same Last-Modified: checked, not downloaded again

        // Clears the latest dialog so the null check below can only see a dialog from this start.
        ShadowAlertDialog.reset();
        preferences.setLastDownloadMessage(System.currentTimeMillis() - 13 * HOUR);
        new PDMSMessage(activity, false, false);
        // A fourth request proves the start ran its check; no dialog follows because the message
        // was already shown once.
        idleFor(() -> requestsFor(MESSAGE) == 4);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void arabicFallsBackToThePlainTitleAndText() throws Exception {
        // Only the default locale changes; @After sets it back to US.
        Locale.setDefault(new Locale("ar"));
        files.put(MESSAGE, zip("<title>Quiz</title><text>Hello</text><button>Open</button>"
                + "<button_ar>\u0627\u0641\u062a\u062d</button_ar><url>https://apps.example/</url><isUrgent>1</isUrgent>"));
        new PDMSMessage(activity, false, false);
        AlertDialog dialog = shownDialog();
        // No title_ar or text_ar is given, so the plain title and text are expected, while
        // button_ar replaces the button label.
        assertEquals("Quiz", shadowOf(dialog).getTitle().toString());
        assertEquals("Hello", shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadDataWithBaseURL().data);
        assertEquals("\u0627\u0641\u062a\u062d", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void updateIsOfferedOnlyForAHigherVersionAndCheckedOnceADay() throws Exception {
        // A version number the test expects to bring no offer.
        files.put(VERSION, "1\n".getBytes("UTF-8"));
        UpdateCheck check = new UpdateCheck(activity, false);
        check.StartCheckingUpdate();
        // The stored check time is set once the first check has run.
        waitUntil(() -> preferences.getUpdateCheckTS() > 0);
        // A condition that is never true makes idleFor run its full wait of about 1.2 seconds.
        idleFor(() -> false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        files.put(VERSION, "2\n".getBytes("UTF-8"));
        check.StartCheckingUpdate();
        idleFor(() -> false);
        // Still one request: a second check on the same day does not go to the server.
        assertEquals(1, requestsFor(VERSION));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Twenty-five hours back, past one day, so the start below checks again and finds version
        // 2.
        preferences.setUpdateCheckTS(System.currentTimeMillis() - 25 * HOUR);
        new PDMSMessage(activity, false, false);
        AlertDialog dialog = shownDialog();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the store page for the app's package.
        assertEquals("market://details?id=com.zenlator.quiz",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void analyticsStartsANewSessionOnlyAfterThirtyMinutes() throws Exception {
        activity.getApplicationInfo().labelRes = 0; // an app label given as plain text
        activity.getApplicationInfo().nonLocalizedLabel = "Quiz Lite";
        AnalyticsHit analytics = new AnalyticsHit(activity, false, false);
        analytics.hitPage();
        // Seconds, the unit the stored analytics times use, so they can be compared with now.
        int now = (int) (System.currentTimeMillis() / 1000);
        String first = awaitRequest("utmp=com.zenlator.quiz");
        assertTrue(first.contains("&utmdt=Quiz+Lite&"));
        // The first-visit and previous-visit times appear dot-separated inside the hit's cookie
        // field.
        assertTrue(first.contains("." + preferences.getFirstTime() + "." + preferences.getPreviousTime() + "."));
        assertTrue(Math.abs(preferences.getFirstTime() - now) < 5);
        assertEquals(1, preferences.getSessionCount());

        // 1700 seconds is under 30 minutes (1800 s), so the next hit stays in the same session:
        // sessions stay 1, pages go to 2.
        preferences.setPreviousTime(now - 1700);
        // An install-referrer broadcast whose campaign fields are expected in the next hit's URL.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage("com.zenlator.quiz")
                .putExtra("referrer", "utm_source=mail&utm_medium=invite&utm_campaign=spring"));
        // Idling the main looper delivers the broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle();
        awaitRequest("&utm_source=mail&utm_medium=invite&utm_campaign=spring&");
        assertEquals(1, preferences.getSessionCount());
        assertEquals(2, preferences.getPageCount());

        // 1900 seconds is over 1800, so the next hit opens a second session and resets the page
        // count to 1.
        preferences.setPreviousTime(now - 1900);
        analytics.hitEvent("Quiz", "Start", "All");
        awaitRequest("utme=5%28Quiz*Start*All%29");
        assertEquals(2, preferences.getSessionCount());
        assertEquals(1, preferences.getPageCount());

        // Back after an hour, two pages at once: one new session, and each hit sends its own URL.
        final int before = requests.size();
        preferences.setSessionTime(now - 3600);
        preferences.setPreviousTime(now - 3600);
        // The latch holds a task on AsyncTask.SERIAL_EXECUTOR, so any work the hits queue there
        // waits behind it until countDown, and both hits are queued before either sends.
        final CountDownLatch queued = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                queued.await();
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked, since a Runnable cannot throw checked
                // exceptions.
                throw new RuntimeException(e);
            }
        });
        analytics.hitPage();
        analytics.hitPage();
        queued.countDown();
        waitUntil(() -> requests.size() == before + 2);
        assertNotEquals(requests.get(before), requests.get(before + 1));
        // Three, not four: both queued hits share the one new session.
        assertEquals(3, preferences.getSessionCount());
    }

    @Test
    public void invitesAreOfferedOnce48HoursAfterTheFirstStartAndCounted() throws Exception {
        // On the first start the invite clock has just begun, so no offer appears.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Forty-nine hours since the first start passes the 48-hour wait.
        preferences.setInviteFirstTime(System.currentTimeMillis() - 49 * HOUR);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invite friends", shadowOf(offer).getTitle().toString());
        press(offer, DialogInterface.BUTTON_POSITIVE);
        // The positive button starts the invite flow for a result.
        Intent invite = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AppInviteInvitation.ACTION_APP_INVITE, invite.getAction());
        assertEquals("https://apps.example/quiz", invite.getDataString());
        // A result carrying three invitation ids is expected to be logged under the AppInvite tag
        // with that count.
        shadowOf(main).receiveResult(invite, Activity.RESULT_OK, new Intent()
                .putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, new String[] {"a", "b", "c"}));
        assertEquals("Sent 3 invitations", ShadowLog.getLogsForTag("AppInvite")
                .get(ShadowLog.getLogsForTag("AppInvite").size() - 1).msg);

        // Clears the last dialog so a repeated offer would show up below.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // No second offer: the invite is offered only once.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ((ViewGroup) main.findViewById(android.R.id.content)).findViewWithTag(2).performClick();
        assertEquals(AppInviteInvitation.ACTION_APP_INVITE,
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * Clicks the button, then idles the main looper so work the click posts has run before the
     * caller checks.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a zip holding one entry, message.xml, with the given fields inside a message root
     * element.
     */
    private static byte[] zip(String fields) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("message.xml"));
        zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><message>" + fields + "</message>").getBytes("UTF-8"));
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * Counts requests whose path is exactly the given one, since the "?" after it stops a longer
     * path with the same start from matching.
     */
    private int requestsFor(String path) {
        int count = 0;
        synchronized (requests) {
            for (String request : requests) {
                count += request.startsWith(path + "?") ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * Polls until some recorded request contains the text; if several do, the last in arrival
     * order is returned.
     */
    private String awaitRequest(final String part) throws Exception {
        final String[] found = new String[1];
        waitUntil(() -> {
            synchronized (requests) {
                for (String request : requests) {
                    if (request.contains(part)) {
                        found[0] = request;
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Waits for any dialog the background work shows and returns it.
     */
    private static AlertDialog shownDialog() throws Exception {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // Lets background work that shows nothing finish: one second, or until done.
    private static void idleFor(Callable<Boolean> done) throws Exception {
        // Up to 50 rounds of idling and 20 ms sleeps, then 200 ms more and a final idle, so even a
        // condition true at once waits 200 ms.
        for (int i = 0; i < 50 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
