/*
 * Shows an uninstall-protection toggle tied to whether the app's device admin component is active,
 * with a banner ad. Turning the toggle on opens a full-screen explanation dialog whose OK button
 * starts the system's add-device-admin screen. Declining or cancelling turns the toggle back off,
 * and turning it off removes the admin. When the "faceDown" preference is set, an accelerometer
 * listener runs the action stored under "selectedPos" once the phone lies face down. On stop, a
 * timer task checks a second later for a ringing call, another app in front or the screen going
 * off, and then closes the app's screens or returns to the calculator.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

import mark.rob.calculator.applock.Mark_Rob_Utils;
import mark.rob.deviceadmin.Mark_Rob_MyAdmin;

public class Mark_Rob_UninstallProtectionActivity extends Activity implements
		CompoundButton.OnCheckedChangeListener {
	ToggleButton uninstall;
	DevicePolicyManager dvM;
	ComponentName cmpName;

	/**
	 * Request code for the add-device-admin screen, matched in onActivityResult.
	 */
	static final int RESULT_ENABLE = 1;
	/**
	 * Set on the first face-down reading, so the configured action runs at most once per activity
	 * instance.
	 */
	boolean isOpened;
	/**
	 * Action index read from "selectedPos": 0 opens the home screen, 1 launches the stored
	 * package, 2 opens the stored URL.
	 */
	public int newPosition;
	SharedPreferences prefs;
	String URLInput;

	TelephonyManager tmanager;
	/**
	 * True while the system admin screen is in front, so MonitorTask does not close the app for
	 * that switch; it is cleared in onStart and onActivityResult.
	 */
	boolean stayOpen;

	PowerManager manager;
	private SensorEventListener accelerometerListener = new AccelerometerListener();
	SensorManager sensorManager;
	Sensor accelerometerSensor;
    Dialog di;
	@Override
	public void onStart() {
		super.onStart();
		stayOpen = false;
	}

	@Override
	protected void onStop() {
		try {
			if (sensorManager != null) {
				// The listener is unregistered on stop and registered again in onResume, so
				// face-down readings are handled only while the activity is started.
				sensorManager.unregisterListener(accelerometerListener);
			}
		} catch (Exception e) {
		}
		// MonitorTask runs once, one second after stop, on the timer's own background thread.
		if (tmanager != null) {
			Timer timer = new Timer();
			timer.schedule(new MonitorTask(), 1000);
		}

		super.onStop();
	}

	@Override
	protected void onPause() {
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mark_rob_uninstall_protection);
		AdView banAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		banAdView.loadAd(adRequest);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Mark_Rob_Utils.setViewNightMode(findViewById(R.id.viewNightMode));
		findViewById(R.id.rlstart).setOnClickListener(new RowClickListener());
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		dvM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		cmpName = new ComponentName(this, Mark_Rob_MyAdmin.class);
		manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		uninstall = (ToggleButton) findViewById(R.id.uninstall_toggle);
		// The checked state is set before the listener is attached, so restoring it here neither
		// opens the dialog nor removes the admin.
		boolean active = dvM != null && dvM.isAdminActive(cmpName);
		uninstall.setChecked(active);
		uninstall.setOnCheckedChangeListener(this);
		findViewById(R.id.rlBack).setOnClickListener(new BackClickListener());
		((TextView) findViewById(R.id.textView1))
				.setTypeface(Mark_Rob_Utils.tf);
		((TextView) findViewById(R.id.textView2))
				.setTypeface(Mark_Rob_Utils.tf);
		((TextView) findViewById(R.id.textView3))
				.setTypeface(Mark_Rob_Utils.tf);
		((TextView) findViewById(R.id.textView4))
				.setTypeface(Mark_Rob_Utils.tf);

		try {
			if (prefs.getBoolean("faceDown", false)) {
				// Sensor setup runs only when "faceDown" is on. Any exception is swallowed, for
				// example get(0) throwing when there is no accelerometer, and face-down detection
				// then stays off.
				newPosition = prefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				accelerometerSensor = sensorManager.getSensorList(
						Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(accelerometerListener,
						accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		stayOpen = false;
		switch (requestCode) {
		case RESULT_ENABLE:
			if (resultCode != Activity.RESULT_OK) {
				Toast.makeText(this,
						"Without permission Protection will not work",
						2000).show();
				// Unchecking here also triggers onCheckedChanged, whose else branch calls
				// removeActiveAdmin.
				uninstall.setChecked(false);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void getPermissions() {
		// Set before starting the admin screen, so MonitorTask, which is scheduled when this
		// activity stops, does not close the app because of that screen.
		stayOpen = true;
		Intent intent = new Intent(
				DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, cmpName);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
				"Admin Permissions need to Prevent application from Uninstallation and disable "
						+ "Applock.");
		startActivityForResult(intent, RESULT_ENABLE);
		
			
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.uninstall_toggle:
			// Calls to setChecked from RowClickListener, DialogCancelListener and onActivityResult
			// reach this method as well as taps on the toggle itself.
			if (isChecked) {
				 // The dialog is kept in di so that its OK button can dismiss it before requesting
				 // admin.
				 di=new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
											LayoutInflater li=(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
											View view=li.inflate(R.layout.mark_rob_uninstall_dialogl, null);
											view.findViewById(R.id.uninstall_okk)
													.setOnClickListener(new View.OnClickListener() {
														
														@Override
														public void onClick(View v) {
															di.dismiss();
															getPermissions();
														}
													});
											di.setContentView(view);
											di.setOnCancelListener(new DialogCancelListener());
											di.show();
				
			} else {
				// Unchecking removes the admin at once, with no dialog.
				dvM.removeActiveAdmin(cmpName);
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		try {
			if (sensorManager != null) {
				sensorManager.registerListener(accelerometerListener,
						accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {
		}
		super.onResume();
	}

	// Closes the screens when the app left the foreground, and returns to the lock when the screen went off
	class MonitorTask extends TimerTask {

		@Override
		public void run() {
			try {
				// Either a ringing call or another package in the foreground finishes the main,
				// settings and this screen, unless stayOpen is set.
				if (Mark_Rob_Utils.isRinging(tmanager)
						|| !Mark_Rob_Utils.getInActivityProcess(
								getApplicationContext()).equals(
								getPackageName())) {
					if (!stayOpen) {
						Mark_Rob_MainActivity.main.finish();
						Mark_Rob_SettingActivity.act.finish();
						finish();
					}

				}
				// This is checked separately from the first condition. When the screen is off, the
				// calculator is started to lock again and the three screens are finished.
				// Exceptions from either check or from the static activity references are ignored.
				if (!Mark_Rob_Utils.isScreenOn(manager)) {
					Intent intLock = new Intent(
							getApplicationContext(),
							Mark_Rob_CalculatorActivity.class);
					startActivity(intLock);

					Mark_Rob_MainActivity.main.finish();
					Mark_Rob_SettingActivity.act.finish();
					finish();

				}
			} catch (Exception e) {
			}
		}
	}

	class AccelerometerListener implements SensorEventListener {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		// Device turned face down: run the configured action once
		@Override
		public void onSensorChanged(SensorEvent sensorEvent) {
			try {
				float z_value = sensorEvent.values[2];
				// values[2] is the acceleration along the device z axis in m/s². About +9.8 means
				// face up and is ignored; about -9.8 means face down, so a reading of -9.7 falls
				// in (-10, -9) and fires the action.
				if (z_value > 9 && z_value < 10) {
				} else if (z_value > -10 && z_value < -9) {
					if (!isOpened) {

						isOpened = true;
						// The branches for 1 and 2 read "Package_Name" and "URL_Name" from
						// preferences when the flip happens, not when the screen opens.
						if (newPosition == 1) {
							Mark_Rob_Utils.launchApp(getApplicationContext(), getPackageManager(),
									prefs.getString("Package_Name", null));
						}
						if (newPosition == 2) {
							URLInput = prefs.getString("URL_Name", null);
							Intent urlIntent = new Intent(
									Intent.ACTION_VIEW, Uri
											.parse(URLInput));
							startActivity(urlIntent);
						}
						if (newPosition == 0) {
							Intent it_Home = new Intent(Intent.ACTION_MAIN);
							it_Home.addCategory(Intent.CATEGORY_HOME);
							it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(it_Home);
						}
						return;
					}
				}
			} catch (Exception e) {
			}

		}
	}

	class RowClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Tapping the row flips the toggle, which runs onCheckedChanged just as a tap on the
			// toggle would.
			boolean checked = !uninstall.isChecked();
			uninstall.setChecked(checked);
		}

	}

	class BackClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			onBackPressed();
		}

	}

	class PermissionDialogClickListener implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			di.dismiss();
			getPermissions();
		}
	}

	class DialogCancelListener implements DialogInterface.OnCancelListener {

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the dialog, for example with back, closes it without requesting admin;
			// the unchecking also runs removeActiveAdmin through onCheckedChanged.
			uninstall.setChecked(false);
		}

	}
}
