/*
 * Lists the device's video folders and opens the tapped one in another screen, passing any OK
 * result that carries data back to this screen's caller. onCreate starts AlbumLoadTask, which
 * queries MediaStore off the UI thread into arrayListAlbums and then binds the list or shows "No
 * Videos". When the faceDown preference is on, an accelerometer listener reacts to the phone being
 * turned face down; it is registered in onCreate and onResume and removed in onStop. onStop also
 * schedules, when a TelephonyManager was obtained, a one-second watchdog that closes this and
 * related screens if a call rings, another app is in front, or the screen is off.
 */
package mark.rob.test.multiVideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import mark.rob.test.multiImage.Mark_Rob_ImagesImageModel;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_CalculatorActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_ImportActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_MainActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

public class Mark_Rob_NewVideoAlbumActivity extends Activity implements
		AdapterView.OnItemClickListener {
	/**
	 * Static handle to the latest created instance; LoadingHintRunnable uses it as the Context for
	 * loading its fade-in animation.
	 */
	public static Activity act;
	Mark_Rob_MyGridAdapter adapter;
	String URLInput; 
	SensorManager sensorManager;
	Sensor accelerometerSensor;
	/**
	 * Face-down action chosen by the selectedPos preference: 0 opens the home screen, 1 launches
	 * the app saved as Package_Name, 2 opens the URL saved as URL_Name; other values do nothing.
	 */
	public int newPosition;
	TextView tvLoading;  SharedPreferences prefs;
	/**
	 * Filled on the AsyncTask worker thread by getVideoList and read on the UI thread once loading
	 * ends, with one entry per media bucket that has a name and a file path.
	 */
	private ArrayList<Mark_Rob_ImagesImageModel> arrayListAlbums;
	/**
	 * Request code for the album screen; onActivityResult does not check it, so any OK result with
	 * data is forwarded.
	 */
	int REQ_VIDEOS = 800;
	/**
	 * isOpened lets the face-down action run only once; nothing in this class sets it back to
	 * false.
	 */
	boolean isFiles, isOpened;
	PowerManager manager;
	TelephonyManager tmanager;

	private SensorEventListener accelerometerListener = new AlbumAccelerometerListener();

	private ListView mListView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mark_rob_new_video_album);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Mark_Rob_Utils.setViewNightMode(findViewById(R.id.viewNightMode));
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		act = this;
		TextView tvHeader = (TextView) findViewById(R.id.textView1);
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/MONTSERRAT-REGULAR.TTF");
		tvHeader.setText("Video Albums");
		tvHeader.setTypeface(font);
		((TextView) findViewById(R.id.textView2)).setTypeface(font);
		tvLoading = ((TextView) findViewById(R.id.textView2));
		manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);
		arrayListAlbums = new ArrayList<Mark_Rob_ImagesImageModel>();

		new AlbumLoadTask().execute();
		try {
		if (prefs.getBoolean("faceDown", false)){
			newPosition = prefs.getInt("selectedPos", 0);
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			// get(0) throws on a device with no accelerometer; the catch below swallows it, so the
			// screen still opens without the face-down feature.
			accelerometerSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
			sensorManager.registerListener(accelerometerListener, accelerometerSensor,SensorManager.SENSOR_DELAY_NORMAL);
		  }
		} catch(Exception ex) {}
	}

	/**
	 * Returns one cursor row per bucket, newest bucket first by its latest date taken; any failure
	 * propagates to doInBackground, which turns it into a toast.
	 */
	private void getVideoList() throws Exception {
		// which image properties are we querying
		String[] PROJECTION_BUCKET = {
				MediaStore.MediaColumns.BUCKET_ID,
				MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
				MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.DATA };

		// Get all bucket rows by querying the content resolver:
		Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

		// The selection smuggles in a GROUP BY so each bucket is returned once
		Cursor cur = getContentResolver().query(videos, PROJECTION_BUCKET,
				"1) GROUP BY 1,(2", null, "MAX(datetaken) DESC");

		if (cur.moveToFirst()) {
			String bucket;
			String date;
			int bucketColumn = cur.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);

			int dateColumn = cur.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN);

			int dataColumn = cur.getColumnIndex(MediaStore.MediaColumns.DATA);

			int bucketIdColumn = cur.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID);
			long bucketId = 0;
			do {
				// Get the field values
				bucket = cur.getString(bucketColumn);
				date = cur.getString(dateColumn);
				String data = cur.getString(dataColumn);
				bucketId = cur.getInt(bucketIdColumn);

				// Buckets without a display name or file path are skipped. Each row uses the parent
				// folder path and folder name of one file in the bucket, not the bucket name.
				if (bucket != null && bucket.length() > 0 && data != null) {
					File file = new File(data);
					arrayListAlbums.add(new Mark_Rob_ImagesImageModel(file
							.getParent(), false, file.getParentFile().getName(),
							false));
				}
			} while (cur.moveToNext());
		}

		cur.close();

	}

	/**
	 * Opens the album screen for the tapped row with the model's fileName as albumName and waits
	 * for a result under REQ_VIDEOS; if that start throws, it retries with FLAG_ACTIVITY_NEW_TASK.
	 */
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {

		try {
			Intent it = new Intent(getApplicationContext(),
					Mark_Rob_NewVidePhotoActivity.class);
			it.putExtra("albumName",
					arrayListAlbums.get(position).fileName);
			startActivityForResult(it, REQ_VIDEOS);

		} catch (Exception e) {
			Intent it = new Intent(getApplicationContext(),
					Mark_Rob_NewVidePhotoActivity.class);
			it.putExtra("albumName",
					arrayListAlbums.get(position).fileName);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(it, REQ_VIDEOS);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK result carrying data is passed up to this screen's caller and this screen closes,
		// so a pick made deeper in the chain reaches the starter; cancelled or empty results keep
		// the list open.
		if (resultCode == RESULT_OK) {
			if (data != null) {
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Drops the keep-screen-on flag set in onCreate.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		if (prefs==null){
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		} 
		try{
			if (sensorManager!=null){
				// Re-registers the listener that onStop removed; sensorManager is non-null only
				// when the faceDown preference was on at creation.
				sensorManager.registerListener(accelerometerListener, accelerometerSensor,SensorManager.SENSOR_DELAY_NORMAL);
		}
		} catch(Exception ex){			
		}
		super.onResume();
	}
	@Override
	protected void onStop() {
		try{
			if (sensorManager!=null){
				sensorManager.unregisterListener(accelerometerListener);
		}
		} catch(Exception ex){
			
		}
		if (tmanager!=null) {
		   Timer watchdogTimer = new Timer();
		   // One-shot check a second after leaving the foreground; TimerTask.run executes on the
		   // Timer's own thread, not the UI thread.
		   watchdogTimer.schedule(new ActivityWatchdogTask(), 1000);
		}
		super.onStop();
	}
	class AlbumAccelerometerListener implements SensorEventListener {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			try{
				// values[2] is acceleration along the screen's z axis in m/s², about +9.8 lying
				// face up and about -9.8 face down. Readings between 9 and 10 return early;
				// readings between -10 and -9 fire the chosen action. For example, z = -9.7 with
				// newPosition 0 starts the home screen.
				float z_value= event.values[2];
				  if (z_value > 9 && z_value < 10) return;
					  if (z_value>-10 && z_value < -9 && isOpened==false){
						  isOpened=true;
						  if (newPosition==1) Mark_Rob_Utils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
							   if (newPosition==2){
								   URLInput = prefs.getString("URL_Name", null);
								    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLInput)));
							   }
							  if (newPosition==0){
								   Intent it_Home = new Intent(Intent.ACTION_MAIN);
					                it_Home.addCategory(Intent.CATEGORY_HOME);
					                it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					                startActivity(it_Home);
							  }
					  } 
			} catch (Exception ex){	}
		}
	}
	class ActivityWatchdogTask extends TimerTask{
		   public void run(){
		    	 try{
		    		 // A ringing call, or a foreground process whose name differs from this
		    		 // package, closes the import, main and this screens.
		    		 if (Mark_Rob_Utils.isRinging(tmanager) || !Mark_Rob_Utils.getInActivityProcess(
		    			    getApplicationContext()).equals(getPackageName())) {
		    			    Mark_Rob_ImportActivity.act.finish();
					 Mark_Rob_MainActivity.main.finish();
					 finish();
		    		 }
		    		 
		    		 // With the screen off, the calculator screen is started before the three
		    		 // screens close, so it is what remains open.
		    		 if (!Mark_Rob_Utils.isScreenOn(manager)) {
		    			 startActivity(new Intent(
		    						getApplicationContext(),
		    						Mark_Rob_CalculatorActivity.class));
		    				 Mark_Rob_ImportActivity.act.finish();
						 Mark_Rob_MainActivity.main.finish();
						 finish();
		    		 }
		    	 } catch (Exception ex){}
			 
		   }
	}
	class AlbumLoadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			// The label stays visible during loading; onPostExecute either hides it or reuses it
			// for the "No Videos" message.
			tvLoading.setVisibility(View.VISIBLE);
			tvLoading.setText("Loading gallery...");
			// The Handler is created on the UI thread, so after five seconds LoadingHintRunnable
			// runs there and changes the text only if albums were found but the label is still
			// showing.
			new Handler().postDelayed(new LoadingHintRunnable(), 5000);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				getVideoList();

			} catch (Exception ex) {

				// A toast must be shown on the UI thread, so the error is posted there;
				// onPostExecute still runs afterwards with whatever entries were added before the
				// failure.
				runOnUiThread(new LoadErrorToastRunnable());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		
				// An empty list, from having no videos or from a failed query, leaves the label
				// visible with "No Videos" instead of binding an adapter.
				if (arrayListAlbums.size() < 1) {
					tvLoading.setText("No Videos");
				} else {
					adapter = new Mark_Rob_MyGridAdapter(
							Mark_Rob_NewVideoAlbumActivity.this,
							arrayListAlbums);
					mListView.setAdapter(adapter);
					tvLoading.setVisibility(View.GONE);
				}

		}

		class LoadingHintRunnable implements Runnable {
			public void run() {
				if (arrayListAlbums.size() > 0
						&& tvLoading.getVisibility() == View.VISIBLE) {
					tvLoading.startAnimation(AnimationUtils.loadAnimation(
							Mark_Rob_NewVideoAlbumActivity.act,
							R.anim.fade_in));
					tvLoading.setText("just few moments more..");
				}
			}
		}

		class LoadErrorToastRunnable implements Runnable {
			public void run() {
				Toast.makeText(getApplicationContext(),
						"Error getting video albums,try again later",
						Toast.LENGTH_LONG).show();
			}
		}

	}

}
