/*
 * Shows the images of one MediaStore album, named by the "albumName" intent extra, in a selectable
 * grid, and returns the chosen file paths to the caller. The list is queried on an AsyncTask and
 * handed to the grid adapter, which reports selection counts back through onItemSelected. When the
 * "faceDown" preference is on, an accelerometer listener reacts to the phone lying face down by
 * going home, launching an app or opening a URL. On every stop, a timer task a second later may
 * finish this and the other vault activities, and opens the calculator screen if the display is
 * off.
 */
package mark.rob.test.multiImage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import mark.rob.calculator.applock.Mark_Rob_Utils;
import mark.rob.interfaces.Mark_Rob_GalleryItemSelectListener;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_CalculatorActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_ImportActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_MainActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

public class Mark_Rob_NewImagePhotoActivity extends Activity implements View.OnClickListener, Mark_Rob_GalleryItemSelectListener {
	/**
	 * Last value read from the "URL_Name" preference by the face-down handler.
	 */
	String URLInput;
	/**
	 * Set when the face-down action fires and never cleared here, so the action runs at most once
	 * for this activity instance.
	 */
	boolean isOpened;
	PowerManager manager;
	TelephonyManager tmanager;
	SharedPreferences prefs;
	boolean isFiles;
	/**
	 * Action chosen from "selectedPos": 0 goes home, 1 launches a stored package, 2 opens a stored
	 * URL; any other value does nothing.
	 */
	public int newPosition;
	/**
	 * Stays null unless "faceDown" is enabled, so the null checks in onResume and onStop skip all
	 * sensor work otherwise.
	 */
	SensorManager sensorManager;
	Sensor accelerometerSensor;
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removing the listener on stop keeps the face-down action from firing while the screen is
		// hidden; failures are ignored.
		try {
			if (sensorManager != null) {
				sensorManager.unregisterListener(accelerometerListener);
			}
		} catch (Exception e) {
		}
		// The session check runs once, 1000 ms later, on a Timer thread rather than the UI thread.
		if (tmanager != null)
			new Timer().schedule(new SessionCheckTask(), 1000);

	}

	@Override
	protected void onPause() {
		Mark_Rob_NewImagePhotoActivity.this.overridePendingTransition(0,
				R.anim.exit);
		super.onPause();
	}

	@Override
	protected void onResume() {
		try {
			// Registers again because onStop removed the listener.
			if (sensorManager != null)
				sensorManager.registerListener(accelerometerListener,
						accelerometerSensor,
						SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception e) {
		}

		Mark_Rob_NewImagePhotoActivity.this.overridePendingTransition(
				R.anim.activitychange, android.R.anim.fade_out);
		super.onResume();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Mark_Rob_NewImagePhotoActivity.this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.mark_rob_new_video_images);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Mark_Rob_Utils.setViewNightMode(findViewById(R.id.viewNightMode));
		prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		manager = (PowerManager) getSystemService(POWER_SERVICE);
		tmanager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mGridView = (GridView) findViewById(R.id.gridview);
		ivThumb = (ImageView) findViewById(R.id.iv_albumThumb);
		// The thumbnail is a square of h*120/480, a quarter of h: with h = 1920 it is 480 px. Both
		// branches below set the same size.
		int h = mark.rob.albumwisegallary.Mark_Rob_Utils.h;
		RelativeLayout.LayoutParams rp;
		if (Mark_Rob_NewImageAlbumActivity.isLandscape
				|| Mark_Rob_NewImageAlbumActivity.isTab) {
			rp = new RelativeLayout.LayoutParams(h * 120 / 480, h * 120 / 480);
			rp.addRule(RelativeLayout.CENTER_IN_PARENT);
			rp.setMargins(5, 5, 5, 5);
			ivThumb.setLayoutParams(rp);
		} else {
			rp = new RelativeLayout.LayoutParams(h * 120 / 480, h * 120 / 480);
			rp.addRule(RelativeLayout.CENTER_IN_PARENT);
			rp.setMargins(5, 5, 5, 5);
			ivThumb.setLayoutParams(rp);
		}
		tvName = (TextView) findViewById(R.id.tv_albumName);
		tvCount = (TextView) findViewById(R.id.tv_count);
		tvSelected = (TextView) findViewById(R.id.tv_selected_count);
		tvName.setTypeface(Mark_Rob_Utils.tf);
		tvCount.setTypeface(Mark_Rob_Utils.tf);
		tvSelected.setTypeface(Mark_Rob_Utils.tf);
		final String dirName = getIntent().getStringExtra("albumName");

		// The MediaStore query runs off the UI thread; onPostExecute fills the views on the UI
		// thread.
		new AsyncTask<Void, Void, ArrayList<Mark_Rob_ImagesImageModel>>() {

			protected ArrayList<Mark_Rob_ImagesImageModel> doInBackground(
					Void... params) {
				return photoListByAlbum(dirName);
			}

			protected void onPostExecute(
					final ArrayList<Mark_Rob_ImagesImageModel> result) {
				tvName.setText(dirName);
				tvCount.setText(result.size() + " Picture(s)");
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bmOptions.inJustDecodeBounds = true;
				// An empty album hides the header, the confirm button and the grid and shows the
				// no-image message instead.
				if (result.size() < 1) {
					findViewById(R.id.tvNoImage).setVisibility(View.VISIBLE);
					findViewById(R.id.ll_header).setVisibility(View.GONE);
					findViewById(R.id.rlGetSelected)
							.setVisibility(View.GONE);
					mGridView.setVisibility(View.GONE);
				} else {

					// The first item is the newest image, because the query sorts by DATE_TAKEN
					// descending; it is drawn as a circle, with the launcher icon on load failure.
					Glide.with(getApplicationContext())
							.load(result.get(0).path).asBitmap()
							.centerCrop()
							.error(R.drawable.ic_launcher)
							.into(new BitmapImageViewTarget(ivThumb) {
								@Override
								protected void setResource(Bitmap resource) {
									RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory
											.create(getResources(), resource);
									circularBitmapDrawable.setCircular(true);
									ivThumb.setImageDrawable(circularBitmapDrawable);
								}
							});
					adapter = new Mark_Rob_MyGridImageAdapter(
							Mark_Rob_NewImagePhotoActivity.this, result, false,
							Mark_Rob_NewImagePhotoActivity.this);
					adapter.setVisible(0);
					mGridView.setAdapter(adapter);

				}
			}
		}.execute();

		findViewById(R.id.rlGetSelected).setOnClickListener(
				new SelectedPathsClickListener());
		findViewById(R.id.rlSelectAll).setOnClickListener(this);
		findViewById(R.id.rlDeselectAll).setOnClickListener(this);
		// If the device has no accelerometer, get(0) throws and the catch skips registration.
		try {
			if (prefs.getBoolean("faceDown", false)) {
				newPosition = prefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				accelerometerSensor = sensorManager.getSensorList(
						Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(accelerometerListener,
						accelerometerSensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {

		}
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/MONTSERRAT-REGULAR.TTF");
		TextView tv1 = (TextView) findViewById(R.id.textView1);
		tv1.setTypeface(font);
	}

	private ArrayList<Mark_Rob_ImagesImageModel> photoListByAlbum(
			String bucketName) {

		Cursor mPhotoCursor = null;
		ArrayList<Mark_Rob_ImagesImageModel> list = new ArrayList<Mark_Rob_ImagesImageModel>();
		try {
			// Matches rows whose bucket display name equals the album name. If the query or the
			// loop throws, the catch returns whatever was collected, possibly an empty list.
			mPhotoCursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?",
					new String[] { bucketName },
					MediaStore.Images.Media.DATE_TAKEN + " DESC");
			if (mPhotoCursor.getCount() > 0) {
				mPhotoCursor.moveToFirst();
				do {

					String filePath = mPhotoCursor.getString(mPhotoCursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					// The display name is the last path segment of filePath. Rows without a
					// path are skipped.
					if (filePath != null)
						list.add(new Mark_Rob_ImagesImageModel(filePath, true, new File(
								filePath).getName(), true));
				} while (mPhotoCursor.moveToNext());
				mPhotoCursor.close();
			} else {
				mPhotoCursor.close();

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;

	}

	private GridView mGridView = null;

	@Override
	protected void onDestroy() {

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	Mark_Rob_MyGridImageAdapter adapter;
	ImageView ivThumb;
	TextView tvName;
	TextView tvCount;
	TextView tvSelected;

	@Override
	public void onClick(View v) {
		// The adapter exists only after loading finishes with at least one image, so earlier
		// clicks are ignored.
		if (adapter == null)
			return;
		switch (v.getId()) {
		case R.id.rlSelectAll:
			adapter.setAllSelected();
			break;
		case R.id.rlDeselectAll:
			adapter.clearSelection();
			break;

		default:
			break;
		}
	}

	class SelectedPathsClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (adapter == null)
				return;
			// Holds the selected images' file paths.
			ArrayList<String> listPaths = adapter.getSelectedModel();
			if (listPaths.isEmpty()) {
				Toast.makeText(Mark_Rob_NewImagePhotoActivity.this,
						"must select atleast One Image", 2000).show();
			} else {
				Intent it = new Intent();
				// The path list travels as the "paths" extra with RESULT_OK, and the activity
				// closes.
				it.putExtra("paths", listPaths);
				setResult(RESULT_OK, it);
				finish();
			}
		}
	}
	class SessionCheckTask extends TimerTask {

		@Override
		public void run() {
			try {
				// If a call is ringing, or the process reported in the foreground is not this
				// package, the main, album, import and photo activities are finished through their
				// static references. A failure in any finish call skips the rest.
				if ((Mark_Rob_Utils.isRinging(tmanager))
						|| !(Mark_Rob_Utils
								.getInActivityProcess(getApplicationContext())
								.equals(getPackageName()))) {
					Mark_Rob_MainActivity.main.finish();
					Mark_Rob_NewImageAlbumActivity.act.finish();
					Mark_Rob_ImportActivity.act.finish();
					Mark_Rob_NewImagePhotoActivity.this.finish();
				}
				// Checked independently of the first condition: with the screen off, the
				// calculator screen is started before the same activities are finished.
				if (!Mark_Rob_Utils.isScreenOn(manager)) {
					startActivity(new Intent(getApplicationContext(),
							Mark_Rob_CalculatorActivity.class));
					Mark_Rob_MainActivity.main.finish();
					Mark_Rob_NewImageAlbumActivity.act.finish();
					Mark_Rob_ImportActivity.act.finish();
					Mark_Rob_NewImagePhotoActivity.this.finish();
				}
			} catch (Exception e) {

			}
		}
	}
	private SensorEventListener accelerometerListener = new SensorShakeListener();

	class SensorShakeListener implements SensorEventListener {

		@Override
		public void onAccuracyChanged(Sensor sensor, int acc) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				// values[2] is acceleration along the z-axis in m/s². Lying face down reads about
				// -9.8, which falls inside the open range (-10, -9); a tilted phone reading -8.5
				// does not.
				float z_value = event.values[2]; // z-axis
				// only reacts when the device lies face down
				if (z_value > -10 && z_value < -9) {
					if (!isOpened) {
						isOpened = true;
						if (newPosition == 1) {
							Mark_Rob_Utils
									.launchApp(
											getApplicationContext(),
											getPackageManager(),
											prefs.getString(
													"Package_Name",
													null));

						}
						if (newPosition == 2) {
							URLInput = prefs.getString("URL_Name",
									null);
							// With no stored URL, parsing null throws and the catch swallows it,
							// while isOpened stays true.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse(URLInput)));
						}
						if (newPosition == 0) {
							// FLAG_ACTIVITY_NEW_TASK brings the launcher to the front as its own
							// task.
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
	@Override
	public void onItemSelected(int count) {
		// The adapter calls this with the current number of selected images.
		tvSelected.setText(count + " items(s) selected");
	}
}
