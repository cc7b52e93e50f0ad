/*
 * Enforces the "wifiLock" and "btLock" preferences from Wi-Fi and Bluetooth state broadcasts. When
 * Wi-Fi is enabled, or Bluetooth starts turning on, the receiver switches Wi-Fi off, or Bluetooth
 * off if "btDisabled" is still true. One second later, if the radio is off, it opens a lock screen
 * with an extra naming the radio. That screen is the pattern compare activity when "isPattern" is
 * set, and Mark_Rob_AppLockActivity otherwise. The receiver only writes true to "wifiDisabled" and
 * "btDisabled", on the Wi-Fi disabled and Bluetooth on states.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import mark.rob.applock.lockpattern.Mark_Rob_LockPatternActivity;
import mark.rob.calculator.applock.Mark_Rob_AppLockActivity;

public class Mark_Rob_WifiBluetoothReceiver extends BroadcastReceiver {
	String TAG = getClass().getSimpleName();
	/**
	 * Holds the context of the latest broadcast for the delayed runnables and for confirmPattern.
	 */
	private Context mContext;
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		final SharedPreferences.Editor edit = prefs.edit();
		final boolean wifiLock = prefs.getBoolean("wifiLock", false);
		boolean btLock = prefs.getBoolean("btLock", false);
		if (intent.getAction().equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			if (wifiLock){
				// The WIFI_STATE_UNKNOWN default matches neither branch, so such broadcasts change
				// nothing.
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				if(wifiState ==  WifiManager.WIFI_STATE_DISABLED){
					edit.putBoolean("wifiDisabled", true);
					edit.commit();
				}
				else if(wifiState == WifiManager.WIFI_STATE_ENABLED){
					final WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
					// The default is true, so with no stored value an enable is reversed.
					if(prefs.getBoolean("wifiDisabled", true)){
					wifiManager.setWifiEnabled(false);
					// The Handler uses the looper of the thread running onReceive, so the check
					// runs 1000 ms later, after onReceive has returned.
					Handler handler = new Handler();
			           handler.postDelayed(new Runnable() {
						public void run() {
							// The lock screen opens only if Wi-Fi is still off after the delay. If
							// it is back on, nothing happens.
							if(!wifiManager.isWifiEnabled()){
								if(prefs.getBoolean("isPattern", false)){
									confirmPattern(prefs,"com.wifi");
								}else{

									 Intent it = new Intent(mContext, Mark_Rob_AppLockActivity.class);
									 // NEW_TASK is needed because the activity is started from a
									 // receiver context, not an Activity.
									 it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									 it.putExtra("wifiLock", true);
									 mContext.startActivity(it);
								}
							}
						}
			           }, 1000);
					}
				}
			}
		}else if(intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)){
			if(btLock){
				// The ERROR default and the two off states match no action, so they do nothing.
				switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR)) {
				case BluetoothAdapter.STATE_OFF:
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					break;
				case BluetoothAdapter.STATE_ON:
					edit.putBoolean("btDisabled", true);
					edit.commit();
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					
				if(prefs.getBoolean("btDisabled", true)){
					 bluetoothAdapter.disable();
				}
				// Unlike the Wi-Fi branch, the delayed check is posted even when disable() was
				// skipped, so the lock screen opens whenever the adapter reads off after 1 s.
				Handler handler = new Handler();
		           handler.postDelayed(new Runnable() {
					public void run() {
						if(!bluetoothAdapter.isEnabled()){
							if(prefs.getBoolean("isPattern", false)){
								confirmPattern(prefs,"com.bt");
							}else{

								 Intent it = new Intent(mContext, Mark_Rob_AppLockActivity.class);
								 it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								 it.putExtra("btLock", true);
								 mContext.startActivity(it);
							}
						}
					}
		           }, 1000);
			        break;
				}				
			}
		}
	}
	/**
	 * "com.wifi" adds the wifiLock extra, and any other value adds btLock. The PendingIntent to
	 * Mark_Rob_ResetActivity, with isFromReset and request code 12345, is passed as the pattern
	 * screen's forgot-pattern action.
	 */
	private void confirmPattern(SharedPreferences prefs,String packageName) {
		Intent resetIntent = new Intent(mContext, Mark_Rob_ResetActivity.class);
		resetIntent.putExtra("isFromReset", true);
		PendingIntent pi = PendingIntent.getActivity(mContext,12345, resetIntent,Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent patternIntent = new Intent(Mark_Rob_LockPatternActivity.ACTION_COMPARE_PATTERN, null,mContext, Mark_Rob_LockPatternActivity.class);
		patternIntent.putExtra("packName",packageName);
		patternIntent.putExtra("isStealthMode", prefs.getBoolean("stealthMode", false));
		patternIntent.putExtra("isFromLock", true);
		if(packageName.equals("com.wifi")){
			patternIntent.putExtra("wifiLock", true);
		}else{
			patternIntent.putExtra("btLock", true);
		}
		// NEW_TASK is needed because mContext is not an Activity. NO_ANIMATION shows the pattern
		// screen without a transition.
		patternIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		patternIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		patternIntent.putExtra(Mark_Rob_LockPatternActivity.EXTRA_PENDING_INTENT_FORGOT_PATTERN, pi);
		mContext.startActivity(patternIntent);
	}
}
