/*
 * Covers the quiz-mode selector: how picks toggle rows in its list, what the start button sends to
 * QuestionnaireActivity, how choices come back on a new instance, and when the ad banner hides.
 * Picks go through the list's item-click path, then the main looper is idled so the selector's
 * handler has run before checked rows are read. The static checked field lasts across activity
 * instances, which is why each test resets it first.
 */
package com.zenlator.quiz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import utilities.PreferencesHandler;

/** Pick quiz modes and start the questionnaire. */
@RunWith(RobolectricTestRunner.class)
public class SelectorActivityTest {

    @Before
    public void forgetEarlierChoices() throws Exception {
        // The static field outlives single activities, so without this reset one test's picks
        // would be restored in the next.
        Field checked = SelectorActivity.class.getDeclaredField("checked");
        checked.setAccessible(true);
        checked.set(null, null);
    }

    @Test
    public void allModesRowExcludesTheOthersAndIsTheDefaultWhenNoneIsLeft() {
        SelectorActivity selector = Robolectric.buildActivity(SelectorActivity.class).setup().get();
        ListView modes = (ListView) selector.findViewById(R.id.listView);
        // With nothing picked, row 0, the all-modes row, is checked by default.
        assertEquals("[0]", checkedRows(modes));

        pick(modes, 1);
        pick(modes, 2);
        // Picking other rows leaves only them checked, with row 0 cleared.
        assertEquals("[1, 2]", checkedRows(modes));
        pick(modes, 0);
        // Picking row 0 clears all the others.
        assertEquals("[0]", checkedRows(modes));
        pick(modes, 0);
        // Picking row 0 again keeps it checked rather than leaving nothing.
        assertEquals("[0]", checkedRows(modes));
        pick(modes, 2);
        pick(modes, 2);
        // Unchecking the last other row falls back to row 0.
        assertEquals("[0]", checkedRows(modes));
    }

    @Test
    public void choicesReachTheQuestionnaireAndAreRestoredOnReturn() {
        SelectorActivity selector = Robolectric.buildActivity(SelectorActivity.class).setup().get();
        ListView modes = (ListView) selector.findViewById(R.id.listView);
        pick(modes, 1);
        pick(modes, 2);
        selector.findViewById(R.id.start).performClick();
        // Moves the main looper clock 200 ms on, so work the start click posts with a delay has
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        Intent questionnaire = shadowOf(selector).getNextStartedActivity();
        // The picked rows go as their string keys under SELECTIONS, in row order.
        assertEquals(new ArrayList<String>(Arrays.asList("general_knowledge", "science")),
                questionnaire.getStringArrayListExtra("SELECTIONS"));
        QuestionnaireActivity shown = Robolectric.buildActivity(QuestionnaireActivity.class, questionnaire).setup().get();
        TextView chosen = (TextView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        // The questionnaire lists the display name of each choice, each followed by a newline.
        assertEquals("General Knowledge\nScience\n", chosen.getText().toString());

        SelectorActivity again = Robolectric.buildActivity(SelectorActivity.class).setup().get();
        // A fresh selector restores the picks from the static field.
        assertEquals("[1, 2]", checkedRows((ListView) again.findViewById(R.id.listView)));
    }

    @Test
    public void bannerIsHiddenOnceAdsAreRemovedAndTheHighScoreShown() {
        SelectorActivity selector = Robolectric.buildActivity(SelectorActivity.class).setup().get();
        assertEquals(View.VISIBLE, selector.findViewById(R.id.adView).getVisibility());
        // With nothing stored, the high score reads zero.
        assertEquals("High Score: 0 points", ((TextView) selector.findViewById(R.id.high_score)).getText().toString());

        // Stored through the preferences handler, so only selectors created afterwards read it.
        new PreferencesHandler(selector).setRemoveads(true);
        SelectorActivity paid = Robolectric.buildActivity(SelectorActivity.class).setup().get();
        assertEquals(View.GONE, paid.findViewById(R.id.adView).getVisibility());
    }

    // A tap on an on-screen row, as the list hands it on.
    private static void pick(ListView modes, int position) {
        // getChildAt takes an on-screen index, so the first visible position is subtracted from
        // the list position.
        View row = modes.getChildAt(position - modes.getFirstVisiblePosition());
        modes.performItemClick(row, position, modes.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String checkedRows(ListView modes) {
        // Rows are read up to getCount, so unset positions read false and the result lists only
        // checked rows, e.g. "[1, 2]".
        SparseBooleanArray checked = modes.getCheckedItemPositions();
        ArrayList<Integer> rows = new ArrayList<Integer>();
        for (int i = 0; i < modes.getCount(); i++) {
            if (checked.get(i)) {
                rows.add(i);
            }
        }
        return rows.toString();
    }
}
