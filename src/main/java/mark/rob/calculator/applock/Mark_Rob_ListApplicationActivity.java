/*
 * Shows the list of apps that can be locked and saves each item's lock state to Mark_Rob_DBHelper
 * when it is tapped. Items at positions 1 and 2 are also mirrored into the "wifiLock" and "btLock"
 * preferences. onCreate sets up the adapter, an ad banner, a default lock background, a delayed
 * usage-access permission prompt, first-run pattern creation and an optional face-down
 * accelerometer action. onPause decides whether the lock service should run, based on whether any
 * app in the database is marked locked. onStop schedules a one-second check that closes this
 * screen, and the static main activity, when a call rings, the app leaves the foreground or the
 * screen turns off, unless startSettingIntent set stayOpenForSetting.
 */
package mark.rob.calculator.applock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import mark.rob.applock.lockpattern.Mark_Rob_LockPatternActivity;
import mark.rob.calculator.newapplist.Mark_Rob_AppAdapter;
import mark.rob.calculator.newapplist.Mark_Rob_AppListElement;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_CalculatorActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_DialogUtils;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_MainActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

public class Mark_Rob_ListApplicationActivity extends Activity implements AdapterView.OnItemClickListener, Mark_Rob_AppAdapter.OnEventListener {
	/**
	 * Static handle to the most recently created instance, assigned in onCreate and used as the
	 * Context by the permission runnable, LockCheckTask and onPause.
	 */
	public static Mark_Rob_ListApplicationActivity act;
	TextView tvLoading;

	public static Mark_Rob_AppAdapter mAdapter ;
	/**
	 * Set true by startSettingIntent so that LockCheckTask does not finish the activity while the
	 * usage-access settings screen is in front; onStart resets it when this screen is visible
	 * again.
	 */
	private boolean stayOpenForSetting = false;
	SharedPreferences prefs;
	SensorManager sensorManager;
	PowerManager manager;
	TelephonyManager tmanager;
	SharedPreferences.Editor edit;
	/**
	 * Makes the face-down action fire at most once per instance; the shown code never sets it back
	 * to false.
	 */
	boolean isOpened;
	/**
	 * Read from "selectedPos" in onCreate when face-down is enabled: 0 goes to the home screen, 1
	 * launches the saved package, 2 opens the saved URL.
	 */
	public int newPosition;
	private SensorEventListener accelerometerListener = new FaceDownSensorListener();
	Sensor accelerometerSensor;
	/**
	 * Request code passed by startSettingIntent; onActivityResult only acts on REQ_CREATEPWD.
	 */
	public static final int REQ_SETTINGS = 111;
	boolean isFirst;
	/**
	 * Kept distinct from REQ_SETTINGS (111).
	 */
	private final int REQ_CREATEPWD = 1231;
	String URLInput;
	Mark_Rob_DBHelper db;
	/**
	 * Shows a full-screen translucent info dialog whose OK button dismisses it; it uses
	 * Mark_Rob_Utils.tf, which onCreate loads, so it is only meaningful after onCreate.
	 */
	public void show_dialog()
	{
		final Dialog di = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		LayoutInflater mLayoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mLayoutInflater.inflate(R.layout.mark_rob_info_dialog, null);
		di.setContentView(view);
		view.findViewById(R.id.info_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				di.dismiss();
			}
		});
		((TextView) view.findViewById(R.id.info_ok)).setTypeface(Mark_Rob_Utils.tf);
		((TextView) view.findViewById(R.id.detail)).setTypeface(Mark_Rob_Utils.tf);
		((TextView) view.findViewById(R.id.titl)).setTypeface(Mark_Rob_Utils.tf);

		di.show();
	}
	/**
	 * Registered in onCreate and onResume, unregistered in onStop, so it only reacts while the
	 * activity is started.
	 */
	class FaceDownSensorListener implements SensorEventListener {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				// Index 2 is acceleration along the axis through the screen, roughly -9.8 when the
				// device lies face down.
				float z_value = event.values[2];

				// Device lying face down
				if ((z_value <= 9 || z_value >= 10) && z_value > -10 && z_value < -9) {
					if(!isOpened)
					{
						isOpened = true;
						if(newPosition == 1)
						{
							Mark_Rob_Utils.launchApp(getApplicationContext(),getPackageManager(),
									prefs.getString("Package_Name", null));
						}
						if(newPosition==2)
						{
							// Any exception here or in the launches, such as a missing value or no
							// handler, falls into the empty catch after isOpened is already true.
							URLInput = prefs.getString("URL_Name", null);

							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse(URLInput)));
						}

						if(newPosition==0)
						{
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
	}
	/**
	 * Posted from onCreate with a one-second delay; shows the permission dialog only when some
	 * activity can handle the usage-access settings intent.
	 */
	class PermissionDialogRunnable implements Runnable {
		@Override
		public void run() {
			if (isIntentAvailable(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS))) {
				Mark_Rob_DialogUtils.showApplockPermissionDialog(act);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		stayOpenForSetting = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		try{
			if(sensorManager!=null)
				sensorManager.unregisterListener(accelerometerListener);
		}catch (Exception e){}

		// tmanager is assigned in onCreate; the one-second delay gives any newly opened screen of
		// this app time to come to the foreground before LockCheckTask checks.
		if(tmanager!=null)
			new Timer().schedule(new LockCheckTask(), 1000);
	}

	/**
	 * Runs once on the Timer's thread; both checks run independently, so each can call finish.
	 */
	class LockCheckTask extends TimerTask {
		@Override
		public void run() {
			try{
				// Closes when a call is ringing or this package is missing from
				// getInActivityProcess, but only if the settings screen was not opened on purpose;
				// the static main reference is cleared so other code sees it gone.
				if ((Mark_Rob_Utils.isRinging(tmanager) || !Mark_Rob_Utils
						.getInActivityProcess(act)
						.contains(getPackageName()))
						&& !stayOpenForSetting) {
					if(Mark_Rob_MainActivity.main!=null)
					{
						Mark_Rob_MainActivity.main.finish();
						Mark_Rob_MainActivity.main = null;
					}
					finish();
				}
				// A screen-off check ignores stayOpenForSetting and returns the user to the
				// calculator screen before closing.
				if (!Mark_Rob_Utils.isScreenOn(manager)) {
					startActivity(new Intent(getApplicationContext(),
							Mark_Rob_CalculatorActivity.class));
					if (Mark_Rob_MainActivity.main != null) {
						Mark_Rob_MainActivity.main.finish();
						Mark_Rob_MainActivity.main = null;
					}
					finish();
				}
			}catch (Exception e){}

		}
	}

	@Override
	protected void onPause() {

		// hasData is true when the database holds at least one app whose state is true; with db
		// null it stays false.
		boolean hasData = false;
		if(db!=null)
			if(db.getApsHasStateTrue().size()>0)
			{
				hasData = true;
			}

		// When "isFrozen" is true nothing is written or broadcast. With locked apps, "isAccess"
		// decides between telling the service to stop and starting it plus broadcasting an update;
		// without locked apps the service is always told to stop.
		if(!prefs.getBoolean("isFrozen",false))
			if(hasData) {
				edit.putBoolean("startApplock", true);
				edit.commit();
				if (prefs.getBoolean("isAccess", false))
					sendBroadcast(new Intent( Mark_Rob_Utils.ACTION_STOP_SELF));
				else {
					startService(new Intent(act, Mark_Rob_MyAppLockService.class));
					sendBroadcast(new Intent( Mark_Rob_Utils.ACTION_UPDATE));
				}
			}else {
				edit.putBoolean("startApplock", false);
				edit.commit();
				sendBroadcast(new Intent( Mark_Rob_Utils.ACTION_STOP_SELF));
			}
		super.onPause();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.mark_rob_applist);
		AdView banAdView = (AdView)findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		banAdView.loadAd(adRequest);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		act = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Mark_Rob_Utils.setViewNightMode(findViewById(R.id.viewNightMode));

		// Loaded here for use by this screen and by show_dialog.
		Mark_Rob_Utils.tf = Typeface.createFromAsset(getAssets(), "tf.ttf");
		tvLoading = (TextView) findViewById(R.id.textView2);
		manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		edit = prefs.edit();
		((TextView) findViewById(R.id.textView1)).setTypeface(Mark_Rob_Utils.tf);
		((TextView) findViewById(R.id.textView2)).setTypeface(Mark_Rob_Utils.tf);

		ListView mListView = (ListView) findViewById(R.id.listView1);
		mAdapter = new Mark_Rob_AppAdapter(this);
		mAdapter.setOnEventListener(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		db = new Mark_Rob_DBHelper(this);

		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

		// Writes the bundled wallpaper, scaled to the screen size, as lock_bg.jpg only when no
		// such file exists yet; saveBg writes it in the background.
		if (!new File(getFilesDir() + "/lock_bg.jpg").exists()) {
				saveBg(this, Mark_Rob_Utils.decodeSampledBitmapFromAsset(this,"bg/wallpaper1.jpg",outMetrics.widthPixels,outMetrics.heightPixels));
		}


		// SDK above 20 means Lollipop (21) and later.
		if (Build.VERSION.SDK_INT > 20 && !Mark_Rob_DialogUtils.hasApplockPermission(act)) {
			new Handler().postDelayed(new PermissionDialogRunnable(), 1000);
		}

		// "passSet" defaults to true, meaning no pattern exists yet; onActivityResult sets it
		// false once a pattern is created.
		if (prefs.getBoolean("passSet", true)) {
			isFirst = true;
			startActivityForResult(new Intent(Mark_Rob_LockPatternActivity.ACTION_CREATE_PATTERN,
					null, this, Mark_Rob_LockPatternActivity.class), REQ_CREATEPWD);
		}


			// Hint and back controls are only active when the main activity instance exists;
			// otherwise they are hidden.
			if(Mark_Rob_MainActivity.main!=null){
				findViewById(R.id.rlHint).setOnClickListener(new HintClickListener());
				findViewById(R.id.rlBack).setOnClickListener(new BackClickListener());
			}else {
				findViewById(R.id.rlHint).setVisibility(View.GONE);
				findViewById(R.id.rlBack).setVisibility(View.GONE);
		}
		findViewById(R.id.rlSettings).setOnClickListener(new SettingsClickListener());
			try {
				// Takes the first accelerometer listed; exceptions, such as an empty sensor list,
				// are swallowed.
				if(prefs.getBoolean("faceDown",false))
				{
					newPosition = prefs.getInt("selectedPos", 0);
					sensorManager= (SensorManager)getSystemService(SENSOR_SERVICE);
					accelerometerSensor =sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
					sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);

				}
			}catch (Exception e){}

		// Adds the system package installer with state 0 (unlocked); its package name differs from
		// Android M on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				db.insertApp("com.google.android.packageinstaller", 0);
		else
			db.insertApp("com.android.packageinstaller", 0);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Success marks the pattern as set and pattern mode on; cancelling shows a toast and
		// closes the screen, since the lock needs a pattern.
		if (resultCode == RESULT_OK && requestCode == REQ_CREATEPWD) {
			edit.putBoolean("passSet", false);
			edit.putBoolean("isPattern", true);
			edit.commit();

			isFirst = false;
		} else if (requestCode == REQ_CREATEPWD && resultCode != RESULT_OK) {
			Toast.makeText(this,
					"Must Create a pattern for your app lock", 2000).show();
			finish();
		}
	}

	@Override
	public void onLoadComplete() {
		tvLoading.setVisibility(View.GONE);
	}

	public void startAppLockService(){
		startService(new Intent(getApplicationContext(),Mark_Rob_MyAppLockService.class));
		Toast.makeText(act, "Applications now Secured", 2000).show();
	}

	public void stopApplockService(){
		stopService(new Intent(getApplicationContext(),Mark_Rob_MyAppLockService.class));
	}


	class HintClickListener implements View.OnClickListener{

		@Override
		public void onClick(View clickedView) {
			show_dialog();
		}

		class DialogDismissListener implements DialogInterface.OnClickListener
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}
	}
	class SettingsClickListener implements View.OnClickListener{

		@Override
		public void onClick(View clickedView) {
			try {
				startActivity(new Intent(getApplicationContext(),Mark_Rob_ApplockSettingActivity.class));
			}catch (Exception e){
				Intent it = new Intent(getApplicationContext(),Mark_Rob_ApplockSettingActivity.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
			}
			overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
		}
	}

	class BackClickListener implements View.OnClickListener{

		@Override
		public void onClick(View clickedView) {
			onBackPressed();
		}
	}
	/**
	 * Used only when no main activity exists: the first back press arms it and shows a toast, a
	 * second press within 2000 ms exits, and ResetBackPressRunnable clears it afterwards.
	 */
	boolean doubleBackToExitPressedOnce;
	@Override
	public void onBackPressed() {
		if(Mark_Rob_MainActivity.main!=null)
			super.onBackPressed();
		else {
			if (doubleBackToExitPressedOnce) {
				super.onBackPressed();
			} else {
				this.doubleBackToExitPressedOnce = true;
				Toast.makeText(this, "Please click BACK again to exit", 2000).show();

				new Handler().postDelayed(new ResetBackPressRunnable(), 2000);
			}
		}
	}
	class ResetBackPressRunnable implements Runnable {
		@Override
		public void run() {
			doubleBackToExitPressedOnce = false;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Mark_Rob_AppListElement elem =(Mark_Rob_AppListElement) mAdapter.getItem(position);
		if (elem.isApp()) {
			// Toggles the in-memory flag and icon first, then persists it; the database stores 1
			// for locked and 0 for unlocked.
			elem.locked = !elem.locked;
			((ImageView) view.findViewById(R.id.applist_item_image)).setImageResource(elem.locked ? R.drawable.locked : R.drawable.unlock);
			// Positions 1 and 2 also store their state in preferences under "wifiLock" and
			// "btLock".
			if(position==1||position==2){

				switch (position){
					case 1:edit.putBoolean("wifiLock",elem.locked);break;
					case 2:edit.putBoolean("btLock",elem.locked);break;
				}
				edit.commit();
			}
			db.updateApp(elem.packageName, elem.locked ? 1 : 0);
		}
	}

	@Override
	public void onDirtyStateChanged(boolean isDirty) {

	}

	/**
	 * Saves the bitmap as a quality-100 JPEG to lock_bg.jpg on an AsyncTask; an IOException is
	 * only printed.
	 */
	void saveBg(Context context, final Bitmap bitmap) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				try {
					FileOutputStream out = new FileOutputStream(new File(getFilesDir() + "/lock_bg.jpg"));
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}
	/**
	 * Sets stayOpenForSetting before leaving so that the LockCheckTask scheduled in onStop does
	 * not close this screen.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void startSettingIntent() {

		stayOpenForSetting = true;

		Intent usageAccessIntent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
		usageAccessIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityForResult(usageAccessIntent, REQ_SETTINGS);
	}

	/**
	 * True when at least one activity resolves the intent under MATCH_DEFAULT_ONLY.
	 */
	public boolean isIntentAvailable(Intent intent) {
		int size = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size();
		return (size > 0);
	}
	@Override
	protected void onResume() {
		// Registers the listener again after onStop removed it; sensorManager is only non-null
		// when face-down was enabled in onCreate.
		if(prefs==null)
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		try{
			if(sensorManager!=null)
				sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}catch (Exception e){}

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Removes the keep-screen-on flag that onCreate added.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}
}
