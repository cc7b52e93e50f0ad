/*
 * Lists the device's image folders as albums and opens the photo screen for the one tapped, while
 * a face-down sensor action and a delayed lock check run alongside. onCreate starts
 * LoadAlbumsTask, whose background getPhotoList queries the media store one row per folder and
 * fills arrayListAlbums, which onPostExecute then hands to the list adapter. A tap starts
 * Mark_Rob_NewImagePhotoActivity with request code REQ_PHOTOS, and an OK result carrying data is
 * passed back to this screen's caller before it finishes. When the "faceDown" preference is set,
 * the accelerometer listener is registered in onCreate and onResume and removed in onStop.
 */
package mark.rob.test.multiImage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import mark.rob.calculator.applock.Mark_Rob_Utils;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_CalculatorActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_ImportActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_MainActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

public class Mark_Rob_NewImageAlbumActivity extends Activity implements
		AdapterView.OnItemClickListener
{
	/**
	 * Static, so every instance shares them; both are refreshed in onCreate and
	 * onConfigurationChanged.
	 */
	public static boolean isTab, isLandscape;
	PowerManager manager;
	/**
	 * Set when the face-down action fires and not cleared in this class, so the action runs at
	 * most once per instance.
	 */
	boolean isOpened;
	int REQ_PHOTOS = 900;
	Mark_Rob_MyGridAlbumAdapter adapter;
	SensorManager sensorManager;
	Sensor accelerometerSensor;
	/**
	 * Read from "selectedPos": 0 opens the home screen, 1 launches the stored package, 2 opens the
	 * stored URL; other values do nothing.
	 */
	public int newPosition;
	String URLInput;
	boolean isFiles;
	TelephonyManager tmanager;
	SharedPreferences mSharedPrefs;
	/**
	 * Static handle to the newest instance, used as the context for loading the fade-in animation.
	 */
	public static Activity act;
	TextView tvLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.mark_rob_new_video_album);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

		act = this;
		
		if(mSharedPrefs==null)
		{
			mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		isTab = getResources().getBoolean(R.bool.isTablet);
		isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		mark.rob.calculator.applock.Mark_Rob_Utils.setViewNightMode(findViewById(R.id.viewNightMode));

		manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		arrayListAlbums = new ArrayList<Mark_Rob_ImagesImageModel>();
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);
		
		tvLoading = (TextView) findViewById(R.id.textView2);
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/MONTSERRAT-REGULAR.TTF");

		tvLoading.setTypeface(font);
		((TextView) findViewById(R.id.textView1)).setTypeface(font);

		// Album loading starts before the sensor setup, and the list is filled off the main
		// thread.
		new LoadAlbumsTask().execute();

		try
		{
			if (mSharedPrefs.getBoolean("faceDown", false))
			{
				newPosition = mSharedPrefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				// If no accelerometer is listed, get(0) throws and the empty catch skips
				// registration.
				accelerometerSensor = sensorManager.getSensorList(
						Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(accelerometerListener,
						accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		catch (Exception e)
		{
		}

	}

	private SensorEventListener accelerometerListener = new SensorEventListener()
	{
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			try
			{
				// values[2] is acceleration along the z axis in m/s², near +9.8 lying face up and
				// near -9.8 lying face down; a reading of -9.7 takes the second branch, while 9.7
				// takes the empty first one.
				float z_value = event.values[2];

				if (z_value > 9 && z_value < 10)
				{

				}
				else if (z_value > -10 && z_value < -9)
				{
					// Sensor events keep arriving while the phone lies face down, so this guard
					// stops the action from repeating.
					if (!isOpened)
					{
						isOpened = true;
						if (newPosition == 1)
						{
							Mark_Rob_Utils.launchApp(
									getApplicationContext(),
									getPackageManager(),
									mSharedPrefs.getString(
											"Package_Name", null));
						}
						if (newPosition == 2)
						{
							URLInput = mSharedPrefs.getString("URL_Name",
									null);
							startActivity(new Intent(
									Intent.ACTION_VIEW, Uri
											.parse(URLInput)));
						}
						if (newPosition == 0)
						{
							Intent it_Home = new Intent(Intent.ACTION_MAIN);
							it_Home.addCategory(Intent.CATEGORY_HOME);
							it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(it_Home);
						}
					}
				}
			}
			catch (Exception e)
			{
			}

		}
	};

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		try
		{
			if (sensorManager != null)
			{
				sensorManager.unregisterListener(accelerometerListener);
			}

		}
		catch (Exception e)
		{
		}

		if (tmanager != null)
		{
			// The check runs on the timer's thread one second after the screen stops.
			Timer timer = new Timer();
			timer.schedule(new LockCheckTask(), 1000);
		}

	}

	/**
	 * If a call is ringing or the foreground package is not this app, it finishes the main, import
	 * and album screens; if the screen is off, it also starts the calculator screen first. Any
	 * exception, such as a null static activity field, is swallowed.
	 */
	class LockCheckTask extends TimerTask
	{
		@Override
		public void run()
		{
			try
			{
				if (Mark_Rob_Utils.isRinging(tmanager)
						|| !Mark_Rob_Utils.getInActivityProcess(
								getApplicationContext()).equals(
								getPackageName()))
				{
					Mark_Rob_MainActivity.main.finish();
					Mark_Rob_ImportActivity.act.finish();
					finish();
				}
				if (!Mark_Rob_Utils.isScreenOn(manager))
				{
					startActivity(new Intent(getApplicationContext(),
							Mark_Rob_CalculatorActivity.class));
					Mark_Rob_MainActivity.main.finish();
					Mark_Rob_ImportActivity.act.finish();
					finish();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	private ArrayList<Mark_Rob_ImagesImageModel> arrayListAlbums;
	private ListView mListView = null;

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id)
	{
		try
		{
			Intent it = new Intent(getApplicationContext(),
					Mark_Rob_NewImagePhotoActivity.class);

			// The tapped position indexes arrayListAlbums directly, since the adapter is built
			// from that same list.
			it.putExtra("albumName", arrayListAlbums.get(position).fileName);
			startActivityForResult(it, REQ_PHOTOS);
		}
		catch (Exception e)
		{
			// The retry differs only in adding FLAG_ACTIVITY_NEW_TASK.
			Intent it = new Intent(getApplicationContext(),
					Mark_Rob_NewImagePhotoActivity.class);
			it.putExtra("albumName", arrayListAlbums.get(position).fileName);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(it, REQ_PHOTOS);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQ_PHOTOS && resultCode == RESULT_OK
				&& data != null)
		{
			// Forwards the photo screen's result unchanged to whoever started this screen.
			setResult(RESULT_OK, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Read again because the isTablet resource can differ per configuration.
		isTab = getResources().getBoolean(R.bool.isTablet);
		isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		super.onConfigurationChanged(newConfig);
	}

	class LoadAlbumsTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected void onPreExecute()
		{
			tvLoading.setVisibility(View.VISIBLE);
			tvLoading.setText("Loading gallery...");
			// The Handler is created here on the main thread, so the hint runs there five seconds
			// later.
			new Handler().postDelayed(new LoadingHintRunnable(), 5000);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				getPhotoList();
			}
			catch (Exception e)
			{
				// A Toast must be shown on the UI thread; albums added before the failure stay in
				// the list.
				runOnUiThread(new ShowErrorRunnable());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// An empty result leaves the label visible, now reading "No Images".
			if (arrayListAlbums.size() < 1)
			{
				tvLoading.setText("No Images");

			}
			else
			{
				tvLoading.setVisibility(View.GONE);

				adapter = new Mark_Rob_MyGridAlbumAdapter(
						Mark_Rob_NewImageAlbumActivity.this, arrayListAlbums,
						true);
				mListView.setAdapter(adapter);
			}
		}

		class LoadingHintRunnable implements Runnable
		{

			@Override
			public void run()
			{
				// The hint text changes only once at least one album has been found.
				if (arrayListAlbums.size() > 0)
				{
					if (tvLoading.getVisibility() == View.VISIBLE)
					{
						tvLoading.startAnimation(AnimationUtils.loadAnimation(
								act, R.anim.fade_in));
					}
					tvLoading.setText("just few moments more..");
				}

			}

		}

		class ShowErrorRunnable implements Runnable
		{

			@Override
			public void run()
			{
				Toast.makeText(
						getApplicationContext(),
						"Error getting Albumbs List,try again",
						Toast.LENGTH_LONG).show();

			}

		}
	}

	@Override
	protected void onDestroy()
	{
		// Removes the keep-screen-on flag added in onCreate.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	private void getPhotoList() throws Exception
	{
		final String[] PROJECTION_BUCKET = { ImageColumns.BUCKET_ID,
				ImageColumns.BUCKET_DISPLAY_NAME, ImageColumns.DATE_TAKEN,
				ImageColumns.DATA };
		// Sorts folders by their newest photo, so a folder with a picture from today comes before
		// one whose latest picture is older.
		final String BUCKET_ORDER_BY = "MAX(datetaken) DESC";
		// closes the WHERE clause early to inject a GROUP BY on bucket
		final String BUCKET_GROUP_BY = "1) GROUP BY 1,(2";
		Uri Images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		// With the provider's parentheses around the selection, the query reads WHERE (1) GROUP BY
		// 1,(2), giving one row per folder.
		Cursor cur = getContentResolver().query(Images, PROJECTION_BUCKET,
				BUCKET_GROUP_BY, null, BUCKET_ORDER_BY);

		// A null or empty cursor leaves the list empty, which onPostExecute reports as "No
		// Images".
		if (cur == null || !cur.moveToFirst())
		{
			if (cur != null)
			{
				cur.close();
			}
			return;
		}

		int bucketColumn = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		int dataColumn = cur.getColumnIndex(ImageColumns.DATA);

		do
		{

			String bucket = cur.getString(bucketColumn);
			String data = cur.getString(dataColumn);
			// Buckets without a display name or file path are skipped.
			if (bucket != null && bucket.length() > 0 && data != null)
			{
				// The album's path and name come from one image in it: a file
				// /sdcard/DCIM/Camera/a.jpg gives the parent /sdcard/DCIM/Camera and the name
				// Camera.
				File f = new File(data);
				if (f != null)
				{

					arrayListAlbums.add(new Mark_Rob_ImagesImageModel(f
							.getParent(), false, f.getParentFile().getName(),
							false));

				}
			}
		}
		while (cur.moveToNext());
		// Closed only on normal completion; an exception inside the loop skips this line.
		cur.close();
	}

	@Override
	protected void onResume()
	{
		if (mSharedPrefs == null)
		{
			mSharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
		}
		try
		{
			// sensorManager is set only when face-down mode was enabled in onCreate, so this
			// re-adds the listener that onStop removed.
			if (sensorManager != null)
			{
				sensorManager.registerListener(accelerometerListener,
						accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}

		}
		catch (Exception e)
		{
		}

		super.onResume();
	}
}
