/*
 * Shows one captured intruder photo full screen, with its capture time and the targeted app name
 * taken from the launching intent. The options menu copies the photo into the private locker
 * folder or deletes it from the database, the disk and the intruder list. When the "faceDown"
 * preference is on, an accelerometer listener runs one stored action the first time the device is
 * held face down. Every stop schedules a timer task that checks a second later whether to close
 * this screen and the app's other open screens.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import mark.rob.calculator.applock.Mark_Rob_ApplockSettingActivity;
import mark.rob.calculator.applock.Mark_Rob_ListApplicationActivity;
import mark.rob.calculator.applock.Mark_Rob_Utils;
import mark.rob.photoview.Mark_Rob_PhotoView;

import org.apache.commons.io.FileUtils;

public class Mark_Rob_ExpandIntruderActivity extends AppCompatActivity
{

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
    {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs)
    {
        return super.onCreateView(name, context, attrs);
    }

    /**
     * Absolute file path from the "path" extra; the image load, the copy and the delete all use
     * it.
     */
    String path;
    /**
     * Face-down action read from the "selectedPos" preference: 0 goes to the home screen, 1
     * launches a stored package, 2 opens a stored URL, and any other value does nothing.
     */
    public int newPosition;

    SharedPreferences prefs;

    /**
     * Index of this photo in the intruder list, passed back to removeSelfie on delete; it is 0
     * when the extra is absent.
     */
    int pos;

    @Override
    protected void onPause()
    {
        // Sets the exit animation as the closing transition each time the screen pauses, with no
        // entry animation for the next screen.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mark_rob_view_selfie);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String time = getIntent().getStringExtra("time");
        String appName = getIntent().getStringExtra("appName");
        path = getIntent().getStringExtra("path");
        pos = getIntent().getIntExtra("pos", 0);

        ((TextView) findViewById(R.id.tvTime)).setText(time);
        ((TextView) findViewById(R.id.tvAppName)).setText("This guy is trying to break in your " + appName + ". we catch him.");

        Glide.with(this).load(path).into((Mark_Rob_PhotoView) findViewById(R.id.ivImage));
        try
        {
            // The sensor is set up only when the face-down feature is enabled; the empty catch
            // means a device with no accelerometer, where get(0) throws, still opens the photo,
            // just without the feature.
            if (prefs.getBoolean("faceDown", false))
            {
                newPosition = prefs.getInt("selectedPos", 0);

                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                accelerometerSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.view_selfie, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every case ends at the superclass call below, so its return value is what the menu
        // framework receives.
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_save:
                // Both dialogs reuse the delete dialog layout and differ only in title and text;
                // the translucent full-screen theme covers the activity.
                final Dialog lockDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                View lockView = getLayoutInflater().inflate(R.layout.mark_rob_delete_dialog, null);
                TextView tvLockTitle = (TextView) lockView.findViewById(R.id.textView1);
                tvLockTitle.setTypeface(Mark_Rob_Utils.tf);
                tvLockTitle.setText("Lock Selfie");
                TextView tvLockText = (TextView) lockView.findViewById(R.id.tv_dialogText);
                tvLockText.setText("Save and lock this intruder photo with your locked picture albums?");
                tvLockText.setTypeface(Mark_Rob_Utils.tf);
                lockDialog.setContentView(lockView);

                lockView.findViewById(R.id.rlConfirm).setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // The copy keeps the source file name, so copying the same photo again
                        // replaces the earlier copy instead of adding a second one.
                        File dst = new File(getFilesDir() + "/locker1762/IntruderSelfie");
                        // This holds whether the folder already existed.
                        // The check below uses it so the folder is registered with the main screen
                        // only on the copy that created it.
                        boolean existed = dst.exists();
                        if (!existed)
                        {
                            dst.mkdir();
                        }

                        try
                        {
                            FileUtils.copyFile(new File(path), new File(dst, new File(path).getName()));
                            Toast.makeText(getApplicationContext(), "Photo copied to locker", Toast.LENGTH_SHORT).show();

                            // main is checked for null because the main screen may not be running;
                            // in that case the folder exists on disk but is not added to its list.
                            if (Mark_Rob_MainActivity.main != null && !existed)
                            {
                                Mark_Rob_MainActivity.main.addSelfieDir(dst.getAbsolutePath());
                            }
                        }
                        catch (IOException e)
                        {
                            Toast.makeText(getApplicationContext(), "error, not copied", Toast.LENGTH_SHORT).show();
                        }
                        // Dismissed after both success and failure, so a confirm always closes the
                        // dialog.
                        lockDialog.dismiss();
                    }
                });
                lockView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        lockDialog.dismiss();
                    }
                });
                lockDialog.show();
                break;
            case R.id.action_delete:
                final Dialog deleteDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                View deleteView = getLayoutInflater().inflate(R.layout.mark_rob_delete_dialog, null);
                TextView tvDeleteTitle = (TextView) deleteView.findViewById(R.id.textView1);
                tvDeleteTitle.setTypeface(Mark_Rob_Utils.tf);
                TextView tvDeleteText = (TextView) deleteView.findViewById(R.id.tv_dialogText);
                tvDeleteText.setText("Delete this intruder selfie picture?");
                tvDeleteText.setTypeface(Mark_Rob_Utils.tf);
                deleteDialog.setContentView(deleteView);

                deleteView.findViewById(R.id.rlConfirm).setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // The database record goes first, then the file, then the row at pos in
                        // the list screen, and only then does this screen close.
                        new Mark_Rob_DbIntruderData(getApplicationContext()).removePath(path);
                        new File(path).delete();
                        Mark_Rob_AppIntruderActivity.act.removeSelfie(pos);
                        finish();
                        deleteDialog.dismiss();
                    }
                });
                deleteView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        deleteDialog.dismiss();
                    }
                });
                deleteDialog.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    PowerManager manager;
    TelephonyManager tmanager;
    boolean isOpened;
    String URLInput;

    /**
     * Runs once on a Timer thread one second after onStop. If a call is ringing or the foreground
     * process is another package, it closes this screen and the others held in the static act and
     * main fields; if the display is off, it closes them as well and reopens the calculator screen
     * with CLEAR_TOP.
     */
    class IntruderExitCheckTask extends TimerTask
    {
        @Override
        public void run()
        {
            try
            {
                // Example: the user leaves for another app; a second later the foreground package
                // no longer equals this one, so all those screens close.
                if (Mark_Rob_Utils.isRinging(tmanager) || !Mark_Rob_Utils.getInActivityProcess(getApplicationContext())
                        .equals(getPackageName()))
                {
                    finish();
                    if (Mark_Rob_ListApplicationActivity.act != null)
                    {
                        Mark_Rob_ListApplicationActivity.act.finish();
                    }
                    if (Mark_Rob_ApplockSettingActivity.act != null)
                    {
                        Mark_Rob_ApplockSettingActivity.act.finish();
                    }
                    if (Mark_Rob_AppIntruderActivity.act != null)
                    {
                        Mark_Rob_AppIntruderActivity.act.finish();
                    }
                    if (Mark_Rob_SettingActivity.act != null)
                    {
                        Mark_Rob_SettingActivity.act.finish();
                    }
                    if (Mark_Rob_MainActivity.main != null)
                    {
                        Mark_Rob_MainActivity.main.finish();
                    }
                }
                // Checked separately from the test above, so both blocks can run in one pass; only
                // this branch starts the calculator screen.
                if (!Mark_Rob_Utils.isScreenOn(manager))
                {
                    finish();
                    if (Mark_Rob_ListApplicationActivity.act != null)
                    {
                        Mark_Rob_ListApplicationActivity.act.finish();
                    }
                    if (Mark_Rob_ApplockSettingActivity.act != null)
                    {
                        Mark_Rob_ApplockSettingActivity.act.finish();
                    }
                    if (Mark_Rob_AppIntruderActivity.act != null)
                    {
                        Mark_Rob_AppIntruderActivity.act.finish();
                    }
                    if (Mark_Rob_SettingActivity.act != null)
                    {
                        Mark_Rob_SettingActivity.act.finish();
                    }
                    if (Mark_Rob_MainActivity.main != null)
                    {
                        Mark_Rob_MainActivity.main.finish();
                    }
                    Intent intent = new Intent(getApplicationContext(), Mark_Rob_CalculatorActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
            catch (Exception e)
            {
                // Any failure is only logged, so the exception does not escape the timer thread.
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        try
        {
            // Unregistering here and registering again in onResume keeps the sensor off while the
            // screen is hidden.
            if (sensorManager != null)
            {
                sensorManager.unregisterListener(accelerometerListener);
            }
        }
        catch (Exception e)
        {
        }

        // tmanager is set in onCreate, so every stop after creation schedules the check, each time
        // on a new Timer.
        if (tmanager != null)
        {
            new Timer().schedule(new IntruderExitCheckTask(), 1000);
        }
        super.onStop();
    }

    Sensor accelerometerSensor;
    SensorManager sensorManager;
    /**
     * One listener instance is shared by every register and unregister call so they match.
     */
    private SensorEventListener accelerometerListener = new FaceDownSensorListener();

    class FaceDownSensorListener implements SensorEventListener
    {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent)
        {
            try
            {
                float z_value = sensorEvent.values[2];
                // Only z strictly between -10 and -9 reaches the else branch. Example: z = -9.6
                // runs the action, while z = 9.8 (face up) and z = -10.2 both stop here, since any
                // value of -9 or more, or -10 or less, counts as not face down.
                if (z_value > 9 && z_value < 10 || z_value <= -10 || z_value >= -9)
                {
                    // Device is not lying face down
                }
                else
                {
                    // Device is lying face down
                    if (!isOpened)
                    {
                        isOpened = true;
                        if (newPosition == 1)
                        {

                            Mark_Rob_Utils.launchApp(
                                    getApplicationContext(),
                                    getPackageManager(),
                                    prefs.getString("Package_Name", null));

                        }

                        if (newPosition == 2)
                        {
                            // A missing URL_Name preference gives Uri.parse a null, and its
                            // exception lands in the empty catch: nothing opens, but isOpened is
                            // already true.
                            URLInput = prefs.getString("URL_Name", null);
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(URLInput)));

                        }
                        if (newPosition == 0)
                        {
                            // FLAG_ACTIVITY_NEW_TASK starts the home launcher in its own task,
                            // taking the user out of the photo view.
                            Intent it_Home = new Intent(Intent.ACTION_MAIN);
                            it_Home.addCategory(Intent.CATEGORY_HOME);
                            it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(it_Home);
                        }
                    }
                }
            }
            catch (Exception e)
            {

            }
        }
    }

    @Override
    protected void onResume()
    {
        try
        {
            if (sensorManager != null)
            {
                // sensorManager is non-null only after onCreate took the face-down branch, so
                // without the feature this re-registration is skipped.
                sensorManager.registerListener(accelerometerListener, accelerometerSensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        catch (Exception e)
        {
        }
        super.onResume();
    }
}
