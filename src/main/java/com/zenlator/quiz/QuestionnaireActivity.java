/*
 * Lists, one per line, the display names of the modes that arrive as database names under
 * "SELECTIONS".
 */
package com.zenlator.quiz;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Receives the modes chosen in SelectorActivity under "SELECTIONS" and shows them.
 */
public class QuestionnaireActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This extra must be present, because a null list fails the loop below.
        ArrayList<String> selections = getIntent().getStringArrayListExtra("SELECTIONS");
        List<String> databaseNames = Arrays.asList(getResources().getStringArray(R.array.mode_database_names));
        String[] modeNames = getResources().getStringArray(R.array.mode_names);

        StringBuilder modes = new StringBuilder();
        for (String selection : selections) {
            // mode_database_names and mode_names are parallel arrays; a selection missing from the
            // first array gives index -1, and the lookup throws.
            modes.append(modeNames[databaseNames.indexOf(selection)]).append('\n');
        }
        TextView textView = new TextView(this);
        textView.setText(modes);
        setContentView(textView);
    }
}
