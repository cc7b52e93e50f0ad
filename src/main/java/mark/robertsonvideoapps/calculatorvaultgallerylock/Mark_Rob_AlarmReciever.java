package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import mark.rob.calculator.applock.Mark_Rob_MyAppLockService;
import mark.rob.calculator.applock.Mark_Rob_Utils;

/**
 * Fires when the app-lock freeze chosen in the app-lock settings runs out and turns the lock back
 * on, as the settings' "enable" row does.
 */
public class Mark_Rob_AlarmReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean("startApplock", true);
        edit.putBoolean("isFrozen", false);
        edit.commit();
        // With accessibility on, that service does the locking and reads isFrozen itself.
        if (!Mark_Rob_Utils.isAccessibilitySettingsOn(context)) {
            context.startService(new Intent(context, Mark_Rob_MyAppLockService.class));
            context.sendBroadcast(new Intent(Mark_Rob_Utils.ACTION_UPDATE));
        }
    }
}
