/*
 * Settings screen for the fake cover and for the face-down action, both read from and written to
 * the default SharedPreferences. Tapping the second option opens Mark_Rob_CoverTrialActivity for a
 * result, and only a RESULT_OK answer sets "isFakeCover"; tapping the first option clears it at
 * once. When "faceDown" is set, an accelerometer listener registered in onCreate and onResume and
 * removed in onStop runs the action stored in "selectedPos" once the phone lies face down. Each
 * onStop schedules a one-second check that closes this and other app screens if a call is ringing,
 * another package is in front, or the screen is off.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import mark.rob.calculator.applock.Mark_Rob_ApplockSettingActivity;
import mark.rob.calculator.applock.Mark_Rob_ListApplicationActivity;
import mark.rob.calculator.applock.Mark_Rob_Utils;

public class Mark_Rob_CoverActivity extends Activity implements View.OnClickListener {

	ImageView ivback, iv0, iv1;
	/**
	 * Set to the live instance in onCreate so that timer tasks in other activities, such as
	 * Mark_Rob_CoverTrialActivity, can finish this screen.
	 */
	public static Mark_Rob_CoverActivity act;
	TelephonyManager tmanager;
	PowerManager manager;
	SharedPreferences.Editor edit;
	SharedPreferences prefs;
	FrameLayout fl0, fl1;

	/**
	 * Face-down action copied from "selectedPos": 0 opens the home screen, 1 launches the package
	 * in "Package_Name", 2 opens the URL in "URL_Name".
	 */
	public int newPosition;
	/**
	 * Set by the first face-down reading and never cleared in this class, so the face-down action
	 * runs at most once per instance.
	 */
	boolean isOpened;
	// SensorManager for getting accelerometer event
	SensorManager sensorManager;
	// Sensor for accelerometer
	Sensor accelerometerSensor;
	View vNightMode;

	String URLInput;

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(View parent, String name, Context context,
			AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	/**
	 * Plays R.anim.exit as this screen leaves; onResume sets the matching entry animation.
	 */
	@Override
	protected void onPause() {
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}

	/**
	 * Builds the screen, restores the tick for the saved cover state and, only when "faceDown" is
	 * on, starts listening to the accelerometer.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mark_rob_fake_cover);
		getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		act = this;
		vNightMode = findViewById(R.id.viewNightMode);
		Mark_Rob_Utils.setViewNightMode(vNightMode);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		edit = prefs.edit();

		manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		fl0 = (FrameLayout) findViewById(R.id.flIcon0);
		fl1 = (FrameLayout) findViewById(R.id.flIcon1);
		fl0.setOnClickListener(this);
		fl1.setOnClickListener(this);

		iv0 = (ImageView) findViewById(R.id.ivTick0);
		iv1 = (ImageView) findViewById(R.id.ivTick1);

		ivback = (ImageView) findViewById(R.id.ivback);
		ivback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The first tick shows by default, so only the enabled state has to swap the two ticks.
		if (prefs.getBoolean("isFakeCover", false)) {
			iv0.setVisibility(View.GONE);
			iv1.setVisibility(View.VISIBLE);
		}
		// If the device lists no accelerometer, get(0) throws, the empty catch swallows it and no
		// listener is registered here.
		try {
			if (prefs.getBoolean("faceDown", false)) {
				newPosition = prefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				accelerometerSensor = sensorManager.getSensorList(
						Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(accelerometerListener,
						accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {
		}

		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/MONTSERRAT-REGULAR.TTF");
		TextView tv1 = (TextView) findViewById(R.id.textView1);
		tv1.setTypeface(font);

	}

	/**
	 * The action-bar home arrow acts like the back key.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The two option frames behave differently: disabling is immediate, while enabling waits for
	 * the trial screen's result.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.flIcon0:
			iv0.setVisibility(View.VISIBLE);
			iv1.setVisibility(View.GONE);
			// commit() writes synchronously, so the flag is stored before the toast shows.
			edit.putBoolean("isFakeCover", false);
			edit.commit();
			Toast.makeText(getApplicationContext(), "Fake Cover Disabled", 1000)
					.show();
			break;
		case R.id.flIcon1:
			// Request code 131 is the value onActivityResult checks to tell this request apart.
			Intent it_trial = new Intent(getApplicationContext(),
					Mark_Rob_CoverTrialActivity.class);
			startActivityForResult(it_trial, 131);
			break;

		}
	}

	/**
	 * For request 131, RESULT_OK stores "isFakeCover" and moves the tick to the second option. Any
	 * other result code, including a back press out of the trial, only shows a hint and leaves the
	 * setting as it was.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 131 && resultCode == RESULT_OK) {
			Toast.makeText(getApplicationContext(), "Fake Cover has been set",
					1000).show();
			edit.putBoolean("isFakeCover", true);
			edit.commit();
			iv0.setVisibility(View.GONE);
			iv1.setVisibility(View.VISIBLE);
		} else if (requestCode == 131 && resultCode != RESULT_OK) {
			Toast.makeText(getApplicationContext(),
					"Please complete action to apply cover.", 1000).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onStart() {
		super.onStart();
	}

	/**
	 * Removes the sensor listener so no face-down action fires while the screen is hidden;
	 * onResume adds it back.
	 */
	protected void onStop() {
		try {
			if (sensorManager != null) {
				sensorManager.unregisterListener(accelerometerListener);
			}
		} catch (Exception e) {
		}
		// tmanager is set in onCreate, so after a normal start the one-second check always runs.
		// The delay lets the next screen or the screen-off state settle before ontimer inspects
		// it.
		if (tmanager != null) {
			Timer timer = new Timer();
			timer.schedule(new ontimer(), 1000);
		}
		super.onStop();

	}

	private SensorEventListener accelerometerListener = new accelerometerClick();

	/**
	 * Registers the listener again after onStop removed it. sensorManager stays null when
	 * "faceDown" was off in onCreate, so nothing is registered then.
	 */
	protected void onResume() {
		try {
			if (sensorManager != null) {
				sensorManager.registerListener(accelerometerListener,
						accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception ex) {
		}
		overridePendingTransition(R.anim.activitychange,
				android.R.anim.fade_out);
		super.onResume();
	}

	// Event handler for accelerometer events
	class accelerometerClick implements SensorEventListener {

		/**
		 * Accuracy changes do not affect the face-down test.
		 */
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		/**
		 * Reads the z axis in m/s². It falls inside the open range (-10, -9) only when gravity
		 * points out of the back of the screen, that is, when the device lies roughly flat and
		 * face down. For example, z = -9.6 passes, while -8.5 (tilted) or +9.8 (face up) do not.
		 */
		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				float z = event.values[2]; // z axis
				// Device lying face down
				if (z > -10 && z < -9) {
					// Checking and setting the flag before launching stops later readings of the
					// same face-down pose from firing the action again.
					if (!isOpened) {
						isOpened = true;
						if (newPosition == 1) {
							Mark_Rob_Utils.launchApp(getApplicationContext(),
									getPackageManager(),
									prefs.getString("Package_Name", null));
						}
						if (newPosition == 2) {
							URLInput = prefs.getString("URL_Name", null);
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse(URLInput)));
						}
						if (newPosition == 0) {
							Intent it_Home = new Intent(Intent.ACTION_MAIN);
							it_Home.addCategory(Intent.CATEGORY_HOME);
							it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(it_Home);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Runs on the Timer's background thread one second after onStop, using the tmanager and
	 * manager fields set in onCreate.
	 */
	class ontimer extends TimerTask {

		public void run() {
			try {
				// A ringing phone, or a foreground package other than this app's, closes this
				// screen and every other app screen held in a static field, so none is left open
				// behind the other app.
				if (Mark_Rob_Utils.isRinging(tmanager)
						|| !Mark_Rob_Utils.getInActivityProcess(
								getApplicationContext()).equals(
								getPackageName())) {
					finish();
					if (Mark_Rob_ListApplicationActivity.act != null)
						Mark_Rob_ListApplicationActivity.act
								.finish();
					if (Mark_Rob_ApplockSettingActivity.act != null)
						Mark_Rob_ApplockSettingActivity.act.finish();
					if (Mark_Rob_SettingActivity.act != null)
						Mark_Rob_SettingActivity.act.finish();
					if (Mark_Rob_MainActivity.main != null)
						Mark_Rob_MainActivity.main.finish();
				}
				// This test does not depend on the first one. With the screen off, the same
				// screens close and Mark_Rob_CalculatorActivity starts, so the next unlock shows
				// the calculator.
				if (!Mark_Rob_Utils.isScreenOn(manager)) {
					finish();
					if (Mark_Rob_ListApplicationActivity.act != null)
						Mark_Rob_ListApplicationActivity.act
								.finish();
					if (Mark_Rob_ApplockSettingActivity.act != null)
						Mark_Rob_ApplockSettingActivity.act.finish();
					if (Mark_Rob_SettingActivity.act != null)
						Mark_Rob_SettingActivity.act.finish();
					if (Mark_Rob_MainActivity.main != null)
						Mark_Rob_MainActivity.main.finish();
					Intent intent = new Intent(
							getApplicationContext(),
							Mark_Rob_CalculatorActivity.class);
					// CLEAR_TOP removes any activities stacked above an existing calculator
					// instance, so the calculator comes back on top.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
