/*
 * Lists stored intruder photo entries in a RecyclerView, sometimes with a header row, and shows a
 * placeholder layout when the list is empty. When the "faceDown" preference is set, an
 * accelerometer listener runs the action saved under "selectedPos" the first time the phone lies
 * screen down. On each stop, a timer checks one second later for a ringing call, another app in
 * front or a screen turned off. In any of these cases it finishes this activity and the other
 * activities reachable through their static act or main fields, and it reopens the calculator
 * screen when the screen is off.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import mark.rob.calculator.applock.Mark_Rob_ApplockSettingActivity;
import mark.rob.calculator.applock.Mark_Rob_ListApplicationActivity;
import mark.rob.calculator.applock.Mark_Rob_Utils;
import mark.rob.customAdapters.Mark_Rob_SelfieAdapter;
import mark.rob.customAdapters.Mark_Rob_SelfieModel;

public class Mark_Rob_AppIntruderActivity extends Activity {

    ImageView setting, backimage;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private Mark_Rob_SelfieAdapter adapter;
    private ArrayList<Mark_Rob_SelfieModel> data;

    TelephonyManager tmanager;
    PowerManager manager;
    LinearLayout llDemo;
    View vNightMode;
    /**
     * Set in onCreate and not cleared in this class, so it holds the most recently created
     * instance.
     */
    public static Mark_Rob_AppIntruderActivity act;
    SharedPreferences prefs;

    SensorManager sensorManager;
    Sensor accelerometerSensor;
    /**
     * One listener object is created with the instance, so onCreate and onResume register the same
     * object that onStop unregisters.
     */
    private SensorEventListener accelerometerListener = new accelerometerClick();
    /**
     * Action index: 0 sends the user to the home screen, 1 launches the package saved under
     * "Package_Name", and 2 opens the URL saved under "URL_Name".
     */
    public int newPosition;
    String URLInput;
    /**
     * Ensures the face-down action runs only once per instance. Nothing in this class sets it back
     * to false.
     */
    boolean isOpened;

    /**
     * When true, the adapter shows a header row, so each adapter position is one more than the
     * matching index in data.
     */
    boolean addHeader = false;

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onPause() {
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mark_rob_applock_intruder);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        act = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor edit = prefs.edit();

        // "isNew" is a one-shot flag. The first open after it is set shows the header, and the
        // flag is cleared and committed so later opens show no header.
        if (prefs.getBoolean("isNew", false)) {
            addHeader = true;
            edit.putBoolean("isNew", false);
            edit.commit();
        }

        vNightMode = findViewById(R.id.viewNightMode);
        Mark_Rob_Utils.setViewNightMode(vNightMode);

        setting = (ImageView) findViewById(R.id.setting);
        backimage = (ImageView) findViewById(R.id.backimage);
        llDemo = (LinearLayout) findViewById(R.id.llDemo);

        manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        data = new Mark_Rob_DbIntruderData(getApplicationContext()).getAllPath();
        // Reversed so that the last entry returned by getAllPath appears at the top of the list.
        Collections.reverse(data);
        adapter = new Mark_Rob_SelfieAdapter(getApplicationContext(), data, addHeader);
        recyclerView.setAdapter(adapter);

        // This must come after the adapter is created, because an empty list makes checkListSize
        // call adapter.removeHeader().
        checkListSize();

        setting.setOnClickListener(new onSetting());

        // On a device with no accelerometer, get(0) throws and the exception is swallowed.
        // sensorManager is already set at that point, but accelerometerSensor stays null.
        try {
            if (prefs.getBoolean("faceDown", false)) {
                // The action is read only once, here, so a change made in the settings screen
                // takes effect only when the activity is created again.
                newPosition = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                accelerometerSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception ex) {
        }

        backimage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MONTSERRAT-REGULAR.TTF");

        Typeface font1 = Typeface.createFromAsset(getAssets(), "fonts/MONTSERRAT-MEDIUM.OTF");
        TextView textView3 = (TextView) findViewById(R.id.textView3);
        textView3.setTypeface(font);

        TextView textView1 = (TextView) findViewById(R.id.textView1);
        textView1.setTypeface(font1);

        TextView textView2 = (TextView) findViewById(R.id.textView2);
        textView2.setTypeface(font1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(getApplicationContext(), Mark_Rob_IntruderSettingActivity.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * pos is an index into data. With the header present, removing data[0] tells the adapter that
     * row 1 was removed.
     */
    public void removeSelfie(int pos) {
        data.remove(pos);
        adapter.notifyItemRemoved(addHeader ? pos + 1 : pos);
        checkListSize();
    }

    /**
     * With no entries, the header is dropped as well and the llDemo placeholder is shown instead
     * of the list.
     */
    public void checkListSize() {
        if (data.size() < 1) {
            if (addHeader) {
                adapter.removeHeader();
            }
            llDemo.setVisibility(View.VISIBLE);
        } else {
            llDemo.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        try {
            // Stops sensor events while the screen is not visible. onResume registers the listener
            // again.
            if (sensorManager != null) {
                sensorManager.unregisterListener(accelerometerListener);
            }
        } catch (Exception e) {
        }
        if (tmanager != null) {
            // A new Timer is created on each stop. Its task runs one second later on the timer's
            // background thread, not on the main thread.
            Timer timer = new Timer();
            timer.schedule(new onTimer(), 1000);
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        try {
            // sensorManager is non-null only when onCreate found "faceDown" enabled, so nothing is
            // registered otherwise.
            if (sensorManager != null) {
                sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        overridePendingTransition(R.anim.activitychange, R.anim.exit);
        super.onResume();
    }

    class accelerometerClick implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is acceleration along the z axis in m/s². Gravity is about 9.8, so a
                // phone lying face up reads between 9 and 10, and a phone lying face down reads
                // between -10 and -9. A reading of -9.8 takes the second branch. A phone that is
                // moving or tilted falls outside both ranges and is ignored.
                float z_value = event.values[2];
                // face up: nothing to do; face down: run the chosen action once
                if (z_value > 9 && z_value < 10) {
                } else if (z_value > -10 && z_value < -9) {
                    if (!isOpened) {
                        isOpened = true;
                        if (newPosition == 1) {
                            Mark_Rob_Utils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
                        }
                        if (newPosition == 2) {
                            URLInput = prefs.getString("URL_Name", null);
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLInput)));
                        }
                        if (newPosition == 0) {
                            // A MAIN intent with the HOME category brings the launcher to the
                            // front. NEW_TASK is set on it.
                            Intent it_Home = new Intent(Intent.ACTION_MAIN);
                            it_Home.addCategory(Intent.CATEGORY_HOME);
                            it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(it_Home);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    class onTimer extends TimerTask {

        @Override
        public void run() {
            try {
                // Runs after the stop. A ringing call, or a foreground package other than this
                // app's, finishes this activity and every other activity whose static reference is
                // non-null.
                if (Mark_Rob_Utils.isRinging(tmanager) || !Mark_Rob_Utils.getInActivityProcess(getApplicationContext()).equals(getPackageName())) {
                    finish();
                    if (Mark_Rob_SettingActivity.act != null) {
                        Mark_Rob_SettingActivity.act.finish();
                    }
                    if (Mark_Rob_ApplockSettingActivity.act != null) {
                        Mark_Rob_ApplockSettingActivity.act.finish();
                    }
                    if (Mark_Rob_ListApplicationActivity.act != null) {
                        Mark_Rob_ListApplicationActivity.act.finish();
                    }
                    if (Mark_Rob_MainActivity.main != null) {
                        Mark_Rob_MainActivity.main.finish();
                    }
                }
                // A screen that is off triggers the same finishes, and then the calculator
                // activity is started with CLEAR_TOP, so the app reopens on the calculator.
                if (!Mark_Rob_Utils.isScreenOn(manager)) {
                    finish();
                    if (Mark_Rob_SettingActivity.act != null) {
                        Mark_Rob_SettingActivity.act.finish();
                    }
                    if (Mark_Rob_ApplockSettingActivity.act != null) {
                        Mark_Rob_ApplockSettingActivity.act.finish();
                    }
                    if (Mark_Rob_ListApplicationActivity.act != null) {
                        Mark_Rob_ListApplicationActivity.act.finish();
                    }
                    if (Mark_Rob_MainActivity.main != null) {
                        Mark_Rob_MainActivity.main.finish();
                    }
                    Intent intent = new Intent(getApplicationContext(), Mark_Rob_CalculatorActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            } catch (Exception ex) {
            }
        }
    }

    class onSetting implements OnClickListener {

        @Override
        public void onClick(View v) {
            startActivity(new Intent(getApplicationContext(), Mark_Rob_IntruderSettingActivity.class));
        }
    }
}
