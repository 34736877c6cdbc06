package com.zenlator.quiz;

import android.app.Activity;

/**
 * The end of a game; SelectorActivity reads and clears its full-screen ad flag.
 */
public class GameOverActivity extends Activity {

    // true until SelectorActivity shows a full-screen ad
    public static boolean SHOW_FULL_SCREEN_AD = true;
}
