package mark.rob.calculator.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Joins the app-lock settings' "Lock new apps" toggle ("instaLock"): a newly installed app, not
 * the update of one, is stored as locked, and a running lock service is told to reload its list.
 */
public class Mark_Rob_NewAppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("instaLock", false)
                || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }
        new Mark_Rob_DBHelper(context).updateApp(intent.getData().getSchemeSpecificPart(), 1);
        context.sendBroadcast(new Intent(Mark_Rob_Utils.ACTION_UPDATE));
    }
}
