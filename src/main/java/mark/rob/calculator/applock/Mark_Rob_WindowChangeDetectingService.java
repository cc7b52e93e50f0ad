/*
 * Accessibility service that watches window-state changes and shows a lock screen when a package
 * from the locked list comes to the front. onServiceConnected loads preferences and the locked
 * list, limits events to window-state changes and registers a receiver that reloads the list on
 * screen-off. Each event is matched against the resolved home launcher: a locked, non-home package
 * that was not the last one prompted opens either the pattern screen or Mark_Rob_AppLockActivity,
 * while home resets lastPack. The static pack and locked_list fields are shared, and refreshList
 * replaces the list and clears lastPack.
 */
package mark.rob.calculator.applock;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;

import mark.rob.applock.lockpattern.Mark_Rob_LockPatternActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_ResetActivity;

public class Mark_Rob_WindowChangeDetectingService extends AccessibilityService {
	SharedPreferences prefs;
	/**
	 * Set to the package being locked just before a lock screen is started.
	 */
	public static String pack;
    /**
     * Replaced as a whole by refreshList with the packages the database marks as locked.
     */
    public static ArrayList<String> locked_list = new ArrayList<String>();
	AEScreenOnOffReceiver mReceiver;

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void onServiceConnected() {
		super.onServiceConnected();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		refreshList();
		// Set the type of events that this service wants to listen to. Others
		// won't be passed to this service.
		AccessibilityServiceInfo config = new AccessibilityServiceInfo();
		config.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;

		// Set the type of feedback your service will provide.
		config.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			config.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
		}

		setServiceInfo(config);

		 IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		 mReceiver = new AEScreenOnOffReceiver();
		 registerReceiver(mReceiver, filter);
	}

	private String currentHomePackage = "";
	/**
	 * Stops repeated prompts for one package; cleared by home, any package containing "systemui"
	 * and refreshList.
	 */
	String lastPack = "";
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
			// A window change may name no package: there is nothing to lock.
			if(event.getPackageName() == null) return;
			String current = event.getPackageName().toString();
			if(current.equals(getPackageName())) return;
		
			if(prefs.getBoolean("isFrozen",false)) return;
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			// Resolved on every event, so a change of default launcher is picked up without
			// restarting the service.
			currentHomePackage = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
			if(!current.equals(currentHomePackage)){
				if(current.contains("systemui"))
					lastPack = "";
				// Example: locked app A comes up, so a prompt is shown and lastPack becomes A; a
				// later window event from A shows nothing; after home clears lastPack, A prompts
				// again.
				if (locked_list.contains(current) && !lastPack.equals(current)) {
					pack = current;
					lastPack = current;
					if(prefs.getBoolean("isPattern",false))
						confirmPattern(current);
					else {
						Intent it = new Intent(getApplicationContext(),Mark_Rob_AppLockActivity.class);
						it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						it.putExtra("fromAccess",true);
						getApplicationContext().startActivity(it);
					}
				}
			} else {
				lastPack = "";
				// With the "immediately" preference on, which is the default, the list is reloaded
				// on each return home, so locking changes apply without waiting for screen-off.
				if(prefs.getBoolean("immediately",true))
					refreshList();
			}
		}
	}
	
	private void confirmPattern(String packName) {
		Intent pIntent = new Intent(getApplicationContext(),Mark_Rob_ResetActivity.class);
		pIntent.putExtra("isFromReset",true);
		// FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same request code and
		// replaces it with this one.
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 12345, pIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		Intent intent = new Intent(Mark_Rob_LockPatternActivity.ACTION_COMPARE_PATTERN, null, getApplicationContext(), Mark_Rob_LockPatternActivity.class);
		intent.putExtra("packName",packName);
		intent.putExtra("isStealthMode",prefs.getBoolean("stealthMode",false));
		intent.putExtra("isFromLock",true);
		intent.putExtra("fromAccess",true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra(Mark_Rob_LockPatternActivity.EXTRA_PENDING_INTENT_FORGOT_PATTERN, pi);
		startActivity(intent);
	}

	@Override
	public void onInterrupt() {
		Log.i("CurrentActivity", "Service interrupt");
	}

	@Override
	public void onDestroy() {
		Log.i("CurrentActivity", "Service Destroy");
		// Starts Mark_Rob_MyAppLockService before teardown; the unregister is wrapped so a
		// receiver that was never registered does not break destruction.
		startService(new Intent(getApplicationContext(),Mark_Rob_MyAppLockService.class));
		try {
			if(mReceiver != null){
				unregisterReceiver(mReceiver);
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i("CurrentActivity", "Service unbind");
		return super.onUnbind(intent);
	}
	
	class AEScreenOnOffReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
				refreshList();
		}};

	/**
	 * Builds a new database helper on each call; clearing lastPack means that after a screen-off
	 * reload, a locked app that was already open prompts again.
	 */
	public void refreshList() {
		Mark_Rob_DBHelper dbhelper = new Mark_Rob_DBHelper(getApplicationContext());
        locked_list = dbhelper.getApsHasStateTrue();
        lastPack = "";
	}
}
