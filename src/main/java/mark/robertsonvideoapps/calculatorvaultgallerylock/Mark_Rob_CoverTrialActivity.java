/*
 * Trial screen for the fake cover. The user has to swipe right across a button, and only a long
 * enough swipe sets RESULT_OK and closes it; Mark_Rob_CoverActivity waits for that result before
 * it enables the cover. A second button plays a demo animation of the gesture. The screen repeats
 * the cover screen's face-down accelerometer action and its one-second check after onStop, which
 * closes app screens, Mark_Rob_CoverActivity included, when a call rings, another package is in
 * front, or the screen turns off.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.annotation.SuppressLint;
import android.content.Context;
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
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import mark.rob.calculator.applock.Mark_Rob_ApplockSettingActivity;
import mark.rob.calculator.applock.Mark_Rob_ListApplicationActivity;
import mark.rob.calculator.applock.Mark_Rob_Utils;

public class Mark_Rob_CoverTrialActivity extends AppCompatActivity {

	/**
	 * firstX and lastX hold the x positions of touch-down and touch-up on btn1. maxWidth is the
	 * minimum rightward distance that counts as a completed swipe.
	 */
	int firstX, lastX, maxWidth;
	public int newPosition;
	/**
	 * Set by the first face-down reading and not cleared in this class, so the face-down action
	 * fires at most once per instance.
	 */
	boolean isOpened;
	SharedPreferences prefs;
	TelephonyManager tmanager;
	PowerManager manager;
	ImageView ivDemo;

	String URLInput;

	// SensorManager for getting accelerometer event
	SensorManager sensorManager;
	// Sensor for accelerometer
	Sensor accelerometerSensor;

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
	 * The order matters: the layout must be set before the views are looked up, and btn1's width
	 * is read in a posted Runnable because it is still 0 until layout has run.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mark_rob_fake_cover_trial);
		getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		ivDemo = (ImageView) findViewById(R.id.imageView1);
		final Animation anim = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.move_left_to_right);

		// Shows the demo image and slides it with R.anim.move_left_to_right to show the swipe the
		// user has to make.
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ivDemo.setVisibility(View.VISIBLE);
				ivDemo.startAnimation(anim);
			}
		});

		final TextView btn1 = (TextView) findViewById(R.id.button1);
		btn1.post(new Runnable() {

			@Override
			public void run() {
				// Uses integer math: a 400 px wide button gives 400 * 45 / 100 = 180 px as the
				// swipe threshold.
				maxWidth = btn1.getWidth() * 45 / 100;
			}
		});

		btn1.setOnClickListener(new btn1Click());
		btn1.setOnTouchListener(new btn1Touch());

		// Follows the same rules as the cover screen: it only registers when "faceDown" is on, and
		// when no accelerometer exists get(0) throws and the catch swallows the exception.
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

	}

	@Override
	protected void onPause() {
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}

	/**
	 * Home goes back without a result, which the cover screen reports as an incomplete action.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onStart() {
		super.onStart();
	}

	/**
	 * Stops sensor events while the screen is hidden and schedules onTimer one second later.
	 */
	protected void onStop() {
		try {
			if (sensorManager != null) {
				sensorManager.unregisterListener(accelerometerListener);
			}
		} catch (Exception e) {
		}
		if (tmanager != null) {
			Timer timer = new Timer();
			timer.schedule(new onTimer(), 1000);
		}
		super.onStop();
	}

	/**
	 * Re-registers the listener removed in onStop. Nothing is registered when "faceDown" was off
	 * at creation, because sensorManager is then null.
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

	private SensorEventListener accelerometerListener = new accelerometerClick();

	// Event handler for accelerometer events
	class accelerometerClick implements SensorEventListener {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		/**
		 * A z reading strictly between -9 and -10 means the device lies face down. The first such
		 * reading runs the action stored in "selectedPos": 0 home, 1 app package, 2 URL.
		 */
		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				float z = event.values[2]; // z axis
				// Device lying face down
				if (z > -10 && z < -9) {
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
	 * A plain tap on the button only shows a hint, because the trial needs a swipe.
	 */
	class btn1Click implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Toast.makeText(getApplicationContext(),
					"Swipe from left to right on button.", 1000).show();
		}
	}

	/**
	 * Every branch returns false, so the view's own touch handling still runs, which keeps the
	 * gesture going until ACTION_UP and lets btn1Click fire as well.
	 */
	class btn1Touch implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				firstX = (int) event.getX();
				// If the posted width calculation has not run yet (maxWidth 0), or the button is
				// under about 111 px wide, the threshold falls back to 200 px.
				if (maxWidth < 50) {
					maxWidth = 200;
				}
				return false;
			case MotionEvent.ACTION_UP:
				lastX = (int) event.getX();
				// Swipe to the right far enough completes the trial
				if (lastX - firstX >= maxWidth) {
					setResult(RESULT_OK);
					finish();

				}
				return false;
			}
			return false;
		}
	}

	/**
	 * Mirrors the cover screen's timer task, but it also finishes Mark_Rob_CoverActivity through
	 * its static act field.
	 */
	class onTimer extends TimerTask {

		@Override
		public void run() {
			try {

				// Both conditions are read through Mark_Rob_Utils. When either holds, this trial
				// screen and every app screen held in a static field are closed.
				if (Mark_Rob_Utils.isRinging(tmanager)
						|| !Mark_Rob_Utils.getInActivityProcess(
								getApplicationContext()).equals(
								getPackageName())) {
					finish();
					if (Mark_Rob_ListApplicationActivity.act != null)
						Mark_Rob_ListApplicationActivity.act.finish();
					if (Mark_Rob_ApplockSettingActivity.act != null)
						Mark_Rob_ApplockSettingActivity.act.finish();
					if (Mark_Rob_CoverActivity.act != null)
						Mark_Rob_CoverActivity.act.finish();
					if (Mark_Rob_SettingActivity.act != null)
						Mark_Rob_SettingActivity.act.finish();
					if (Mark_Rob_MainActivity.main != null)
						Mark_Rob_MainActivity.main.finish();
				}
				// Runs separately from the check above. When the screen is off, it closes the same
				// screens and opens Mark_Rob_CalculatorActivity with CLEAR_TOP.
				if (!Mark_Rob_Utils.isScreenOn(manager)) {
					finish();
					if (Mark_Rob_ListApplicationActivity.act != null)
						Mark_Rob_ListApplicationActivity.act.finish();
					if (Mark_Rob_ApplockSettingActivity.act != null)
						Mark_Rob_ApplockSettingActivity.act.finish();
					if (Mark_Rob_CoverActivity.act != null)
						Mark_Rob_CoverActivity.act.finish();
					if (Mark_Rob_SettingActivity.act != null)
						Mark_Rob_SettingActivity.act.finish();
					if (Mark_Rob_MainActivity.main != null)
						Mark_Rob_MainActivity.main.finish();
					Intent intent = new Intent(
							getApplicationContext(),
							Mark_Rob_CalculatorActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
