package mark.rob.calculator.applock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

/**
 * Sets the app-lock passcode: four digits entered twice, saved in pref "password" (which
 * Mark_Rob_AppLockActivity checks), RESULT_OK. With extra "isFromReset" it changes the passcode
 * already in use.
 */
public class Mark_Rob_SetAppPwdActivity extends Activity implements View.OnClickListener {

    SharedPreferences prefs;
    StringBuilder entered = new StringBuilder();
    String firstEntry;
    TextView tvDots, tvInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mark_rob_set_app_pwd);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        TextView tvTitle = (TextView) findViewById(R.id.applock_pwd_title);
        tvTitle.setText(getIntent().getBooleanExtra("isFromReset", false) ? "Change Passcode" : "Set Passcode");
        tvTitle.setTypeface(Mark_Rob_Utils.tf);
        tvInfo = (TextView) findViewById(R.id.applock_pwd_info);
        tvInfo.setTypeface(Mark_Rob_Utils.tf);
        tvDots = (TextView) findViewById(R.id.applock_pwd_dots);

        for (int id : Mark_Rob_AppLockActivity.KEY_IDS)
            findViewById(id).setOnClickListener(this);
        findViewById(R.id.applock_key_del).setOnClickListener(this);
        findViewById(R.id.applock_pwd_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.applock_key_del) {
            if (entered.length() > 0)
                entered.setLength(entered.length() - 1);
        } else if (entered.length() < Mark_Rob_AppLockActivity.PASSCODE_LENGTH) {
            for (int i = 0; i < Mark_Rob_AppLockActivity.KEY_IDS.length; i++) {
                if (Mark_Rob_AppLockActivity.KEY_IDS[i] == v.getId())
                    entered.append(i);
            }
        }
        Mark_Rob_AppLockActivity.showDots(tvDots, entered.length());
        if (entered.length() == Mark_Rob_AppLockActivity.PASSCODE_LENGTH)
            onPasscodeEntered();
    }

    void onPasscodeEntered() {
        String code = entered.toString();
        entered.setLength(0);
        Mark_Rob_AppLockActivity.showDots(tvDots, 0);
        if (firstEntry == null) {
            firstEntry = code;
            tvInfo.setText("Enter the passcode again to confirm");
        } else if (firstEntry.equals(code)) {
            prefs.edit().putString("password", code).commit();
            setResult(RESULT_OK);
            finish();
        } else {
            firstEntry = null;
            tvInfo.setText("Enter a new 4-digit passcode");
            Toast.makeText(this, "Passcodes did not match, try again", Toast.LENGTH_SHORT).show();
        }
    }
}
