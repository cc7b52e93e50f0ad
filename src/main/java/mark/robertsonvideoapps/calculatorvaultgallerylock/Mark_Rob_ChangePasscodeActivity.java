/*
 * Lets the user replace the passcode stored under "mpass" in the default shared preferences, after
 * entering the old passcode and the new one twice. Save checks the fields in a fixed order and
 * shows the first failure as a toast. Only when every check passes is the new value committed and
 * the screen closed. On pause, a half-second timer checks for a ringing call, another app in front
 * or a screen turned off, and then finishes this screen together with the settings and main
 * activities through their static references.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import mark.rob.calculator.applock.Mark_Rob_Utils;

public class Mark_Rob_ChangePasscodeActivity extends Activity {
    PowerManager manager;
    TelephonyManager tmanager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mark_rob_change_passcode);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // One editor is created here and reused for every Save click.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor edit = prefs.edit();
        final EditText oldPwd = (EditText) findViewById(R.id.old_pwd);
        final EditText newPwd = (EditText) findViewById(R.id.new_pwd);
        final EditText rptPwd = (EditText) findViewById(R.id.repeat_pwd);

        oldPwd.setTypeface(Mark_Rob_Utils.tf);
        newPwd.setTypeface(Mark_Rob_Utils.tf);
        rptPwd.setTypeface(Mark_Rob_Utils.tf);

        Button save =(Button)findViewById(R.id.rlSave);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MONTSERRAT-REGULAR.TTF");
        TextView textView1 = (TextView) findViewById(R.id.textView1);
        textView1.setTypeface(font);

        TextView textView2 = (TextView) findViewById(R.id.textView2);
        textView2.setTypeface(font);

        TextView textView20 = (TextView) findViewById(R.id.textView20);
        textView20.setTypeface(font);

        TextView textView26 = (TextView) findViewById(R.id.textView26);
        textView26.setTypeface(font);

        TextView textView3 = (TextView) findViewById(R.id.textView1);
        textView3.setTypeface(font);

        save.setTypeface(Mark_Rob_Utils.tf);
        save.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Falls back to "0" when no passcode has been saved, so an old entry of "0" passes
                // the check in that case.
                String mPass = prefs.getString("mpass", "0");
                String oldP = oldPwd.getText().toString();
                String newP = newPwd.getText().toString();
                String rptP = rptPwd.getText().toString();

                // Checks run in this order: old passcode empty, new passcode empty, repeat empty,
                // repeat mismatch, then wrong old passcode. For example, with "1111" stored,
                // entering old "1234", new "5" and repeat "5" passes the mismatch check and stops
                // at the old-passcode check.
                if (oldP.length() < 1) {
                    showToast("Please Enter Old Password");
                } else if (newP.length() < 1) {
                    showToast("Please Enter New Password");
                } else if (rptP.length() < 1) {
                    showToast("Please reEnter Password");
                } else if (!rptP.equals(newP)) {
                    showToast("Repeat password did not matched.");
                } else if(!mPass.equals(oldP)) {
                    showToast("Please Enter valid old Password.");
                } else {
                    // commit writes synchronously, so the new passcode is stored before finish()
                    // closes the screen.
                    edit.putString("mpass", newP);
                    edit.commit();
                    showToast("Password Saved.");
                    finish();
                }
            }
        });

        findViewById(R.id.rlBack).setOnClickListener(new onback());
    }
    class onback implements OnClickListener {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, 2000).show();
    }

    @Override
    protected void onResume() {
        overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (tmanager != null) {
            Timer timer = new Timer();
            // The check runs 500 ms after the pause, on the timer's background thread.
            timer.schedule(new ontimer(), 500);
        }
        overridePendingTransition(android.R.anim.fade_in, R.anim.slidedown);
        super.onPause();
    }
    class ontimer extends TimerTask {

        @Override
        public void run() {
            try {
                // A ringing call, or a foreground package other than this app's, closes the
                // settings activity, the main activity and this activity. Exceptions are printed,
                // not rethrown.
                if (tmanager.getCallState() == TelephonyManager.CALL_STATE_RINGING|| !Mark_Rob_Utils.getInActivityProcess(getApplicationContext()).equals(getPackageName())) {
                    Mark_Rob_SettingActivity.act.finish();
                    Mark_Rob_MainActivity.main.finish();
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This check sits outside the try block, so it still runs when the first check throws.
            // It starts the calculator before finishing the three activities.
            if (!Mark_Rob_Utils.isScreenOn(manager)) {
                startActivity(new Intent(getApplicationContext(), Mark_Rob_CalculatorActivity.class));
                Mark_Rob_SettingActivity.act.finish();
                Mark_Rob_MainActivity.main.finish();
                finish();
            }
        }

    }
}
