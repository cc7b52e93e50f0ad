/*
 * Settings screen for the calculator vault. It loads toggles and labels from the default shared
 * preferences, and each toggle, row click or dialog choice writes back through one shared editor.
 * Row clicks in onClick either flip a toggle, whose change lands in onCheckedChanged, or start
 * another screen; the face-down action picker reports back through onPositiveClick, which may open
 * an app list or a URL dialog. While the face-down toggle is on, an accelerometer listener fires
 * the chosen action when the phone lies face down. onStop also schedules a one-second check that
 * may close this screen and the main screen.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mark.rob.albumwisegallary.Mark_Rob_Utils;
import mark.rob.calculator.applock.Mark_Rob_ApplockSettingActivity;
import mark.rob.customAdapters.Mark_Rob_AppChooserAdapter;

/**
 * The activity is its own listener for row clicks, toggle changes and the radio dialog's positive
 * choice, so those three paths all run through methods of this class.
 */
public class Mark_Rob_SettingActivity extends Activity implements View.OnClickListener , CompoundButton.OnCheckedChangeListener, Mark_Rob_AlertDialogRadio.AlertPositiveListener {

    /**
     * Static handle set to this in onCreate; used as the context for night-mode loading and the
     * hint dialog.
     */
    public static Mark_Rob_SettingActivity act;
    /**
     * Request code for the recovery-email screen, matched in onActivityResult to refresh the email
     * label.
     */
    private static final int REQ_SET_EMAIL = 87;
    SharedPreferences prefs;
    SensorManager sensorManager;
    /**
     * Single editor taken from prefs in onCreate and shared by every handler; each handler calls
     * commit itself after its puts.
     */
    SharedPreferences.Editor edit;
    ToggleButton fingerBtn, faceBtn, equalBtn, uninstall, nightBtn;
    Sensor accelerometerSensor;
    /**
     * isFaceOn mirrors the "faceDown" preference and decides whether the sensor listener is
     * registered in onCreate and onResume and removed in onStop. isOpened is set on the first
     * face-down trigger, and nothing in this class clears it.
     */
    boolean accelerometerPresent, isOpened, isFaceOn;
    TextView tvMailId, tvIntervalTime, tvFDAction;
    TelephonyManager tmanager;
    PowerManager manager;
    InterstitialAd entryInterstitialAd;
    public FrameLayout interval;
    String PackageName, URLInput, UrlName;
    /**
     * newPosition is the face-down action: 0 goes to the home screen, 1 launches the chosen app, 2
     * opens the saved URL. It is persisted as "selectedPos". onPositiveClick writes Oldposition.
     */
    public int Oldposition, newPosition;
    /**
     * Set to 1 after an app pick and to 2 after any OK press in the URL dialog.
     */
    int index;
    View vNightMode;
    RelativeLayout rlAdFree;
    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregisters only when the feature is on, mirroring the conditional registration in
        // onResume.
        if (isFaceOn) {
            sensorManager.unregisterListener(accelerometerListener);
        }

        // tmanager is assigned in onCreate. The one-shot Timer runs ExitCheckTask on its own
        // thread 1000 ms after the screen stops.
        if (tmanager != null) {
            new Timer().schedule(new ExitCheckTask(), 1000);
        }

    }

    @Override
    protected void onPause() {
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers the listener that onStop removed, so face-down detection runs only while
        // this screen is in the foreground.
        if (isFaceOn) {
            sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mark_rob_setting);

        // The interstitial starts loading at creation so it may be ready by the time the app-lock
        // settings button is pressed.
        entryInterstitialAd = new InterstitialAd(this);
        entryInterstitialAd.setAdUnitId(getString(R.string.interstitial));
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        entryInterstitialAd.loadAd(interstitialRequest);

        AdView banAdView = (AdView) findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();
        banAdView.loadAd(request);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Assigned before the night-mode and hint-dialog calls that take act as their context.
        act = this;

        manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();

        vNightMode = findViewById(R.id.viewNightMode);

        rlAdFree = (RelativeLayout) findViewById(R.id.rlAdFree);
        rlAdFree.setOnClickListener(this);
        // The ad-free row stays visible only when "hideAd" is stored as false and the service flag
        // is true. An unset "hideAd" defaults to true, which hides the row.
        if(prefs.getBoolean("hideAd",true) || !Mark_Rob_Utils.isServiceAvailable) {
            rlAdFree.setVisibility(View.GONE);
        }

        findViewById(R.id.rl_changePassword).setOnClickListener(this);
        findViewById(R.id.rlFaceDown).setOnClickListener(this);
        findViewById(R.id.rlFaceDownAction).setOnClickListener(this);
        findViewById(R.id.rl_uninstall_protection).setOnClickListener(this);
        findViewById(R.id.rl_recovery).setOnClickListener(this);
        findViewById(R.id.rlNightMode).setOnClickListener(this);
        // The interval row gets its own dialog listener further down rather than going through
        // onClick.
        interval = (FrameLayout) findViewById(R.id.rl_interval);
        findViewById(R.id.rlEqual).setOnClickListener(this);
        findViewById(R.id.rl_rateApp).setOnClickListener(this);
        findViewById(R.id.btnApplocksettings).setOnClickListener(this);
        findViewById(R.id.rlBack).setOnClickListener(this);
        findViewById(R.id.rlHint).setOnClickListener(this);

        nightBtn = (ToggleButton) findViewById(R.id.night_btn);
        // The static night flag is read right after this call to set the toggle. Like the face,
        // equal and finger toggles, it is checked before its listener is attached, so restoring
        // the saved state writes no preferences and shows no toasts.
        mark.rob.calculator.applock.Mark_Rob_Utils.getStaticNightMode(act);
        nightBtn.setChecked(mark.rob.calculator.applock.Mark_Rob_Utils.isNightMode);
        // The overlay starts hidden; turning night mode on in onCheckedChanged makes it visible
        // and fades it in.
        vNightMode.setVisibility(View.GONE);
        mark.rob.calculator.applock.Mark_Rob_Utils.setViewNightMode(vNightMode);

        // The finger toggle's change listener is attached only in the branch where a secure lock
        // and enrolled fingerprints exist.
        fingerBtn = (ToggleButton) findViewById(R.id.finger_btn);
        nightBtn.setOnCheckedChangeListener(this);

        faceBtn = (ToggleButton) findViewById(R.id.face_btn);
        isFaceOn = prefs.getBoolean("faceDown", false);
        faceBtn.setChecked(isFaceOn);
        faceBtn.setOnCheckedChangeListener(this);

        equalBtn = (ToggleButton) findViewById(R.id.equal_btn);
        equalBtn.setChecked(prefs.getBoolean("needEqual", false));
        equalBtn.setOnCheckedChangeListener(this);


        ((TextView) findViewById(R.id.tvQue)).setText(prefs.getString("seq_question", "Doesn't save any question yet."));
        ((TextView) findViewById(R.id.tvAns)).setText(prefs.getString("seq_answer", ""));

        // Three outcomes. Below API 23, or with no fingerprint hardware, the toggle is disabled
        // and the row shows a hardware message. With hardware but no secure lock or no enrolled
        // print, it is disabled with an enrollment message. Otherwise the row flips the toggle.
        // The message is kept in the row's tag for FingerNotSupportClickListener.
        View rlFingerMode = findViewById(R.id.rlFingerMode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager = (KeyguardManager) getSystemService(android.content.Context.KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(android.content.Context.FINGERPRINT_SERVICE);

            if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
                fingerBtn.setClickable(false);
                fingerBtn.setEnabled(false);
                rlFingerMode.setTag("Suitable FingerPrint hardware not detected in your phone");
                rlFingerMode.setOnClickListener(fingerNotSupportClickListener);
            } else {
                if (keyguardManager.isKeyguardSecure() && fingerprintManager.hasEnrolledFingerprints()) {
                    rlFingerMode.setOnClickListener(this);
                    fingerBtn.setChecked(prefs.getBoolean("isFinger", false));
                    fingerBtn.setOnCheckedChangeListener(this);

                } else {
                    rlFingerMode.setTag("Please set atLeast one fingerprint on your phone");
                    rlFingerMode.setOnClickListener(fingerNotSupportClickListener);
                    fingerBtn.setClickable(false);
                    fingerBtn.setEnabled(false);
                }
            }
        } else {
            fingerBtn.setClickable(false);
            fingerBtn.setEnabled(false);
            rlFingerMode.setTag("Suitable FingerPrint hardware not detected in your phone");
            rlFingerMode.setOnClickListener(fingerNotSupportClickListener);
        }

        tvMailId = (TextView) findViewById(R.id.textView5);
        // Shows the default sentence until a recovery email has been stored under "regEmail".
        tvMailId.setText(prefs.getString("regEmail", "you did not set any e-mailId to recover password"));
        tvMailId.setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);

        tvIntervalTime = (TextView) findViewById(R.id.tvIntervalTime);
        tvFDAction = (TextView) findViewById(R.id.tvFDAction);
        tvIntervalTime.setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
        tvFDAction.setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
        // Defaults to 2 when unset. A stored 20 shows "20 sec", and a stored 60 shows "60 sec"
        // here, while the dialog labels it "1 min".
        tvIntervalTime.setText(prefs.getInt("interval", 2) + " sec");

        newPosition = prefs.getInt("selectedPos", 0);
        // Label per saved action. For example, selectedPos 1 with app_name "Notes" shows the
        // action_another_app string followed by "Notes"; any value other than 0 or 1 takes the
        // website branch.
        tvFDAction.setText(newPosition == 0 ? getResources().getString(R.string.action_close_app) : newPosition == 1 ? getResources().getString(R.string.action_another_app) + prefs.getString("app_name", "") : getResources().getString(R.string.action_website) + prefs.getString("URL_Name", ""));


        // Any exception from the sensor lookup is swallowed, leaving accelerometerPresent at its
        // default false, which makes the face-down toggle refuse to turn on.
        try {

            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

            // The first accelerometer in the list is the only one used.
            if (sensors.size() > 0) {
                accelerometerPresent = true;
                accelerometerSensor = sensors.get(0);
            } else
                accelerometerPresent = false;

        } catch (Exception e) {
        }


        // register for accelerometer
        if (isFaceOn) {
            // Registers at creation when face-down was saved as on; onResume also registers after
            // this.
            sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }


        interval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Full-screen translucent dialog whose seven rows each store one interval and
                // close the dialog.
                final Dialog di = new Dialog(Mark_Rob_SettingActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                LayoutInflater lay = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = lay.inflate(R.layout.mark_rob_slideshowinterval, null);

                LinearLayout l1, l2, l3, l4, l5, l6, l7;
                l1 = (LinearLayout) dialogView.findViewById(R.id.lv11);
                l2 = (LinearLayout) dialogView.findViewById(R.id.lv22);
                l3 = (LinearLayout) dialogView.findViewById(R.id.lv33);
                l4 = (LinearLayout) dialogView.findViewById(R.id.lv44);
                l5 = (LinearLayout) dialogView.findViewById(R.id.lv55);
                l6 = (LinearLayout) dialogView.findViewById(R.id.lv66);
                l7 = (LinearLayout) dialogView.findViewById(R.id.lv77);

                // Replaces the shared static typeface that the other labels on this screen also
                // use.
                mark.rob.calculator.applock.Mark_Rob_Utils.tf = Typeface.createFromAsset(getAssets(), "fonts/Raleway-SemiBold.otf");

                ((TextView) dialogView.findViewById(R.id.interval)).setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
                ((TextView) dialogView.findViewById(R.id.one)).setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
                ((TextView) dialogView.findViewById(R.id.two)).setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
                ((TextView) dialogView.findViewById(R.id.four)).setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
                ((TextView) dialogView.findViewById(R.id.eight)).setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
                ((TextView) dialogView.findViewById(R.id.twenty)).setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
                ((TextView) dialogView.findViewById(R.id.fourty)).setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
                ((TextView) dialogView.findViewById(R.id.onemin)).setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);

                di.setContentView(dialogView);
                di.show();

                // Each row sets the label, stores the interval in seconds, and commits before
                // dismissing. The last row stores 60 for "1 min".
                l1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tvIntervalTime.setText("1 sec");
                        edit.putInt("interval", 1);
                        edit.commit();
                        di.dismiss();
                    }
                });
                l2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tvIntervalTime.setText("2 sec");
                        edit.putInt("interval", 2);
                        edit.commit();
                        di.dismiss();

                    }
                });
                l3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tvIntervalTime.setText("4 sec");
                        edit.putInt("interval", 4);
                        edit.commit();
                        di.dismiss();

                    }
                });
                l4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tvIntervalTime.setText("8 sec");
                        edit.putInt("interval", 8);
                        edit.commit();
                        di.dismiss();
                    }
                });
                l5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tvIntervalTime.setText("20 sec");
                        edit.putInt("interval", 20);
                        edit.commit();
                        di.dismiss();
                    }
                });
                l6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tvIntervalTime.setText("40 sec");
                        edit.putInt("interval", 40);
                        edit.commit();
                        di.dismiss();
                    }
                });
                l7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tvIntervalTime.setText("1 min");
                        edit.putInt("interval", 60);
                        edit.commit();
                        di.dismiss();
                    }
                });

            }
        });

    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View view) {

        // Rows that mirror a toggle only flip it, leaving persistence to onCheckedChanged. The
        // other rows start screens or dialogs.
        switch (view.getId()) {


            case R.id.rlBack:

                onBackPressed();

                break;
            case R.id.rlHint:

                Mark_Rob_DialogUtils.showSettingHintDialog(act);

                break;
            case R.id.rl_changePassword:

                startActivity(new Intent(getApplicationContext(), Mark_Rob_ChangePasscodeActivity.class));
                overridePendingTransition(R.anim.activitychange, 0);

                break;
            // This id reaches onClick only in the enrolled-fingerprint branch; elsewhere the row
            // uses fingerNotSupportClickListener.
            case R.id.rlFingerMode:

                fingerBtn.setChecked(!fingerBtn.isChecked());

                break;
            case R.id.rl_uninstall_protection:
                // Clears "isNew" and commits before the uninstall protection screen opens.
                edit.putBoolean("isNew", false);
                edit.commit();
                startActivity(new Intent(getApplicationContext(), Mark_Rob_UninstallProtectionActivity.class));

                break;
            case R.id.rl_recovery:

                // The "fromReset" extra is sent with a request code, so the new email is shown
                // only when that screen returns RESULT_OK.
                Intent itRec = new Intent(getApplicationContext(), Mark_Rob_SetEmailActivity.class);
                itRec.putExtra("fromReset", true);
                this.startActivityForResult(itRec, REQ_SET_EMAIL);
                overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);

                break;

            case R.id.rlFaceDown:

                faceBtn.setChecked(!faceBtn.isChecked());

                break;

            case R.id.rlFaceDownAction:

                // This local FragmentManager shadows the PowerManager field of the same name
                // within this case.
                FragmentManager manager = getFragmentManager();
                // Create the instance of our dialog...
                Mark_Rob_AlertDialogRadio alert = new Mark_Rob_AlertDialogRadio();
                // Set put position information into bundle
                Bundle b = new Bundle();
                // Passes the current action as the "position" argument to the radio dialog.
                b.putInt("position", newPosition);
                // Pass this bundle to Dialog fragment as argument...
                alert.setArguments(b);
                // Show it on screen
                alert.show(manager, "alert_dialog_radio");

                break;

            case R.id.rlEqual:

                equalBtn.setChecked(!equalBtn.isChecked());

                break;

            case R.id.rlNightMode:

                nightBtn.setChecked(!nightBtn.isChecked());

                break;

            case R.id.rl_rateApp:


                // Opens the store listing built from this app's own package name.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));


                break;

            case R.id.btnApplocksettings:

                startActivity(new Intent(getApplicationContext(), Mark_Rob_ApplockSettingActivity.class));
                // The app-lock settings screen starts whether or not an interstitial is ready. The
                // ad is shown only if it has finished loading.
                if (entryInterstitialAd.isLoaded()) {
                    entryInterstitialAd.show();
                }
                overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);

                break;

            default:
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Most cases only put values, and the single commit at the end saves them; the face case
        // also commits inside its branches.
        switch (buttonView.getId()) {

            case R.id.stealth_btn:
                edit.putBoolean("stealthMode", isChecked);
                break;
            case R.id.equal_btn:
                edit.putBoolean("needEqual", isChecked);
                if (isChecked) {
                    Toast.makeText(getApplicationContext(), "Remember to press = button after enter correct password into calculator", 2000).show();
                }
                break;
            case R.id.finger_btn:
                edit.putBoolean("isFinger", isChecked);

                if (!isChecked) {
                    Toast.makeText(getApplicationContext(), "Fingerprint Disabled", 2000).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Fingerprint enabled for calculator and App lock", 2000).show();
                }
                break;
            case R.id.face_btn:

                if (isChecked) {
                    // With no accelerometer, the toggle is reset to false. That calls this method
                    // again with false, which stores faceDown false and unregisters the listener.
                    if (!accelerometerPresent) {
                        Toast.makeText(getApplicationContext(), "Accelerometer sensor is not preset to avail this function.", 2000).show();
                        faceBtn.setChecked(false);
                    } else {
                        edit.putBoolean("faceDown", true);
                        edit.commit();
                        // isFaceOn follows the toggle, so onStop and onResume undo and redo this
                        // registration.
                        isFaceOn = true;
                        sensorManager.registerListener(accelerometerListener,
                                accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    }
                } else {
                    edit.putBoolean("faceDown", false);
                    edit.commit();
                    isFaceOn = false;
                    sensorManager.unregisterListener(accelerometerListener);
                }
                break;
            case R.id.night_btn:


                // Updates the static flag so other screens reading it see the change without
                // reloading preferences.
                mark.rob.calculator.applock.Mark_Rob_Utils.isNightMode = isChecked;
                edit.putBoolean("isNightMode", isChecked);

                if (!isChecked) {
                    // Turning off only fades the overlay to alpha 0 and leaves it visible. Turning
                    // on sets it visible first, because onCreate left it GONE.
                    vNightMode.animate().alpha(0);
                } else {
                    vNightMode.setVisibility(View.VISIBLE);
                    vNightMode.animate().alpha(1);
                }

                break;
            default:
                break;
        }

        edit.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The label is re-read only after an OK result; a cancelled email screen leaves the old
        // text.
        if (requestCode == REQ_SET_EMAIL && resultCode == RESULT_OK) {
            tvMailId.setText(prefs.getString("regEmail", ""));
        }

    }

    /**
     * Short toast helper using this activity as the context.
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onPositiveClick(int position) {

        // Oldposition starts as the chosen option. The app and URL cases then overwrite it based
        // on value.
        Oldposition = position;

        switch (position) {

            // The close-app choice is saved at once with the "CLS_APP" marker; no further dialog
            // is needed.
            case 0:
                newPosition = 0;
                edit.putString("CloseAppIns","CLS_APP");
                edit.putInt("selectedPos", newPosition);
                edit.commit();
                tvFDAction.setText(getResources().getString(R.string.action_close_app));

                break;


            case 1:

                // The app list dialog only saves selectedPos when an item is tapped. value is read
                // as soon as the dialog is shown, so it still holds whatever an earlier pick or
                // launch left there.
                installedApplications();
                Oldposition = value == true ? newPosition : position;

                break;


            case 2:

                // Same pattern: the URL dialog saves only on a valid OK, and value is read right
                // after the dialog is shown.
                URLLaunch();
                Oldposition = value == true ? newPosition : position;

                break;


            default:

                break;
        }
    }

    /**
     * value is set true by an app pick or a face-down URL launch, and false by an invalid URL or a
     * URL cancel; onPositiveClick reads it.
     */
    boolean value = false;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void URLLaunch() {

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle("New Website");
        // The buttons get null listeners here and are replaced in onShow, so a positive click does
        // not dismiss the dialog automatically, and an invalid URL keeps it open.
        builder.setMessage("Enter your URL here")
                .setPositiveButton("OK", null)
                .setNegativeButton("CANCEL", null);
        // Back and outside touches cannot close the dialog; only the two buttons can.
        builder.setCancelable(false);

        final EditText input = new EditText(getApplicationContext());
        input.setTextColor(Color.BLACK);
        input.setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // The EditText is set on the created dialog rather than the builder, before show.
        final AlertDialog alertDialog = builder.create();
        alertDialog.setView(input);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                // getButton returns the buttons only once the dialog is showing, which is why the
                // listeners are attached in onShow.
                Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = input.getEditableText().toString();

                        if (Patterns.WEB_URL.matcher(url).matches()) {

                            if (!(url.startsWith("https://") || url.startsWith("http://"))) {

                                url = "http://" + url;
                            }
                            UrlName = url;
                            dialog.dismiss();
                            newPosition = 2;
                            edit.putString("URL_Name", UrlName);
                            edit.putInt("selectedPos", newPosition);
                            edit.commit();
                            tvFDAction.setText(getResources().getString(R.string.action_website) + url);

                        } else {
                            // On an invalid URL the dialog stays open for another try, and
                            // Oldposition is set to 2.
                            Toast.makeText(getApplicationContext(), "INVALID URL", 2000).show();
                            value = false;
                            Oldposition = 2;
                        }
                        // index becomes 2 whether or not the URL was accepted.
                        index = 2;
                    }
                });

                Button btnNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel stores nothing, so selectedPos and the action label keep their
                        // previous values.
                        alertDialog.dismiss();
                        value = false;
                    }
                });
            }
        });

        alertDialog.show();

    }

    //Dialog to show installed app for face down function
    public void installedApplications() {
        final Dialog apps;
        ListView mListAppInfo;

        // The adapter gets only launchable apps, from getInstalledApplication.
        Mark_Rob_AppChooserAdapter adapter = new Mark_Rob_AppChooserAdapter(this, getInstalledApplication(this), getPackageManager());

        apps = new Dialog(this);
        apps.setContentView(R.layout.mark_rob_app_layout);
        mListAppInfo = (ListView) apps.findViewById(R.id.lvApp);
        mListAppInfo.setAdapter(adapter);
        mListAppInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The item is read back from the list's own adapter and cast to ApplicationInfo.
                ApplicationInfo appInfo = (ApplicationInfo) ((Mark_Rob_AppChooserAdapter) parent.getAdapter()).getItem(pos);
                PackageName = appInfo.packageName;
                edit.putString("Package_Name", PackageName);
                edit.putString("app_name", appInfo.loadLabel(getPackageManager()).toString());
                // value becomes true here, so a later choice of the app or URL option sets
                // Oldposition from newPosition.
                value = true;
                newPosition = 1;
                edit.putInt("selectedPos", newPosition);
                edit.commit();
                index = 1;
                apps.dismiss();
                // The label is rebuilt from the "app_name" value committed just above.
                tvFDAction.setText(getResources().getString(R.string.action_another_app) + prefs.getString("app_name", ""));
            }
        });
        apps.show();
    }

    /**
     * Keeps only packages that have a launch intent, so components without a launcher entry are
     * dropped. If no app qualifies, the list is empty and the dialog shows no rows.
     */
    public List<ApplicationInfo> getInstalledApplication(Context c) {
        PackageManager pm = c.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        List<ApplicationInfo> userAppInfos = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo appInfo : apps) {
            if (pm.getLaunchIntentForPackage(appInfo.packageName) != null) {
                userAppInfos.add(appInfo);
            }
        }
        return userAppInfos;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openIntervalChooser() {

        // options and timeInSecs are parallel arrays: the tapped index picks both. For example,
        // index 4 shows "20 sec" and stores 20.
        final CharSequence[] options = {"1 sec", "2 sec", "4 sec", "8 sec", "20 sec", "40 sec", "1 min"};

        final int[] timeInSecs = {1, 2, 4, 8, 20, 40, 60};

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(Mark_Rob_SettingActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(Mark_Rob_SettingActivity.this);
        }
        builder.setTitle("Select Slideshow Interval");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                tvIntervalTime.setText(options[which]);
                edit.putInt("interval", timeInSecs[which]);
                edit.commit();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private SensorEventListener accelerometerListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[2] is the z-axis acceleration in m/s². Lying face up reads about +9.8 and
            // face down about -9.8. For example, -9.7 passes the check, while 9.8 or -8.5 returns
            // early.
            float z_value = event.values[2];
            // only a face-down reading (z between -10 and -9) triggers the action, once
            if ((z_value > 9f && z_value < 10f) || !(z_value > -10f && z_value < -9f) || isOpened)
                return;

            // Set before the action runs, so later readings return early; this instance triggers
            // at most once.
            isOpened = true;
            // The three checks are separate ifs, but none of the branches changes newPosition to
            // another action, so only one branch runs.
            if (newPosition == 1) {
                mark.rob.calculator.applock.Mark_Rob_Utils.launchApp(getApplicationContext(),getPackageManager(),prefs.getString("Package_Name", null));
            }
            if (newPosition == 2) {
                // Opens the URL saved by the website dialog through a view intent.
                URLInput = prefs.getString("URL_Name", null);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLInput)));
                value = true;
                newPosition = 2;
            }
            if (newPosition == 0) {
                // A home intent sends the user to the launcher, moving this app to the background.
                final Intent it_Home = new Intent(Intent.ACTION_MAIN);
                it_Home.addCategory(Intent.CATEGORY_HOME);
                it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it_Home);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };


    /**
     * Runs on the Timer's thread one second after onStop. Every exception is caught and printed,
     * so a failure here does not end the process.
     */
    class ExitCheckTask extends TimerTask {

        @Override
        public void run() {

            try {

                // Finishes the main screen and this one when a call is ringing or the reported
                // foreground package is not this app.
                if (mark.rob.calculator.applock.Mark_Rob_Utils.isRinging(tmanager) || !mark.rob.calculator.applock.Mark_Rob_Utils.getInActivityProcess(getApplicationContext()).equals(getPackageName())) {

                    Mark_Rob_MainActivity.main.finish();
                    Mark_Rob_SettingActivity.this.finish();
                }

                // With the screen off, it starts the calculator screen and finishes both of these,
                // so the calculator is the screen that comes back on return.
                if (!mark.rob.calculator.applock.Mark_Rob_Utils.isScreenOn(manager)) {

                    startActivity(new Intent(getApplicationContext(),Mark_Rob_CalculatorActivity.class));
                    Mark_Rob_MainActivity.main.finish();
                    Mark_Rob_SettingActivity.this.finish();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * One shared instance serves every unsupported-fingerprint branch in onCreate.
     */
    View.OnClickListener fingerNotSupportClickListener = new FingerNotSupportClickListener();

    class FingerNotSupportClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Shows the message stored in the clicked row's tag by onCreate.
            Toast.makeText(getApplicationContext(), (String) v.getTag(), Toast.LENGTH_LONG).show();
        }
    }
}
