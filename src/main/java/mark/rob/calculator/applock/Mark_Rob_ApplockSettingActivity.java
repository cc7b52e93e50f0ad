/*
 * Runs the app lock's settings screen. It loads each option from the default shared preferences
 * into toggles and labels. Every toggle, row tap or dialog choice writes its key back through one
 * shared editor and commits it at once. Lock-type changes go through the pattern and passcode
 * screens with startActivityForResult, and onActivityResult stores the new type and swaps the
 * visible change row. Freezing stores a frozen flag, schedules a wake-up broadcast alarm and
 * broadcasts ACTION_STOP_SELF, while onStop uses a short one-shot timer to close this and related
 * screens once the user has left the app or the screen is off.
 */
package mark.rob.calculator.applock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import mark.rob.applock.lockpattern.Mark_Rob_LockPatternActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_AlarmReciever;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_AppIntruderActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_CalculatorActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_CoverActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_MainActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_SettingActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

/**
 * Also serves as the click listener for most rows; onClick routes them by view id, while the rows
 * with special behaviour get their own inner listener classes below.
 */
public class Mark_Rob_ApplockSettingActivity extends Activity implements
		OnClickListener {

	/**
	 * Mirrors the instaLock preference; tapping the rlLockNew row flips it, which fires
	 * LockNewCheckChangeListener to save the new value.
	 */
	ToggleButton lockNewBtn;
	/**
	 * Mirrors uninstallProtection; its listener in onCreate also updates the lock database and a
	 * service's in-memory locked list.
	 */
	ToggleButton uninstallBtn;
	/**
	 * Set in onCreate to the current instance; other screens can reach it, the onStop timer passes
	 * it to the foreground-process check, and it is the context for the password-not-changed
	 * toast.
	 */
	public static Mark_Rob_ApplockSettingActivity act;
	SharedPreferences prefs;
	SharedPreferences.Editor edit;
	/**
	 * Face-down action read from selectedPos: 0 goes to the home screen, 1 launches the app saved
	 * under Package_Name, 2 opens the URL saved under URL_Name; any other value does nothing.
	 */
	public int newPosition;
	String URLInput;
	Sensor accelerometerSensor;
	SensorManager sensorManager;
	/**
	 * openForSettings is true while accessibility settings opened from here are in front, so the
	 * onStop timer keeps the screens open and onStart can react on return; isAccessibilityOn
	 * caches the service state; isOpened latches the face-down action.
	 */
	boolean openForSettings, isAccessibilityOn, isOpened;
	TelephonyManager tmanager;
	ToggleButton sound, vib, stealthMode;
	Typeface tf;
	/**
	 * Registered only when the faceDown preference is on; unregistered in onStop and registered
	 * again in onResume.
	 */
	private SensorEventListener accelerometerListener = new FaceDownSensorListener();
	PowerManager manager;
	TextView tvImmediate, tvFreezeTime;
	TextView tvNewFakeCover, tvNewIntruder, tvAccesibility, tvLockType;
	View llPattern, llPasscode;
	/**
	 * Request codes: confirm_pattern checks the current pattern before a new one is drawn,
	 * selectPasscodeType and selectPatternType return a newly created passcode or pattern; the
	 * change-password flow uses the literal 121.
	 */
	private int confirm_pattern = 998;
	private final int selectPasscodeType = 987;
	private final int selectPatternType = 654;
	View vNightMode;

	/**
	 * Treats a z-axis reading strictly between -10 and -9 m/s² as face down, since gravity (about
	 * 9.81) then points out of the back of the screen. For example z = -9.7 triggers, while z =
	 * 9.7 (face up) or z = -8.5 (tilted) does not.
	 */
	class FaceDownSensorListener implements SensorEventListener {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {

			try {

				// values[2] is the acceleration along the z axis, perpendicular to the screen.
				float z_value = event.values[2];

				if (!(z_value > 9.000000 && z_value < 10.000000)) {

					if (z_value > -10.000000 && z_value < -9.000000) {
						// The phone lying still keeps sending face-down readings, so this flag
						// lets the action fire once; nothing in this class clears it again.
						if (!isOpened) {
							isOpened = true;

							// Device is lying face down

							if (newPosition == 1) {
								// Launches the app stored under Package_Name, which is read with a
								// null default.
								Mark_Rob_Utils.launchApp(
										getApplicationContext(),
										getPackageManager(),
										prefs.getString("Package_Name", null));
							}

							if (newPosition == 2) {

								// Any exception here, such as from an unusable stored URL, is
								// swallowed by the catch below, so a sensor callback cannot crash
								// the activity.
								URLInput = prefs.getString("URL_Name", null);
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(URLInput));
								startActivity(intent);

							}

							if (newPosition == 0) {

								// A HOME intent with NEW_TASK brings up the launcher and sends
								// this screen to the background.
								Intent i = new Intent(Intent.ACTION_MAIN);
								i.addCategory(Intent.CATEGORY_HOME);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(i);

							}

						}
					}
				}

			} catch (Exception e) {
			}

		}

	}

	@Override
	protected void onPause() {

		// Runs on every pause so that leaving this screen plays the exit animation with no enter
		// animation.
		overridePendingTransition(0, R.anim.exit);

		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.mark_rob_applock_setting);

		// Loads a banner ad into the adView from the layout using a default request.
		AdView banAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		banAdView.loadAd(adRequest);

		// Keeps the screen on and hides the status bar while this screen is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		vNightMode = findViewById(R.id.viewNightMode);
		Mark_Rob_Utils.setViewNightMode(vNightMode);

		// Every preference here lives in the default shared preferences file; the single editor is
		// reused by all listeners, and commit() writes each change synchronously.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		act = Mark_Rob_ApplockSettingActivity.this;

		manager = (PowerManager) getSystemService(Service.POWER_SERVICE);
		tmanager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		edit = prefs.edit();

		tvLockType = (TextView) findViewById(R.id.textView6);
		tvLockType.setTypeface(Mark_Rob_Utils.tf);

		// isPattern (default false, meaning passcode) decides the label and which change row is
		// visible: pattern shows llPattern and hides llPasscode, passcode does the reverse.
		boolean isPattern = prefs.getBoolean("isPattern", false);
		tvLockType.setText(isPattern ? "Pattern" : "Passcode");

		View rlChangePassword = findViewById(R.id.rl_changePassword);
		View rlApplockType = findViewById(R.id.rl_LockType);
		llPattern = findViewById(R.id.llPattern);
		llPasscode = findViewById(R.id.llPasscode);
		llPattern.setVisibility(isPattern ? View.VISIBLE : View.GONE);
		llPasscode.setVisibility(isPattern ? View.GONE : View.VISIBLE);
		View rlChangePattern = findViewById(R.id.rl_changePattern);
		View rlBackground = findViewById(R.id.rl_lock_themes);
		rlChangePassword.setOnClickListener(this);
		rlChangePattern.setOnClickListener(this);
		// The lock-type row has its own listener; the other rows registered with this go through
		// onClick.
		rlApplockType.setOnClickListener(new LockTypeClickListener());
		rlBackground.setOnClickListener(this);

		// Read here so the label is right from the start; onStart reads it again each time the
		// screen becomes visible.
		isAccessibilityOn = Mark_Rob_Utils
				.isAccessibilitySettingsOn(getApplicationContext());

		findViewById(R.id.rl_intruder).setOnClickListener(this);
		findViewById(R.id.rl_fakecover).setOnClickListener(this);
		findViewById(R.id.rlAccess).setOnClickListener(this);
		findViewById(R.id.rlLockNew).setOnClickListener(this);

		tvFreezeTime = (TextView) findViewById(R.id.tvFreezeTime);
		tvImmediate = (TextView) findViewById(R.id.tvImmediately);
		tvAccesibility = (TextView) findViewById(R.id.tvAccessibility);
		tvAccesibility
				.setText(isAccessibilityOn ? "Enabled" : "Turn on Accessibility Service");
		tvNewFakeCover = (TextView) findViewById(R.id.tvNewFakeCover);
		tvNewIntruder = (TextView) findViewById(R.id.tvNewIntruder);

		// The "new" badges default to true and stay until their row is first tapped, which stores
		// false.
		tvNewFakeCover.setVisibility(prefs.getBoolean("tvNewFakeCover", true) ? View.VISIBLE
				: View.GONE);
		tvNewIntruder.setVisibility(prefs.getBoolean("tvNewIntruder", true) ? View.VISIBLE
				: View.GONE);
		// frozenTime holds the formatted end time that scheduleAlarm stored when the freeze began.
		if (prefs.getBoolean("isFrozen", false)) {
			tvFreezeTime.setText("Disabled until "
					+ prefs.getString("frozenTime", ""));
		}
		// The re-lock mode defaults to immediately when the key is absent.
		tvImmediate
				.setText(prefs.getBoolean("immediately", true) ? "Immediately"
						: "After screen turns off");
		tvImmediate.setTypeface(Mark_Rob_Utils.tf);
		tvFreezeTime.setTypeface(Mark_Rob_Utils.tf);
		sound = (ToggleButton) findViewById(R.id.sound_btn);
		vib = (ToggleButton) findViewById(R.id.vib_btn);
		stealthMode = (ToggleButton) findViewById(R.id.stealth_btn);

		// Checked states are set before the listeners are attached, so loading the stored values
		// does not trigger a write back.
		stealthMode.setChecked(prefs.getBoolean("stealthMode", false));
		sound.setChecked(prefs.getBoolean("sound_flag_app", true));
		vib.setChecked(prefs.getBoolean("vib_flag_app", false));

		sound.setOnCheckedChangeListener(new SoundCheckChangeListener());
		vib.setOnCheckedChangeListener(new VibrationCheckChangeListener());
		stealthMode.setOnCheckedChangeListener(new StealthCheckChangeListener());
		findViewById(R.id.rlBack).setOnClickListener(new BackClickListener());
		findViewById(R.id.rl_stealth).setOnClickListener(
				new StealthRowClickListener());
		findViewById(R.id.rlSound).setOnClickListener(
				new SoundRowClickListener());
		findViewById(R.id.rlVib).setOnClickListener(
				new VibrationRowClickListener());

		((TextView) findViewById(R.id.textView2))
				.setTypeface(Mark_Rob_Utils.tf);
		((TextView) findViewById(R.id.textView14))
				.setTypeface(Mark_Rob_Utils.tf);
		((TextView) findViewById(R.id.textView4))
				.setTypeface(Mark_Rob_Utils.tf);
		((TextView) findViewById(R.id.textView5))
				.setTypeface(Mark_Rob_Utils.tf);
		((TextView) findViewById(R.id.textView6)).setTypeface(Mark_Rob_Utils.tf);
		((TextView) findViewById(R.id.textView20))
				.setTypeface(Mark_Rob_Utils.tf);
		((TextView) findViewById(R.id.textView66))
				.setTypeface(Mark_Rob_Utils.tf);
		((TextView) findViewById(R.id.textView31))
				.setTypeface(Mark_Rob_Utils.tf);

		uninstallBtn = (ToggleButton) findViewById(R.id.uninstall_btn);
		uninstallBtn.setChecked(prefs.getBoolean("uninstallProtection", false));

		lockNewBtn = (ToggleButton) findViewById(R.id.lock_new_btn);
		// Same order as above: value first, then listener.
		lockNewBtn.setChecked(prefs.getBoolean("instaLock", false));
		lockNewBtn.setOnCheckedChangeListener(new LockNewCheckChangeListener());

		uninstallBtn
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Saves the flag, then marks the platform package installer as locked (1)
						// or unlocked (0) in the database; its package name differs from API 23
						// (VERSION_CODES.M) onward.
						edit.putBoolean("uninstallProtection", isChecked);
						edit.commit();

						Mark_Rob_DBHelper db = new Mark_Rob_DBHelper(
								getApplicationContext());
						String packName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "com.google.android.packageinstaller"
								: "com.android.packageinstaller";
						db.updateApp(packName, isChecked ? 1 : 0);

						// Also updates whichever service list exists, checking the app-lock
						// service first, so the change applies at once; if neither list exists,
						// only the database is changed.
						if (isChecked) {
							if (Mark_Rob_MyAppLockService.locked_list != null) {
								Mark_Rob_MyAppLockService.locked_list
										.add(packName);
							} else if (Mark_Rob_WindowChangeDetectingService.locked_list != null) {
								Mark_Rob_WindowChangeDetectingService.locked_list
										.add(packName);
							}
						} else {
							if (Mark_Rob_MyAppLockService.locked_list != null) {
								Mark_Rob_MyAppLockService.locked_list
										.remove(packName);
							} else if (Mark_Rob_WindowChangeDetectingService.locked_list != null) {
								Mark_Rob_WindowChangeDetectingService.locked_list
										.remove(packName);
							}

						}

					}
				});
		// The freeze, re-lock and lock-type rows open custom dialogs through their inner listener
		// classes.
		findViewById(R.id.rlFreeze).setOnClickListener(
				new FreezeOptionsClickListener());
		findViewById(R.id.rlRelock).setOnClickListener(
				new RelockOptionsClickListener());
		findViewById(R.id.rlUninstallProtection).setOnClickListener(this);

		try {

			// The face-down feature only runs when faceDown is on; get(0) takes the first
			// accelerometer, and the catch covers a device with an empty sensor list.
			if (prefs.getBoolean("faceDown", false)) {

				// selectedPos is read only here, so a change made elsewhere applies the next time
				// this screen is created.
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
	protected void onStop() {

		// Stops accelerometer readings while the screen is not visible; sensorManager is null when
		// face-down is off.
		try {
			if (sensorManager != null) {
				sensorManager.unregisterListener(accelerometerListener);
			}
		} catch (Exception e1) {
		}

		// The one-shot timer below is scheduled only when the telephony service was obtained,
		// since the ringing check needs it.
		if (tmanager != null) {
			// This check runs 500 ms after the stop, on a Timer thread rather than the UI thread.
			// It looks at whether the phone is ringing and which package is in the foreground at
			// that moment. The timer ends with this one run, so its thread does not stay behind.
			final Timer leaveTimer = new Timer();
			leaveTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					leaveTimer.cancel();

					try {
						// The user counts as having left when the phone is ringing or another
						// package is in the foreground; then, unless openForSettings is set, the
						// main, settings and app-list screens and this one are finished.
						if (Mark_Rob_Utils.isRinging(tmanager)
								|| !Mark_Rob_Utils.getInActivityProcess(act)
										.equals(getPackageName())) {

							if (!openForSettings) {
								if (Mark_Rob_MainActivity.main != null) {
									Mark_Rob_MainActivity.main.finish();
								}
								if (Mark_Rob_SettingActivity.act != null) {
									Mark_Rob_SettingActivity.act.finish();
								}
								if (Mark_Rob_ListApplicationActivity.act != null) {
									Mark_Rob_ListApplicationActivity.act
											.finish();
								}
								finish();
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Separately from the check above, if the screen is off the calculator screen
					// is started and the same screens are finished; this branch ignores
					// openForSettings.
					if (!Mark_Rob_Utils.isScreenOn(manager)) {
						startActivity(new Intent(getApplicationContext(),
								Mark_Rob_CalculatorActivity.class));
						if (Mark_Rob_MainActivity.main != null) {
							Mark_Rob_MainActivity.main.finish();
						}
						if (Mark_Rob_SettingActivity.act != null) {
							Mark_Rob_SettingActivity.act.finish();
						}
						if (Mark_Rob_ListApplicationActivity.act != null) {
							Mark_Rob_ListApplicationActivity.act.finish();
						}
						finish();
					}
				}
			}, 500);
		}

		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// With the accessibility service on, ACTION_STOP_SELF is broadcast when this screen is
		// destroyed.
		if (isAccessibilityOn) {
			sendBroadcast(new Intent(Mark_Rob_Utils.ACTION_STOP_SELF));
		}

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// Re-reads the accessibility state every time the screen becomes visible, since the user
		// may have changed it in system settings. The result is stored under isAccess.
		isAccessibilityOn = Mark_Rob_Utils
				.isAccessibilitySettingsOn(getApplicationContext());
		tvAccesibility
				.setText(isAccessibilityOn ? "Enabled" : "Turn on Accessibility Service");
		edit.putBoolean("isAccess", isAccessibilityOn);
		edit.commit();
	
		// Returning from accessibility settings opened here clears the flag, and if the service is
		// now on, ACTION_STOP_SELF is broadcast as in onDestroy.
		if (openForSettings) {
			openForSettings = false;
			if (isAccessibilityOn) {
				sendBroadcast(new Intent(Mark_Rob_Utils.ACTION_STOP_SELF));
			}
		}
		super.onStart();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.rl_fakecover:
			startActivity(new Intent(getApplicationContext(),
					Mark_Rob_CoverActivity.class));
			// The first tap hides the badge and stores false, so it stays hidden on later visits.
			if (tvNewFakeCover.getVisibility() == View.VISIBLE) {
				tvNewFakeCover.setVisibility(View.GONE);
				edit.putBoolean("tvNewFakeCover", false);
				edit.commit();
			}
			break;
		case R.id.rl_intruder:
			startActivity(new Intent(getApplicationContext(),
					Mark_Rob_AppIntruderActivity.class));
			if (tvNewIntruder.getVisibility() == View.VISIBLE) {
				tvNewIntruder.setVisibility(View.GONE);
				edit.putBoolean("tvNewIntruder", false);
				edit.commit();
			}
			break;
		case R.id.rlUninstallProtection:
			// The row only flips the toggle; the toggle's change listener does the saving and
			// database update.
			uninstallBtn.setChecked(!uninstallBtn.isChecked());
			break;
		case R.id.rlLockNew:
			lockNewBtn.setChecked(!lockNewBtn.isChecked());
			break;
		case R.id.rlAccess:
			// When the service is on, a confirmation dialog comes first; when off, the user goes
			// straight to settings. openForSettings is set before leaving so the onStop timer
			// keeps the screens open.
			if (isAccessibilityOn) {
				showDisableDialog();
			} else {
				openForSettings = true;
				startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
				Toast.makeText(getApplicationContext(), "Tap on Calculaltor",
						2000).show();
			}
			break;
		case R.id.rl_changePassword:

			Intent it = new Intent(getApplicationContext(),
					Mark_Rob_SetAppPwdActivity.class);
			// The isFromReset extra marks this as the change-password flow; its result comes back
			// in onActivityResult under request code 121.
			it.putExtra("isFromReset", true);
			startActivityForResult(it, 121);

			break;
		case R.id.rl_changePattern:

			// Changing the pattern first asks for the current one with ACTION_COMPARE_PATTERN;
			// only a RESULT_OK under confirm_pattern goes on to drawing a new one.
			Intent intent = new Intent(
					Mark_Rob_LockPatternActivity.ACTION_COMPARE_PATTERN,
					null, this, Mark_Rob_LockPatternActivity.class);
			intent.putExtra("isStealthMode", false);
			intent.putExtra("fromReset", true);
			startActivityForResult(intent, confirm_pattern);
			break;

		case R.id.rl_lock_themes:
			startActivity(new Intent(getApplicationContext(),
					Mark_Rob_BackGroundsActivity.class));
			break;
		default:
			break;
		}

	}

	/**
	 * Reads isPattern, default false, which means passcode.
	 */
	public boolean isLockTypePattern() {
		return prefs.getBoolean("isPattern", false);
	}

	/**
	 * Reads isPattern22, default false; the passcode row of the lock-type dialog checks this key.
	 */
	public boolean isLockTypePattern22() {
		return prefs.getBoolean("isPattern22", false);
	}

	public boolean isLockTypetouch() {
		return prefs.getBoolean("is_touch", false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A successful password change needs no action; any other result for 121, such as a
		// cancel, shows a toast.
		if (requestCode == 121 && resultCode == RESULT_OK) {

		} else if (requestCode == 121) {

			Toast.makeText(act, "Password did not changed ",
					Toast.LENGTH_LONG).show();
		}

		else if (requestCode == selectPasscodeType) {
			// A new passcode switches the stored type to passcode, updates the label and shows the
			// change-passcode row.
			if (resultCode == RESULT_OK) {
				Toast.makeText(getApplicationContext(),
						"Passcode has been set", Toast.LENGTH_LONG).show();
				edit.putBoolean("isPattern", false);
				edit.commit();
				tvLockType.setText("Passcode");
				llPattern.setVisibility(View.GONE);
				llPasscode.setVisibility(View.VISIBLE);

			} else {
				Toast.makeText(getApplicationContext(), "Unsuccessful",
						Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == selectPatternType) {
			// A new pattern switches the stored type to pattern and shows the change-pattern row.
			if (resultCode == RESULT_OK) {
				edit.putBoolean("isPattern", true);
				edit.commit();
				tvLockType.setText("Pattern");
				llPattern.setVisibility(View.VISIBLE);
				llPasscode.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "Pattern has been set",
						Toast.LENGTH_LONG).show();

			} else {
				Toast.makeText(getApplicationContext(), "Unsuccessful",
						Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == confirm_pattern) {

			// Current pattern confirmed: go on to draw a new one, which returns under
			// selectPatternType.
			if (resultCode == RESULT_OK) {

				startPatternCreateActivity();

			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Starts the passcode screen without extras; the result returns under selectPasscodeType.
	 */
	public void startPasscodeCreateActivity() {
		startActivityForResult(new Intent(getApplicationContext(),
				Mark_Rob_SetAppPwdActivity.class), selectPasscodeType);

	}

	/**
	 * Starts the pattern screen in create mode; the result returns under selectPatternType.
	 */
	public void startPatternCreateActivity() {
		startActivityForResult(new Intent(
				Mark_Rob_LockPatternActivity.ACTION_CREATE_PATTERN, null, this,
				Mark_Rob_LockPatternActivity.class), selectPatternType);
	}

	/**
	 * List dialog for the re-lock mode: item 0 stores immediately = true, item 1 stores false, and
	 * both commit and update the label. On API 21 and up it uses the Material light alert theme.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void showRelockAppsDialog() {
		final CharSequence[] items = { "Immediately",
				"After screen turns off" };

		AlertDialog.Builder builder = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder = new AlertDialog.Builder(this,
					android.R.style.Theme_Material_Light_Dialog_Alert);
		} else {
			builder = new AlertDialog.Builder(this);

		}
		builder.setTitle("Re-Lock App");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				switch (item) {
				case 0:
					edit.putBoolean("immediately", true);
					tvImmediate.setText("Immediately");
					break;
				case 1:
					edit.putBoolean("immediately", false);
					tvImmediate.setText("After screen turns off");
					break;
				}
				edit.commit();

			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Arms a one-shot RTC_WAKEUP alarm at the given wall-clock time in ms that broadcasts to the
	 * alarm receiver, then shows and stores the end time. Request code 1 with FLAG_UPDATE_CURRENT
	 * makes a new freeze replace a pending one, and the re-enable option rebuilds the same
	 * PendingIntent to cancel it.
	 */
	public void scheduleAlarm(long time) {

		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		PendingIntent pIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 1, new Intent(getApplicationContext(),
						Mark_Rob_AlarmReciever.class),
				PendingIntent.FLAG_UPDATE_CURRENT);

		alarmManager.set(AlarmManager.RTC_WAKEUP, time, pIntent);

		// hh:mm aa is 12-hour time with an AM/PM marker, so 15:05 becomes 03:05 PM; no date is
		// kept, so a 12-hour freeze from 20:00 shows only 08:00 AM.
		String formattedDate = new SimpleDateFormat("hh:mm aa")
				.format(new Date(time));

		tvFreezeTime.setText("Disabled until " + formattedDate);

		edit.putString("frozenTime", formattedDate);
		edit.commit();
	}

	/**
	 * Each of these three listeners writes its toggle's state to one key and commits; the row
	 * listeners further down reach them by calling setChecked.
	 */
	class SoundCheckChangeListener implements OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			edit.putBoolean("sound_flag_app", isChecked);
			edit.commit();

		}
	}

	class VibrationCheckChangeListener implements OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			edit.putBoolean("vib_flag_app", isChecked);
			edit.commit();

		}
	}

	class StealthCheckChangeListener implements OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			edit.putBoolean("stealthMode", isChecked);
			edit.commit();

		}
	}

	/**
	 * Opens the freeze dialog: the first row re-enables the lock now, and each other row disables
	 * it for 1, 3, 6, 9 or 12 hours.
	 */
	class FreezeOptionsClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {

			final Dialog dialog = new Dialog(Mark_Rob_ApplockSettingActivity.this,
					android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.mark_rob_freeze, null);

			TextView time_title = (TextView) view.findViewById(R.id.time_title);
			TextView enable = (TextView) view.findViewById(R.id.enable);
			TextView disable = (TextView) view.findViewById(R.id.disable);
			TextView three = (TextView) view.findViewById(R.id.three);
			TextView six = (TextView) view.findViewById(R.id.six);
			TextView nine = (TextView) view.findViewById(R.id.nine);
			TextView twelve = (TextView) view.findViewById(R.id.twelve);
			TextView textView1 = (TextView) view.findViewById(R.id.textView1);

			// Replaces the shared static typeface with Montserrat, so later text styled from it in
			// any screen uses this font.
			Mark_Rob_Utils.tf = Typeface.createFromAsset(getAssets(),
					"fonts/MONTSERRAT-MEDIUM.OTF");

			tf = Typeface.createFromAsset(getAssets(),
					"fonts/MONTSERRAT-MEDIUM.OTF");

			((TextView) findViewById(R.id.title1))
					.setTypeface(Mark_Rob_Utils.tf);

			time_title.setTypeface(Mark_Rob_Utils.tf);
			enable.setTypeface(Mark_Rob_Utils.tf);
			disable.setTypeface(Mark_Rob_Utils.tf);
			three.setTypeface(Mark_Rob_Utils.tf);
			six.setTypeface(Mark_Rob_Utils.tf);
			nine.setTypeface(Mark_Rob_Utils.tf);
			twelve.setTypeface(Mark_Rob_Utils.tf);
			textView1.setTypeface(Mark_Rob_Utils.tf);

			LinearLayout l1 = (LinearLayout) view.findViewById(R.id.lv1);
			LinearLayout l2 = (LinearLayout) view.findViewById(R.id.lv2);
			LinearLayout l3 = (LinearLayout) view.findViewById(R.id.lv3);
			LinearLayout l4 = (LinearLayout) view.findViewById(R.id.lv4);
			LinearLayout l5 = (LinearLayout) view.findViewById(R.id.lv5);
			LinearLayout l6 = (LinearLayout) view.findViewById(R.id.lv6);

			dialog.setContentView(view);
			dialog.show();

			l1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Rebuilds the PendingIntent that scheduleAlarm uses (same receiver, request
					// code 1) so a pending freeze alarm is cancelled.
					PendingIntent pIntent = PendingIntent.getBroadcast(
							getApplicationContext(),
							1,
							new Intent(getApplicationContext(),
									Mark_Rob_AlarmReciever.class),
							PendingIntent.FLAG_UPDATE_CURRENT);
					pIntent.cancel();

					// AlarmManager instance
					AlarmManager alarm = (AlarmManager) getApplicationContext()
							.getSystemService(ALARM_SERVICE);

					// Canceling the alarm
					alarm.cancel(pIntent);

					// Re-enable: set startApplock, clear isFrozen, and when the accessibility
					// service is off, start the lock service and broadcast ACTION_UPDATE.
					tvFreezeTime.setText("App Lock Enabled");

					edit.putBoolean("startApplock", true);
					edit.putBoolean("isFrozen", false);
					edit.commit();
					if (!isAccessibilityOn) {
						startService(new Intent(getApplicationContext(),
								Mark_Rob_MyAppLockService.class));
						sendBroadcast(new Intent(Mark_Rob_Utils.ACTION_UPDATE));
					}
					dialog.dismiss();
				}
			});

			l2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// One hour is 60*60*1000 = 3,600,000 ms; the longest option, 12 hours, is
					// 43,200,000 ms, well within int range before it is added to the long current
					// time.
					scheduleAlarm(System.currentTimeMillis() + 60 * 60 * 1000);
					// Freeze: clear startApplock and set isFrozen, which onCreate reads to show
					// the end time, then broadcast ACTION_STOP_SELF.
					edit.putBoolean("startApplock", false);
					edit.putBoolean("isFrozen", true);
					edit.commit();
					sendBroadcast(new Intent(Mark_Rob_Utils.ACTION_STOP_SELF));
					dialog.dismiss();

				}
			});

			l3.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Same freeze steps with 3 hours, which is 10,800,000 ms.
					scheduleAlarm(System.currentTimeMillis() + 3 * 60 * 60
							* 1000);
					edit.putBoolean("startApplock", false);
					edit.putBoolean("isFrozen", true);
					edit.commit();

					sendBroadcast(new Intent(Mark_Rob_Utils.ACTION_STOP_SELF));
					dialog.dismiss();
				}
			});

			l4.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same freeze steps with 6 hours, which is 21,600,000 ms.
					scheduleAlarm(System.currentTimeMillis() + 6 * 60 * 60
							* 1000);

					edit.putBoolean("startApplock", false);
					edit.putBoolean("isFrozen", true);
					edit.commit();
					sendBroadcast(new Intent(Mark_Rob_Utils.ACTION_STOP_SELF));
					dialog.dismiss();
				}
			});

			l5.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same freeze steps with 9 hours, which is 32,400,000 ms.
					scheduleAlarm(System.currentTimeMillis() + 9 * 60 * 60
							* 1000);
					edit.putBoolean("startApplock", false);
					edit.putBoolean("isFrozen", true);
					edit.commit();
					sendBroadcast(new Intent(Mark_Rob_Utils.ACTION_STOP_SELF));
					dialog.dismiss();
				}
			});

			l6.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					scheduleAlarm(System.currentTimeMillis() + 12 * 60 * 60
							* 1000);
					edit.putBoolean("startApplock", false);
					edit.putBoolean("isFrozen", true);
					edit.commit();
					sendBroadcast(new Intent(Mark_Rob_Utils.ACTION_STOP_SELF));
					dialog.dismiss();
				}
			});

		}
	}

	/**
	 * Two-row dialog for the re-lock mode; each row commits the immediately key and updates the
	 * label before dismissing.
	 */
	class RelockOptionsClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {

			final Dialog dialog = new Dialog(Mark_Rob_ApplockSettingActivity.this,
					android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.mark_rob_relock, null);

			LinearLayout timm = (LinearLayout) view.findViewById(R.id.tvimm);
			LinearLayout tturn = (LinearLayout) view.findViewById(R.id.tvturn);
			TextView lock_title = (TextView) view.findViewById(R.id.lock_title);
			TextView imm = (TextView) view.findViewById(R.id.imm);
			TextView turn = (TextView) view.findViewById(R.id.turn);

			// Sets the shared static typeface to Raleway, replacing whatever font was set before,
			// such as by the freeze dialog.
			Mark_Rob_Utils.tf = Typeface.createFromAsset(getAssets(),
					"fonts/Raleway-SemiBold.otf");
			lock_title.setTypeface(Mark_Rob_Utils.tf);
			imm.setTypeface(Mark_Rob_Utils.tf);
			turn.setTypeface(Mark_Rob_Utils.tf);

			dialog.setContentView(view);
			dialog.show();

			timm.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					edit.putBoolean("immediately", true);
					edit.commit();
					tvImmediate.setText("Immediately");
					dialog.dismiss();

				}
			});

			tturn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					edit.putBoolean("immediately", false);
					edit.commit();
					tvImmediate.setText("After screen turns off");
					dialog.dismiss();

				}
			});

		}
	}

	/**
	 * Dialog for choosing the lock type; a choice here starts a create flow, and the stored type
	 * changes only when onActivityResult gets RESULT_OK.
	 */
	class LockTypeClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {

			final Dialog dialog = new Dialog(Mark_Rob_ApplockSettingActivity.this,
					android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.mark_rob_lock_type, null);

			LinearLayout tpass = (LinearLayout) view
					.findViewById(R.id.tvpasscode);
			LinearLayout tpattern = (LinearLayout) view
					.findViewById(R.id.tvpattern);
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.tvtouch);

			TextView select_title = (TextView) view
					.findViewById(R.id.select_title);
			TextView pass = (TextView) view.findViewById(R.id.pass);
			TextView patt = (TextView) view.findViewById(R.id.patt);
			TextView touch = (TextView) view.findViewById(R.id.touch);

			select_title.setTypeface(Mark_Rob_Utils.tf);
			pass.setTypeface(Mark_Rob_Utils.tf);
			patt.setTypeface(Mark_Rob_Utils.tf);
			touch.setTypeface(Mark_Rob_Utils.tf);

			dialog.setContentView(view);
			dialog.show();

			tpass.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// If isPattern22 is set, the user is told a passcode already exists; otherwise
					// the passcode creation flow starts. The dialog closes either way.
					if (isLockTypePattern22()) {
						Toast.makeText(getApplicationContext(),
								"Passcode Already set", 2000).show();
					} else {
						startPasscodeCreateActivity();
					}
					dialog.dismiss();

				}
			});

			tpattern.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// If the stored type is already pattern, the user is told so; otherwise a new
					// pattern is created, which onActivityResult stores under selectPatternType.
					if (isLockTypePattern()) {
						Toast.makeText(getApplicationContext(),
								"Pattern lock Already set", 2000).show();
					} else {
						startPatternCreateActivity();
					}
					dialog.dismiss();
				}
			});

		}
	}

	/**
	 * The back row acts like the system back key.
	 */
	class BackClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	}

	/**
	 * The row listeners only flip their toggle, so the saving stays in one place, the toggle's
	 * change listener.
	 */
	class StealthRowClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			stealthMode.setChecked(!stealthMode.isChecked());

		}
	}

	class SoundRowClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			sound.setChecked(!sound.isChecked());
		}
	}

	class VibrationRowClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			vib.setChecked(!vib.isChecked());
		}
	}

	class LockNewCheckChangeListener implements OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			edit.putBoolean("instaLock", isChecked);
			edit.commit();

		}
	}

	/**
	 * Registers the accelerometer again after onStop removed it; sensorManager is only set when
	 * face-down is on, so otherwise nothing happens.
	 */
	@Override
	protected void onResume() {
		try {
			if (sensorManager != null) {
				sensorManager.registerListener(accelerometerListener,
						accelerometerSensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e1) {
		}
		super.onResume();

	}

	/**
	 * Asks before sending the user to accessibility settings to turn the service off; confirming
	 * sets openForSettings as the direct path in onClick does, and cancel only closes the dialog.
	 */
	private void showDisableDialog() {

		final Dialog dialog = new Dialog(Mark_Rob_ApplockSettingActivity.this,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		View dialogView = getLayoutInflater().inflate(
				R.layout.mark_rob_exit_dialog, null);
		dialog.setContentView(dialogView);

		TextView tvDialogText = ((TextView) dialogView
				.findViewById(R.id.tv_dialogText));
		tvDialogText.setTypeface(Mark_Rob_Utils.tf);
		tvDialogText
				.setTextSize(Mark_Rob_Utils.convertDpToPixel(10, getApplicationContext()));
		tvDialogText.setText("Disable accessibily service for app lock?");
		dialogView.findViewById(R.id.rlExit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openForSettings = true;
						startActivity(new Intent(
								Settings.ACTION_ACCESSIBILITY_SETTINGS));
						Toast.makeText(getApplicationContext(),
								"Turn on for Calculator", 2000).show();
						dialog.dismiss();
					}
				});
		dialogView.findViewById(R.id.rlCancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();

					}
				});
		dialog.show();

	}
}
