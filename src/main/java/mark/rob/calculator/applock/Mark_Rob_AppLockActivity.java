package mark.rob.calculator.applock;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;

import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_ResetActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

/**
 * The passcode lock screen, shown over a locked app (or over Wi-Fi / Bluetooth being switched on)
 * when the lock type is passcode. The passcode is the one Mark_Rob_SetAppPwdActivity saves in
 * pref "password". The right code lets the app through; a wrong one is refused.
 */
public class Mark_Rob_AppLockActivity extends Activity implements View.OnClickListener {

    static final int[] KEY_IDS = {R.id.applock_key_0, R.id.applock_key_1, R.id.applock_key_2,
            R.id.applock_key_3, R.id.applock_key_4, R.id.applock_key_5, R.id.applock_key_6,
            R.id.applock_key_7, R.id.applock_key_8, R.id.applock_key_9};
    static final int PASSCODE_LENGTH = 4;

    SharedPreferences prefs;
    String packName;
    boolean fromAccess, wifiLock, btLock;
    StringBuilder entered = new StringBuilder();
    TextView tvDots, tvInfo;
    AudioManager audioManager;
    Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mark_rob_app_lock);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        fromAccess = getIntent().getBooleanExtra("fromAccess", false);
        wifiLock = getIntent().getBooleanExtra("wifiLock", false);
        btLock = getIntent().getBooleanExtra("btLock", false);
        if (wifiLock)
            packName = "com.wifi";
        else if (btLock)
            packName = "com.bt";
        else
            packName = fromAccess ? Mark_Rob_WindowChangeDetectingService.pack : Mark_Rob_MyAppLockService.pack;

        File file = new File(getFilesDir() + "/lock_bg.jpg");
        Glide.with(getApplicationContext())
                .load(file)
                .centerCrop()
                .dontAnimate()
                .error(R.drawable.lock_bg)
                .signature(new StringSignature(String.valueOf(file.lastModified())))
                .placeholder(new ColorDrawable(Color.DKGRAY))
                .into((ImageView) findViewById(R.id.applock_lock_bg));

        ImageView ivIcon = (ImageView) findViewById(R.id.applock_lock_icon);
        TextView tvName = (TextView) findViewById(R.id.applock_lock_name);
        if (wifiLock) {
            ivIcon.setImageResource(R.drawable.wifi);
            tvName.setText("Wifi");
        } else if (btLock) {
            ivIcon.setImageResource(R.drawable.bluetooth);
            tvName.setText("Bluetooth");
        } else {
            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo(packName, 0);
                ivIcon.setImageDrawable(info.loadIcon(getPackageManager()));
                tvName.setText(info.loadLabel(getPackageManager()));
            } catch (Exception e) {
                ivIcon.setVisibility(View.GONE);
            }
        }

        tvInfo = (TextView) findViewById(R.id.applock_lock_info);
        tvDots = (TextView) findViewById(R.id.applock_lock_dots);
        tvInfo.setTypeface(Mark_Rob_Utils.tf);
        tvName.setTypeface(Mark_Rob_Utils.tf);
        for (int id : KEY_IDS)
            findViewById(id).setOnClickListener(this);
        findViewById(R.id.applock_key_del).setOnClickListener(this);
        findViewById(R.id.applock_lock_forgot).setOnClickListener(new ForgotClickListener());
    }

    @Override
    public void onClick(View v) {
        // Key sound and vibration follow the app-lock settings (sound on, vibration off by default).
        if (prefs.getBoolean("sound_flag_app", true))
            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, -1);
        if (prefs.getBoolean("vib_flag_app", false) && vibrator != null)
            vibrator.vibrate(40);

        if (v.getId() == R.id.applock_key_del) {
            if (entered.length() > 0)
                entered.setLength(entered.length() - 1);
        } else if (entered.length() < PASSCODE_LENGTH) {
            for (int i = 0; i < KEY_IDS.length; i++) {
                if (KEY_IDS[i] == v.getId())
                    entered.append(i);
            }
        }
        showDots(tvDots, entered.length());
        if (entered.length() == PASSCODE_LENGTH)
            checkPasscode();
    }

    static void showDots(TextView tv, int count) {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < PASSCODE_LENGTH; i++)
            dots.append(i < count ? '\u25CF' : '\u25CB');
        tv.setText(dots);
    }

    void checkPasscode() {
        if (entered.toString().equals(prefs.getString("password", null))) {
            unlock();
        } else {
            entered.setLength(0);
            showDots(tvDots, 0);
            tvInfo.setText("Wrong passcode, try again");
        }
    }

    /**
     * Lets the locked app through: Wi-Fi or Bluetooth is switched back on, an app leaves the
     * locked list of the service that locked it.
     */
    void unlock() {
        try {
            if (wifiLock) {
                prefs.edit().putBoolean("wifiDisabled", false).commit();
                ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
            } else if (btLock) {
                prefs.edit().putBoolean("btDisabled", false).commit();
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "not able to start " + (wifiLock ? "WiFi" : "Bluetooth"), Toast.LENGTH_SHORT).show();
        }
        if (!wifiLock && !btLock && packName != null) {
            if (fromAccess) {
                Mark_Rob_WindowChangeDetectingService.locked_list.remove(packName);
            } else {
                Intent itRemoveApp = new Intent(Mark_Rob_Utils.ACTION_REMOVE_APP);
                itRemoveApp.putExtra("packName", packName);
                sendBroadcast(itRemoveApp);
            }
        }
        finish();
    }

    class ForgotClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent it = new Intent(getApplicationContext(), Mark_Rob_ResetActivity.class);
            it.putExtra("isFromReset", true);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The locked app stays hidden: back goes to the home screen.
        Intent it = new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_HOME);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(it);
        finish();
    }

    @Override
    protected void onPause() {
        // A new lock request always starts a fresh screen for the app then in front.
        finish();
        super.onPause();
    }
}
