package com.zenlator.quiz;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import utilities.PreferencesHandler;

/**
 * Lets the user pick quiz modes before starting the questionnaire.
 */
public class SelectorActivity extends Activity implements View.OnClickListener {

    private TextView high_Score;
    private RelativeLayout btn_layout, mode_head, modeLayout;
    private Button start_button, back_button;
    private ListView listView;
    // listSize - for number of modes, mButtonID - for sound, mInterstitialAd -
    // for full screen ad, mAdView - for
    // banner ad
    private int listSize, mButtonID;
    InterstitialAd mInterstitialAd;
    private AdView mAdView;
    private SoundPool soundPool;
    // layout params - used to pass layout to different views
    private LayoutParams layoutParams;
    private ArrayAdapter listAdapter;
    private ArrayList<String> list;
    // used to store last checked options when activity is resumed to provide
    // convenience
    private static SparseBooleanArray checked = null;
    private TextView mode_head_text;
    private PreferencesHandler ph;

    /**
     * Builds the interstitial every time but only loads it in onResume. When ads are removed, the
     * banner is hidden and never loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mode_selector);
        ph = new PreferencesHandler(this);//used to store preferences of application

        //initialization of full screen ad
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(
                R.string.interstitial_ad_unit_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();

            }
        });

        //initialization of banner ad
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        if (ph.getRemoveads()) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.loadAd(adRequest);
        }
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause releases the pool, so it is rebuilt here on every resume and mButtonID is
        // reassigned to the sample loaded into the new pool.
        buildSoundPool();//initialization of sound
        // if ads removed is not true then resume ads
        if (!ph.getRemoveads()) {
            // load a new full screen ad only when online and allowed
            if (isOnline() && GameOverActivity.SHOW_FULL_SCREEN_AD) {
                requestNewInterstitial();
            }
            mAdView.resume();
        }
    }

    @Override
    protected void onPause() {
        // if ads removed is not true then pause ads
        if (!ph.getRemoveads()) {
            mAdView.pause();
        }
        // The released pool cannot play again. Clicks depend on onResume having built a fresh one.
        soundPool.release();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mAdView.destroy();
        soundPool = null;
        super.onDestroy();
    }

    // init method
    private void init() {

        String[] array = getResources().getStringArray(R.array.mode_names);
        // listSize bounds both the restore loop and the loop in onClick that indexes
        // mode_database_names. That array must hold at least as many entries as mode_names, in the
        // same order.
        listSize = array.length;
        list = new ArrayList<String>();

        // converted into array list so we can reuse
        for (int i = 0; i < listSize; i++) {
            list.add(array[i]);
        }

        // arrayAdapter of string has its default layouts which we override here
        // for text size
        listAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                CheckedTextView checkedTextView = (CheckedTextView) view
                        .findViewById(android.R.id.text1);
                // Evaluated on every row bind: 34 dip on large screens, 17 dip otherwise.
                if (isTablet()) {
                    checkedTextView.setTextSize(
                            TypedValue.COMPLEX_UNIT_DIP, 34);
                } else {
                    checkedTextView.setTextSize(
                            TypedValue.COMPLEX_UNIT_DIP, 17);
                }
                return view;
            }
        };
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(listAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(true);

        // if true then it will select or hover on item which were previously
        // checked
        if (checked != null) {
            // 0 doubles as "nothing stored yet", so a checked position 0 does not stop a later
            // checked position from being stored.
            int firstChecked = 0;
            // for each item if it was checked or not previously will be checked
            // or not checked
            for (int i = 0; i < listSize; i++) {
                if (checked.get(i)) {
                    listView.setItemChecked(i, true);
                    // stores first checked item to later hover it
                    if (firstChecked == 0) {
                        firstChecked = i;
                    }
                }
            }
            listView.smoothScrollToPosition(firstChecked);
        } else {
            // With no saved choices, only position 0 starts checked. The click logic treats that
            // row as the all-modes option.
            listView.setItemChecked(0, true);
        }
        listView.setSmoothScrollbarEnabled(true);
        // on clicking items
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                soundPool.play(mButtonID, 1, 1, 1, 0, 1);
                // show ads
                if (!ph.getRemoveads()) {
                    if (mInterstitialAd.isLoaded()) {
                        // Clearing the shared flag stops onResume from requesting another
                        // interstitial while the flag stays false.
                        GameOverActivity.SHOW_FULL_SCREEN_AD = false;
                        mInterstitialAd.show();
                    }
                }
                // In multiple-choice mode the ListView has already toggled the row before this
                // callback, so isChecked is the new state.
                CheckedTextView row = (CheckedTextView) view;
                // if the clicked item is the all modes option
                if (row.getText().equals(
                        getResources().getString(R.string.all_mode))) {
                    // if its state was checked
                    if (row.isChecked()) {
                        // Choosing all modes unchecks every other row and then re-checks only this
                        // one.
                        listView.clearChoices();
                        listView.requestLayout();
                        listView.setItemChecked(position, true);
                    } else {
                        listView.setItemChecked(position, false);
                    }
                } else {
                    if (row.isChecked()) {
                        // if all mode was selected then deselect it and
                        // select current option
                        listView.setItemChecked(0, false);
                        // Picking a specific mode unchecks position 0, so all modes and individual
                        // modes are never checked together.
                        listView.setItemChecked(position, true);
                    } else {
                        listView.setItemChecked(position, false);
                    }
                }
                // if no items were selected then select default
                if (listView.getCheckedItemCount() == 0) {
                    listView.setItemChecked(0, true);
                }
            }
        });
        start_button = (Button) findViewById(R.id.start);
        back_button = (Button) findViewById(R.id.back);
        // setting the main high score
        high_Score = (TextView) findViewById(R.id.high_score);
        high_Score.setText(getResources().getString(R.string.high_score) + " "
                + ph.getMainHighScore() + " "
                + getResources().getString(R.string.points));
        modeLayout = (RelativeLayout) findViewById(R.id.infoLayout);
        btn_layout = (RelativeLayout) findViewById(R.id.btn_layout);
        mode_head = (RelativeLayout) findViewById(R.id.mode_head);
        mode_head_text = (TextView) findViewById(R.id.mode_head_text);

        setupLayout();

        start_button.setOnClickListener(this);
        back_button.setOnClickListener(this);
    }

    // Layout parameters are set according to screen size on which application
    // is being run
    private void setupLayout() {

        int w, h;
        // Used to get width and height of screen
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        Point p = new Point();
        d.getSize(p);
        w = p.x;
        h = p.y;
        // modeLayout takes 40% of the screen height
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                h / 100 * 40);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.setMargins(w / 100 * 2, 0, w / 100 * 2, 0);
        modeLayout.setLayoutParams(layoutParams);
        // the same field is reused for the params of each view
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, h / 100 * 40);
        // The header takes 20% of modeLayout's height: 760 / 100 * 20 = 140 px for h = 1920.
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                layoutParams.height / 100 * 20);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.setMargins(0, 0, 0, 0);
        mode_head.setLayoutParams(layoutParams);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, h / 100 * 40);
        // The list takes the remaining 80%: 760 * 4 / 100 * 20 = 600 px. Together with the 140 px
        // header this fits inside 760 px.
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                layoutParams.height * 4 / 100 * 20);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.mode_head);
        layoutParams.setMargins(10, 0, 10, 0);
        listView.setLayoutParams(layoutParams);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.infoLayout);
        layoutParams.setMargins(w / 100 * 2, 0, w / 100 * 2, 0);
        btn_layout.setLayoutParams(layoutParams);
        // Each button is 30% of the width and 7% of the height: w = 1080 gives 300 px, h = 1920
        // gives 133 px.
        layoutParams = new LayoutParams(w / 100 * 30, h / 100 * 7);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        back_button.setLayoutParams(layoutParams);
        layoutParams = new LayoutParams(w / 100 * 30, h / 100 * 7);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        start_button.setLayoutParams(layoutParams);
        if (isTablet()) {

            mode_head_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42);
            start_button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            back_button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            high_Score.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);

        }
    }

    // tells whether its tablet or not
    public boolean isTablet() {
        // Both large and xlarge screen layouts count as tablets.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // tells whether its online or not like if it has connection
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A connection still being set up also counts as online. With no active network, netInfo
        // is null and this returns false.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    // used to load new ad if available
    private void requestNewInterstitial() {
        // the emulator is added as a test device
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        mInterstitialAd.loadAd(adRequest);
    }

    // Event which are triggered on clicking on different buttons
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start:
                soundPool.play(mButtonID, 1, 1, 1, 0, 1);
                // Stored in the static field so that the next init of this activity in the same
                // process restores these choices.
                checked = listView.getCheckedItemPositions();
                final ArrayList<String> selections = new ArrayList<String>();
                for (int i = 0; i < listSize; i++) {
                    if (checked.get(i)) {
                        // Position i in the check state maps to entry i of mode_database_names,
                        // not to the display text.
                        CharSequence[] array = getResources().getTextArray(
                                R.array.mode_database_names);
                        selections.add(array[i].toString());
                    }
                }
                // putting intents so we can tell questionnaire which mode its on
                final Intent intent = new Intent(this,
                        QuestionnaireActivity.class);
                // QuestionnaireActivity has to read the list under this same key.
                intent.putStringArrayListExtra("SELECTIONS", selections);
                // delay it for some time as sound need time to play
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(intent);
                        finish();
                    }
                }, 200);
                break;
            case R.id.back:
                soundPool.play(mButtonID, 1, 1, 1, 0, 1);
                // delay it for some time as sound need time to play
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onBackPressed();
                    }
                }, 200);
                break;
        }
    }

    // As of APILevel 21 we found it deprecated
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void buildSoundPool() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // With a single stream, a new play of the button sound can cut off one that is still
            // playing.
            soundPool = new SoundPool.Builder().setMaxStreams(1)
                    .setAudioAttributes(audioAttributes).build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        // Loading is asynchronous. A play requested before the sample is ready may produce no
        // sound.
        mButtonID = soundPool.load(this, R.raw.button_sound, 1);
    }

}
