/*
 * Runs the settings screen for the intruder feature and saves each choice to the default
 * SharedPreferences as soon as it changes: the enable toggle under "isSelfie", the sound toggle
 * under "isMute", and a try-count dialog under "tryCount". Rows beside each toggle flip it, so
 * every save goes through onCheckedChanged. When "faceDown" is set, an accelerometer listener is
 * registered in onCreate, removed in onStop and registered again in onResume. Turning the phone
 * face down then runs, once, the action picked by "selectedPos". onStop also schedules a single
 * delayed check that closes the vault screens when a call rings, another app is in front or the
 * screen is off.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Timer;
import java.util.TimerTask;

import mark.rob.calculator.applock.Mark_Rob_ApplockSettingActivity;
import mark.rob.calculator.applock.Mark_Rob_ListApplicationActivity;
import mark.rob.calculator.applock.Mark_Rob_Utils;

/**
 * One instance listens for both toggles and for the row and help clicks, and picks the action by
 * view id.
 */
public class Mark_Rob_IntruderSettingActivity extends Activity implements
        OnCheckedChangeListener, OnClickListener {
    ToggleButton enableBtn;
    ToggleButton soundBtn;
    /**
     * Obtained once in onCreate and reused by every handler; each change is committed right away.
     */
    Editor edit;
    SharedPreferences prefs;
    TextView tvIntruder;
    TextView tvCount;
    PowerManager manager;
    ImageView ivback;
    TelephonyManager tmanager;
    MediaPlayer mPlayer;
    View vNightMode;
    String URLInput;
    View rlEnable;
    View rlSound;
    /**
     * Read from "selectedPos" only when face-down is enabled: 0 opens the home screen, 1 launches
     * the saved package, 2 opens the saved URL, and any other value does nothing.
     */
    public int newPosition;
    SensorManager sensorManager;
    Sensor accelerometerSensor;
    /**
     * Built with the activity so the same instance can be registered in onCreate and onResume and
     * unregistered in onStop.
     */
    private SensorEventListener accelerometerListener = new AccelerometerListener();
    /**
     * Set when the face-down action fires and never cleared in this class, so the action runs at
     * most once while this activity instance lives.
     */
    boolean isOpened;

    @Override
    public View onCreateView(View parent, String name, Context context,
                             AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mark_rob_intruder_setting);
        // Keeps the display awake and hides the status bar for as long as this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        vNightMode = findViewById(R.id.viewNightMode);
        Mark_Rob_Utils.setViewNightMode(vNightMode);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        edit = prefs.edit();
        ((TextView) findViewById(R.id.tvEnable)).setTypeface(Mark_Rob_Utils.tf);
        tvIntruder = (TextView) findViewById(R.id.tvIntruder);
        tvIntruder.setTypeface(Mark_Rob_Utils.tf);
        // A missing "isSelfie" key counts as true, so a fresh install shows ON; the enable toggle
        // below reads the same key with the same default, so label and toggle agree.
        tvIntruder.setText("Intruder Detector is turned " + (prefs.getBoolean("isSelfie", true) ? "ON" : "OFF"));
        tvCount = (TextView) findViewById(R.id.tvCount);
        tvCount.setTypeface(Mark_Rob_Utils.tf);
        // With no saved value the count shows "1 times", the same as the first choice in the
        // try-count dialog.
        tvCount.setText(prefs.getInt("tryCount", 1) + " times");
        ((TextView) findViewById(R.id.tv2)).setTypeface(Mark_Rob_Utils.tf);
        ((TextView) findViewById(R.id.tvSound)).setTypeface(Mark_Rob_Utils.tf);
        ((TextView) findViewById(R.id.tvHelp)).setTypeface(Mark_Rob_Utils.tf);
        enableBtn = (ToggleButton) findViewById(R.id.enable_btn);
        soundBtn = (ToggleButton) findViewById(R.id.shutter_btn);
        enableBtn.setChecked(prefs.getBoolean("isSelfie", true));
        soundBtn.setChecked(prefs.getBoolean("isMute", true));
        // Listeners are attached only after the saved states are loaded with setChecked, so
        // loading does not trigger a write back to the preferences.
        enableBtn.setOnCheckedChangeListener(this);
        soundBtn.setOnCheckedChangeListener(this);
        rlEnable = findViewById(R.id.rlEnable);
        rlSound = findViewById(R.id.rlSound);
        ivback = (ImageView) findViewById(R.id.ivback);
        ivback.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The try-count row gets its own listener class; the help, enable and sound rows go
        // through this activity's onClick.
        findViewById(R.id.rl_tryCount).setOnClickListener(new TryCountDialogListener());
        findViewById(R.id.rl_help).setOnClickListener(this);
        rlEnable.setOnClickListener(this);
        rlSound.setOnClickListener(this);
        // Any failure while setting up the sensor, such as an empty sensor list making get(0)
        // throw, is swallowed so the screen still opens.
        try {
            if (prefs.getBoolean("faceDown", false)) {
                newPosition = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                accelerometerSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home menu item acts like the back key, and the event still goes on to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {

            case R.id.enable_btn:
                edit.putBoolean("isSelfie", isChecked);
                tvIntruder.setText("Intruder Detector is turned " + (isChecked ? "ON" : "OFF"));
                break;
            case R.id.shutter_btn:
                edit.putBoolean("isMute", isChecked);
                break;
            default:
                break;
        }
        // Commits for every checked change, the default branch included, writing synchronously on
        // the UI thread.
        edit.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.rlSound:
                // Flipping the toggle fires onCheckedChanged, so a tap on the row saves the
                // preference through the same path as a tap on the toggle.
                soundBtn.setChecked(!soundBtn.isChecked());
                break;
            case R.id.rlEnable:
                enableBtn.setChecked(!enableBtn.isChecked());
                break;
            case R.id.rl_help:
                // The previous player is released before a new one is made, so repeated taps on
                // help do not hold several players.
                if (mPlayer != null) {
                    mPlayer.release();
                }
                // MediaPlayer.create returns a player that is already prepared, so start can be
                // called right away.
                mPlayer = MediaPlayer.create(getApplicationContext(), R.raw.shuttersound);
                mPlayer.start();
                // Built fresh on each tap as a full-screen translucent dialog; its button1 only
                // dismisses it.
                final Dialog di = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                View view = getLayoutInflater().inflate(R.layout.mark_rob_selfie_dialog, null);
                View viewButton = view.findViewById(R.id.button1);
                viewButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        di.dismiss();
                    }
                });
                di.setContentView(view);
                di.show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the last player made by the help row, if there was one.
        if (mPlayer != null) {
            mPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Stops sensor events while the screen is not visible; onResume registers the listener
        // again.
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(accelerometerListener);
            }
        } catch (Exception e) {

        }
        if (tmanager != null) {
            // A new Timer, with its own thread, runs the check once 1000 ms after the stop, not on
            // the UI thread.
            new Timer().schedule(new IntruderCheckTask(), 1000);
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        try {
            // Registers again only if onCreate set up the sensor, which happens only when
            // "faceDown" was true at creation.
            if (sensorManager != null) {
                sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {

        }
        super.onResume();
    }

    // Closes the vault screens when a call rings, another app comes to front, or the screen turns off
    class IntruderCheckTask extends TimerTask {
        @Override
        public void run() {
            // The two checks are independent; when both hold, both close sequences run.
            try {
                // Also fires when the package in the foreground, as reported by the utility class,
                // is not this app.
                if (Mark_Rob_Utils.isRinging(tmanager)
                        || !Mark_Rob_Utils.getInActivityProcess(getApplicationContext()).equals(getPackageName())) {
                    finish();
                    if (Mark_Rob_ListApplicationActivity.act != null) Mark_Rob_ListApplicationActivity.act.finish();
                    if (Mark_Rob_ApplockSettingActivity.act != null) Mark_Rob_ApplockSettingActivity.act.finish();
                    if (Mark_Rob_AppIntruderActivity.act != null) Mark_Rob_AppIntruderActivity.act.finish();
                    if (Mark_Rob_SettingActivity.act != null) Mark_Rob_SettingActivity.act.finish();
                    // The main activity is finished without a null check; if it is null, the
                    // exception goes to the catch below and the screen-off check does not run.
                    Mark_Rob_MainActivity.main.finish();
                }
                // With the screen off, the same screens are closed and the calculator screen is
                // started again.
                if (!Mark_Rob_Utils.isScreenOn(manager)) {
                    finish();
                    if (Mark_Rob_ListApplicationActivity.act != null) {
                        Mark_Rob_ListApplicationActivity.act.finish();
                    }
                    if (Mark_Rob_ApplockSettingActivity.act != null) {
                        Mark_Rob_ApplockSettingActivity.act.finish();
                    }
                    if (Mark_Rob_AppIntruderActivity.act != null) {
                        Mark_Rob_AppIntruderActivity.act.finish();
                    }
                    if (Mark_Rob_SettingActivity.act != null) {
                        Mark_Rob_SettingActivity.act.finish();
                    }
                    Mark_Rob_MainActivity.main.finish();
                    Intent intent = new Intent(getApplicationContext(), Mark_Rob_CalculatorActivity.class);
                    // CLEAR_TOP removes any activities above an existing calculator instance in
                    // the task instead of stacking a new one on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each click builds a new dialog with nine rows; each row saves its own count, updates the
     * label and dismisses the dialog.
     */
    class TryCountDialogListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            final Dialog di = new Dialog(Mark_Rob_IntruderSettingActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.mark_rob_passwordattempt, null);
            LinearLayout l1 = (LinearLayout) view.findViewById(R.id.lv111);
            LinearLayout l2 = (LinearLayout) view.findViewById(R.id.lv222);
            LinearLayout l3 = (LinearLayout) view.findViewById(R.id.lv333);
            LinearLayout l4 = (LinearLayout) view.findViewById(R.id.lv444);
            LinearLayout l5 = (LinearLayout) view.findViewById(R.id.lv555);
            LinearLayout l6 = (LinearLayout) view.findViewById(R.id.lv666);
            LinearLayout l7 = (LinearLayout) view.findViewById(R.id.lv777);
            LinearLayout l8 = (LinearLayout) view.findViewById(R.id.lv888);
            // The ninth row stores 10, not 9, so the counts offered are 1 to 8 and 10.
            LinearLayout l9 = (LinearLayout) view.findViewById(R.id.lv999);
            di.setContentView(view);
            di.show();
            // The label is set to the same number that is stored, so the screen matches the
            // preference without reading it back.
            l1.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    tvCount.setText("1 times");
                    edit.putInt("tryCount", 1);
                    edit.commit();
                    di.dismiss();
                }
            });
            l2.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    tvCount.setText("2 times");
                    edit.putInt("tryCount", 2);
                    edit.commit();
                    di.dismiss();
                }
            });
            l3.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    tvCount.setText("3 times");
                    edit.putInt("tryCount", 3);
                    edit.commit();
                    di.dismiss();
                }
            });
            l4.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    tvCount.setText("4 times");
                    edit.putInt("tryCount", 4);
                    edit.commit();
                    di.dismiss();
                }
            });
            l5.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    tvCount.setText("5 times");
                    edit.putInt("tryCount", 5);
                    edit.commit();
                    di.dismiss();
                }
            });
            l6.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    tvCount.setText("6 times");
                    edit.putInt("tryCount", 6);
                    edit.commit();
                    di.dismiss();
                }
            });
            l7.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    tvCount.setText("7 times");
                    edit.putInt("tryCount", 7);
                    edit.commit();
                    di.dismiss();
                }
            });
            l8.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    tvCount.setText("8 times");
                    edit.putInt("tryCount", 8);
                    edit.commit();
                    di.dismiss();
                }
            });
            l9.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Stores 10 to match the label "10 times" shown for the ninth row.
                    tvCount.setText("10 times");
                    edit.putInt("tryCount", 10);
                    edit.commit();
                    di.dismiss();
                }
            });
        }
    }

    /**
     * Reads only the z axis of the accelerometer to tell when the phone lies face down.
     */
    class AccelerometerListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is acceleration along the screen's z axis in m/s²; lying face up reads
                // about +9.8 and face down about -9.8 because of gravity.
                float z_value = event.values[2];
                if (z_value <= 9 && z_value >= 10) {
                } else if (z_value > -10 && z_value < -9) {
                    // Device lies face down: run the configured action once
                    if (!isOpened) {
                        isOpened = true;
                        // isOpened is already true here, so a launch that throws is not tried
                        // again while this activity lives.
                        if (newPosition == 1) {
                            // The package name may be null if none was ever saved; any exception
                            // it causes goes to the catch below.
                            Mark_Rob_Utils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
                        }
                        if (newPosition == 2) {
                            URLInput = prefs.getString("URL_Name", null);
                            // A missing "URL_Name" gives null here, and any exception from parsing
                            // or starting the intent goes to the catch below.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLInput)));
                        }
                        if (newPosition == 0) {
                            Intent it_Home = new Intent(Intent.ACTION_MAIN);
                            it_Home.addCategory(Intent.CATEGORY_HOME);
                            // The home intent carries NEW_TASK so the launcher opens in its own
                            // task.
                            it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(it_Home);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Accuracy changes are ignored; only the z value in each event is used.
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
