/*
 * Follows the launch path: the package's launch intent must name MainActivity, the Play button,
 * tagged 0 inside the first content child, must start SelectorActivity, and the selector's list
 * must open with the all-modes string in row 0.
 */
package com.zenlator.quiz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivityAndPlayReachesSelector() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Searches the first content child for the view tagged 0.
        Button play = (Button) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)
                .findViewWithTag(0);
        assertEquals("Play", play.getText().toString());
        play.performClick();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectorActivity.class.getName(), next.getComponent().getClassName());
        // Starting the selector with the captured intent gives it the same extras Play sent.
        SelectorActivity selector = Robolectric.buildActivity(SelectorActivity.class, next).setup().get();
        ListView modes = (ListView) selector.findViewById(R.id.listView);
        assertEquals(app.getString(R.string.all_mode), modes.getItemAtPosition(0));
    }
}
