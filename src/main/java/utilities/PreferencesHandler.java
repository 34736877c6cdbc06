package utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The quiz app's stored settings: whether ads are removed, and the main high score.
 */
public class PreferencesHandler {

    private SharedPreferences pref;

    public PreferencesHandler(Context context) {
        pref = context.getSharedPreferences("QuizPreferences", Context.MODE_PRIVATE);
    }

    public boolean getRemoveads() {
        return pref.getBoolean("removeads", false);
    }

    public void setRemoveads(boolean removeads) {
        pref.edit().putBoolean("removeads", removeads).commit();
    }

    // 0 until a score is stored
    public int getMainHighScore() {
        return pref.getInt("main_high_score", 0);
    }
}
