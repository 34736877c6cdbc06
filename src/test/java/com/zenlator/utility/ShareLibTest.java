/*
 * Checks the sharing actions behind MainActivity's tagged views and ShareLib's store links.
 * Tell-a-friend and screenshot sharing must hand out content URIs from PrivateFileProvider, whose
 * bytes are read back through the content resolver and ShareLib.copyFile. Native graphics mode
 * draws real pixels, so the screenshot's size and header colour can be checked. The link tests
 * make startActivity fail when no app handles an intent, then add a viewer for one scheme at a
 * time to see which URL is chosen.
 */
package com.zenlator.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.zenlator.quiz.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Tell a friend, share a screenshot, like us and more apps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareLibTest {

    @Test
    public void tellAFriendAttachesTheAppPictureThroughTheProvider() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The view tagged 3 is the tell-a-friend action.
        action(main, 3).performClick();

        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser carries the email intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Quiz App for Android", email.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri picture = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture is offered by file name through the provider, not as a file path.
        assertEquals("content://" + PrivateFileProvider.AUTHORITY + "/Quiz_App.jpg", picture.toString());
        // The provider must serve the same bytes as the packaged asset.
        assertArrayEquals(read(main.getAssets().open("Quiz_App.jpg")),
                read(main.getContentResolver().openInputStream(picture)));
    }

    @Test
    public void shareScreenshotWritesAPngOfHeaderAndScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // A blue adaptive icon, so the header's icon area can be recognised by colour.
        shadowOf(main.getPackageManager()).setApplicationIcon(main.getPackageName(),
                new AdaptiveIconDrawable(new ColorDrawable(Color.BLUE), new ColorDrawable(Color.BLUE)));
        // The view tagged 4 is the screenshot action.
        action(main, 4).performClick();

        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals("image/*", share.getType());
        Uri shot = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://" + PrivateFileProvider.AUTHORITY + "/ScreenShot.png", shot.toString());
        BitmapFactory.Options png = new BitmapFactory.Options();
        InputStream in = main.getContentResolver().openInputStream(shot);
        Bitmap picture = BitmapFactory.decodeStream(in, null, png);
        in.close();
        assertEquals("image/png", png.outMimeType);
        assertEquals(screen.getWidth(), picture.getWidth());
        // The screenshot is the screen plus a 100-pixel header on top, e.g. a 480-pixel-tall
        // screen gives a 580-pixel picture.
        assertEquals(screen.getHeight() + 100, picture.getHeight());
        // Pixel (50, 50) lies in the header, where the blue launcher icon is drawn.
        assertEquals(Color.BLUE, picture.getPixel(50, 50)); // the launcher icon in the header
    }

    @Test
    public void likeUsAndMoreAppsOpenTheStoreOrFallBackToTheWebPage() {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checks on, starting an intent that nothing resolves throws, so the code's
        // fallback paths run.
        shadowOf(app).checkActivities(true);
        // Only https links are handled at first, so both actions are expected to open web pages.
        handles("https");

        ShareLib.LikeUsFacebook(app);
        assertEquals("https://www.facebook.com/sampleapps", shadowOf(app).getNextStartedActivity().getDataString());
        ShareLib.ZenlatorApps(app);
        assertEquals("https://play.google.com/store/apps/developer?id=SampleApps",
                shadowOf(app).getNextStartedActivity().getDataString());

        // Once market links resolve, the apps action is expected to use the store search instead
        // of the web page.
        handles("market");
        ShareLib.ZenlatorApps(app);
        assertEquals("market://search?q=pub:SampleApps", shadowOf(app).getNextStartedActivity().getDataString());
    }

    private static View action(MainActivity main, int index) {
        // Looks the action up by integer tag anywhere under the content view.
        return ((ViewGroup) main.findViewById(android.R.id.content)).findViewWithTag(index);
    }

    // An installed app that views links of the scheme.
    private static void handles(String scheme) {
        // A made-up app registered as the viewer; adding it again for the second scheme is skipped
        // by addActivityIfNotPresent.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Viewer");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(viewer, filter);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads through ShareLib.copyFile, so the copy helper is exercised by the same comparison.
        ShareLib.copyFile(in, bytes);
        in.close();
        return bytes.toByteArray();
    }
}
