/*
 * Shows the image entries from Mark_Rob_MainActivity.list_dirs in a full-screen swipe pager,
 * starting at the entry whose fileName matches the "name" extra, with rotate, share, delete,
 * export, shuffle and a timed slideshow. The field index is the shared current position:
 * onPageScrolled, the Next and Previous buttons and SlideshowTask all write it, and every action
 * reads list.get(index). Rotations are kept per position in listDegrees and applied by reloading
 * the page view found through its "iv" + position tag. Delete and export run as AsyncTasks that,
 * when done, remove the entry, notify Mark_Rob_MainActivity.main and finish this activity. With
 * the "faceDown" preference on, an accelerometer listener runs a chosen action when the device is
 * turned face down, and onStop schedules a check one second later that may close both this and the
 * main activity.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import static mark.rob.albumwisegallary.Mark_Rob_Utils.appDirPath;
import static mark.rob.albumwisegallary.Mark_Rob_Utils.fileDirs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.view.ViewPager.PageTransformer;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import mark.rob.calculator.applock.Mark_Rob_ToastUtils;
import mark.rob.calculator.applock.Mark_Rob_Utils;
import mark.rob.customAdapters.Mark_Rob_DialogUnhideListAdapter;
import mark.rob.photoview.Mark_Rob_PhotoView;
import mark.rob.photoview.Mark_Rob_RotateTransformation;
import mark.rob.photoview.Mark_Rob_TrickyViewPager;

import org.apache.commons.io.FileUtils;

public class Mark_Rob_ViewImageActivity extends Activity implements OnPageChangeListener,
		OnClickListener {

	/**
	 * Key read from savedInstanceState in onCreate to restore whether the pager is locked.
	 */
	private static final String ISLOCKED_ARG = "isLocked";
	/**
	 * Set in onCreate; toggleFullView uses it as the context for loading its fade animations.
	 */
	public static Mark_Rob_ViewImageActivity act;
	String URLInput;
	Sensor accelerometerSensor;

	MyPagerAdapter adapter;

	FrameLayout btnPause;

	CheckBox btnShuffle;
	FrameLayout btnSlide;
	InterstitialAd entryInterstitialAd;
	int screenHeight;
	int screenWidth;
	FrameLayout flShuffle;
	/**
	 * Slideshow delay in milliseconds, computed in onCreate from the "interval" preference.
	 */
	int interval;
	/**
	 * Set to true the first time a face-down reading arrives and never reset here, so the
	 * face-down action runs at most once per activity instance.
	 */
	boolean isOpened;
	/**
	 * Mirrors the shuffle checkbox; Next, Previous and the slideshow read it to choose between
	 * stepping and a random jump.
	 */
	boolean isShuufle;
	ArrayList<Mark_Rob_ImageModel> list;

	TimerTask mTask;
	PowerManager manager;

	/**
	 * Face-down action code, read from "selectedPos" only when "faceDown" is on: 0 opens the home
	 * screen, 1 launches the app in "Package_Name", 2 opens "URL_Name".
	 */
	public int newPosition;

	SharedPreferences prefs;

	Random random;
	RelativeLayout rlBottom;
	RelativeLayout rlTop;
	SensorManager sensorManager;
	TelephonyManager tmanager;
	File to;
	/**
	 * Captured once in onCreate from list.size(); the Next, Previous and slideshow bounds all use
	 * it.
	 */
	int totalSlides;
	TextView tvName;
	Mark_Rob_TrickyViewPager viewPager;
	Window window;

	private SensorEventListener accelerometerListener = new AccelerometerListener();

	/**
	 * Starts from Mark_Rob_MainActivity.index and is replaced in onCreate only if an entry with
	 * the requested name is found.
	 */
	int index = Mark_Rob_MainActivity.index;
	/**
	 * Rotation angle per pager position. Each tap adds or subtracts 90 and the sum is not wrapped,
	 * so two left taps leave -180 and four right taps leave 360.
	 */
	ArrayList<Float> listDegrees = new ArrayList<Float>();
	/**
	 * A cancelled java.util.Timer cannot take new tasks, so the slideshow button builds a fresh
	 * Timer for each show.
	 */
	Timer mTimer = new Timer();

	PageTransformer transformerAlpha = new AlphaPageTransformer();
	/**
	 * Extra milliseconds added to the slideshow period: ShuffleToggleListener sets 2000 when
	 * shuffle is on and 0 when it is off.
	 */
	int timeLapse = 0;

	@Override
	public void onStart() {
		super.onStart();
	}

	protected void onStop() {
		// Stops accelerometer readings while the activity is not visible; onResume registers the
		// listener again.
		try {
			if (sensorManager != null) {

				sensorManager.unregisterListener(accelerometerListener);
			}
		} catch (Exception e) {
		}

		if (tmanager != null) {
			// One-shot check on its own Timer thread, one second after stopping; see
			// ScreenCheckTask for what it may close.
			Timer timer = new Timer();
			timer.schedule(new ScreenCheckTask(), 1000);
		}
		super.onStop();

	}

	protected void onPause() {
		// Runs on every pause, so leaving the screen always plays R.anim.exit with no enter
		// animation.
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.mark_rob_pager);

		// The interstitial is requested up front so it may already be loaded when the share button
		// shows it.
		entryInterstitialAd = new InterstitialAd(this);
		entryInterstitialAd.setAdUnitId(getString(R.string.interstitial));
		AdRequest adRequest = new AdRequest.Builder().build();
		entryInterstitialAd.loadAd(adRequest);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		act = this;
		random = new Random();
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The stored value counts whole seconds. The default of 2 gives 2000 ms.
		interval = (prefs.getInt("interval", 2)) * 1000;
		Mark_Rob_Utils.setViewNightMode(findViewById(R.id.viewNightMode));
		btnShuffle = (CheckBox) findViewById(R.id.btnShuffle);
		btnShuffle.setOnCheckedChangeListener(new ShuffleToggleListener());

		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;
		screenHeight = outMetrics.heightPixels;
		manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		String name = getIntent().getStringExtra("name");

		findViewById(R.id.rlBack).setOnClickListener(this);

		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnPrevious).setOnClickListener(this);

		findViewById(R.id.rlExport).setOnClickListener(this);
		findViewById(R.id.rlDelete).setOnClickListener(this);
		btnSlide = (FrameLayout) findViewById(R.id.btn_slideshow);
		btnSlide.setOnClickListener(this);
		btnPause = (FrameLayout) findViewById(R.id.btn_pause);
		btnPause.setOnClickListener(this);

		// Only IMAGE_TYPE entries enter list, so pager positions count images only.
		list = new ArrayList<Mark_Rob_ImageModel>();

		// index becomes the filtered list's last position at the moment a name match is seen.
		// Example: entries image a, video b, image c with name c give list [a, c] and index 1.
		// With duplicate names the last match wins; with none, index keeps its initial value.
		for (Mark_Rob_ImageModel mmodel : Mark_Rob_MainActivity.list_dirs) {
			if (mmodel.type == mark.rob.albumwisegallary.Mark_Rob_Utils.IMAGE_TYPE) {
				list.add(mmodel);
			}
			if (mmodel.fileName.equals(name)) {
				index = list.size() - 1;
			}
		}

		listDegrees = new ArrayList<Float>();
		// The <= bound stores list.size() + 1 zeros, one per position and one more.
		for (int i = 0; i <= list.size(); i++) {
			listDegrees.add(0.0f);
		}

		totalSlides = list.size();
		viewPager = (Mark_Rob_TrickyViewPager) findViewById(R.id.viewPager);
		viewPager.setOnPageChangeListener(this);
		viewPager.setPageTransformer(true, transformerAlpha);

		adapter = new MyPagerAdapter(this);
		viewPager.setAdapter(adapter);
		// Only a recreated activity restores the lock; a fresh start leaves the pager as it is
		// built.
		if (savedInstanceState != null)
			viewPager.setLocked(savedInstanceState.getBoolean(ISLOCKED_ARG, false));

		viewPager.setCurrentItem(index);

		tvName = (TextView) findViewById(R.id.tv_imagename);

		rlTop = (RelativeLayout) findViewById(R.id.rlTop);
		rlBottom = (RelativeLayout) findViewById(R.id.rlBottom);

		try {
			// Titles longer than 10 characters are cut to 10 plus "..", so "holiday_photo.jpg"
			// shows as "holiday_ph..". An empty list or out-of-range index throws and ends in the
			// catch, which blanks the title.
			String fileName = list.get(index).fileName;
			if (fileName.length() > 10) {
				fileName = fileName.substring(0, 10) + "..";
			}
			tvName.setText(fileName);
		} catch (Exception e) {
			tvName.setText("");
		}

		try {
			// Any failure here, such as a device with no accelerometer making get(0) throw, is
			// swallowed and the face-down feature stays inactive.
			if (prefs.getBoolean("faceDown", false)) {
				newPosition = prefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				accelerometerSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(accelerometerListener, accelerometerSensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {

		}

		findViewById(R.id.flRLeft).setOnClickListener(this);
		findViewById(R.id.flRRight).setOnClickListener(this);
		findViewById(R.id.flShare).setOnClickListener(this);
		flShuffle = (FrameLayout) findViewById(R.id.flShuffle);
		flShuffle.setOnClickListener(this);

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		// position is the index of the leftmost visible page. The method fires repeatedly while
		// dragging, so index and the title follow the scroll, not just the settled page.
		index = position;
		try {
			String fileName = list.get(index).fileName;
			if (fileName.length() > 10) {
				fileName = fileName.substring(0, 10) + "..";
			}
			tvName.setText(fileName);
		} catch (Exception e) {
			tvName.setText("");
		}

	}

	@Override
	public void onPageSelected(int position) {

	}

	/**
	 * Builds one page per list entry. The constructor ignores its context, and pages come from the
	 * activity's fields.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		public MyPagerAdapter(Context mContext) {

		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((ImageView) object);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		/**
		 * Holds the most recently built photo page only; rotation code finds pages by tag, not
		 * through this field.
		 */
		Mark_Rob_PhotoView iv;

		@Override
		public Object instantiateItem(final View container, final int position) {

			String imgPath = list.get(position).path;
			ImageView view;

			// A case-sensitive suffix test on the path: GIFs load animated with the source cached
			// on disk, and anything else goes into a zoomable photo view.
			if (imgPath.endsWith("gif")) {
				view = new ImageView(getApplicationContext());
				RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rl.addRule(RelativeLayout.CENTER_IN_PARENT);
				view.setLayoutParams(rl);
				Glide.with(getApplicationContext()).load(imgPath).asGif()
						.diskCacheStrategy(DiskCacheStrategy.SOURCE).crossFade().into(view);
				((ViewPager) container).addView(view);
				// The "iv" + position tag is how the rotate buttons find this page again through
				// findViewWithTag.
				view.setTag("iv" + position);

			} else {
				iv = new Mark_Rob_PhotoView(Mark_Rob_ViewImageActivity.this);
				RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rl.addRule(RelativeLayout.CENTER_IN_PARENT);
				iv.setLayoutParams(rl);
				// Applying listDegrees here means a page rebuilt after scrolling away keeps the
				// angle set by earlier rotate taps.
				Glide.with(getApplicationContext())
						.load(imgPath)
						.transform(
								new Mark_Rob_RotateTransformation(getApplicationContext(),
										listDegrees.get(position))).into(iv);
				((ViewPager) container).addView(iv);
				iv.setTag("iv" + position);
				view = iv;
			}

			return view;

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity comparison is enough.
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, so the pager rebuilds all pages from list after
			// recreation.
			return null;
		}
	}

	/**
	 * Returns the largest power of two for which both half-dimensions, divided by it, still exceed
	 * the requested size. Example: 4000x3000 with 1000x750 requested gives halves 2000 and 1500;
	 * at 2, 1500/2 = 750 is not above 750, so 2 is returned. Images already within the request
	 * give 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {

		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Reloads the file into the given view with the rotation applied at the given angle; callers
	 * store that angle in listDegrees first.
	 */
	private void loadImageRotated(String path, float degree, ImageView ivTarget) {
		Glide.with(getApplicationContext()).load(path)
				.transform(new Mark_Rob_RotateTransformation(getApplicationContext(), degree))
				.into(ivTarget);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rlBack :
				onBackPressed();
				break;
			case R.id.rlDelete :

				final Dialog d = new Dialog(this,
						android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

				View deleteView = getLayoutInflater().inflate(R.layout.mark_rob_delete_dialog, null);
				d.setContentView(deleteView);

				deleteView.findViewById(R.id.rlConfirm).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads index when Confirm is tapped, so it deletes the entry showing at
						// that moment.
						new deleteSingleFilesAsync(list.get(index)).execute();
						d.dismiss();
					}
				});
				deleteView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});

				d.show();
				break;
			case R.id.flRLeft :
				// Subtracts 90 from the stored angle, saves it, then reloads the visible page: 0
				// becomes -90, then -180 on a second tap.
				ImageView view1 = (ImageView) viewPager.findViewWithTag("iv" + index);
				String imgPath1 = list.get(index).path;
				float rd1 = listDegrees.get(index) - 90f;
				listDegrees.set(index, rd1);
				loadImageRotated(imgPath1, rd1, view1);
				break;
			case R.id.flRRight :
				// Same as rotate left with +90: 0 becomes 90, then 180.
				ImageView view = (ImageView) viewPager.findViewWithTag("iv" + index);
				String imgPath = list.get(index).path;
				float rd = listDegrees.get(index) + 90f;
				listDegrees.set(index, rd);
				loadImageRotated(imgPath, rd, view);

				break;
			case R.id.flShare :
				// The share copy runs in the background; the ad, if already loaded, is shown right
				// away over it.
				shareImage(list.get(index).path);
				if (entryInterstitialAd.isLoaded()) {
					entryInterstitialAd.show();
				}
				break;
			case R.id.flShuffle :
				// Tapping the frame flips the checkbox, and ShuffleToggleListener then updates the
				// shuffle state and timeLapse.
				btnShuffle.setChecked(!btnShuffle.isChecked());
				break;

			case R.id.btnPrevious :
				// Does nothing on the first slide; with shuffle on, the jump may land on any
				// slide, even the current one or one further on.
				if (index > 0) {
					if (isShuufle) {
						// Shuffle jumps to a random position from 0 to totalSlides - 1. The index
						// > 0 guard ensures at least two slides, so the bound is never zero.
						index = random.nextInt(totalSlides);
					} else {
						index--;
					}
					viewPager.setCurrentItem(index);
				}
				break;
			case R.id.btn_pause :
				// Cancelling both task and timer stops the ticks; a new show gets a new Timer from
				// the slideshow button.
				mTask.cancel();
				mTimer.cancel();
				btnSlide.setVisibility(View.VISIBLE);
				btnPause.setVisibility(View.GONE);
				break;
			case R.id.btn_slideshow :
				// Hides the top and bottom bars before starting, if they are showing.
				if (rlTop.getVisibility() == View.VISIBLE) {
					toggleFullView();
				}
				viewPager.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
						R.anim.fade_in));
				mTimer = new Timer();
				mTask = new SlideshowTask();
				// The first slide change waits interval ms; later ones come every interval +
				// timeLapse ms. With the default interval of 2000 and shuffle on, that is 4000 ms.
				// timeLapse is read only here, so toggling shuffle mid-show keeps the old period.
				mTimer.scheduleAtFixedRate(mTask, interval, interval + timeLapse);
				btnSlide.setVisibility(View.GONE);
				btnPause.setVisibility(View.VISIBLE);

				break;
			case R.id.btnNext :
				// Does nothing on the last slide; with shuffle on, the random pick can move
				// backwards.
				if (index < (totalSlides - 1)) {
					if (isShuufle) {
						index = random.nextInt(totalSlides);
					} else {
						index++;
					}
					viewPager.setCurrentItem(index, true);
				}
				break;
			case R.id.rlExport :
				// The default destination is a folder named after the app at the external storage
				// root.
				if (appDirPath == null) {
					appDirPath = Environment.getExternalStorageDirectory() + "/"
							+ getResources().getString(R.string.app_name);
				}
				final ArrayList<String> options = new ArrayList<String>();
				final ArrayList<String> paths = new ArrayList<String>();
				options.add("Calculator folder (internal memory)");
				paths.add(appDirPath);
				// One directory is returned per storage volume; the second is taken as a removable
				// card. Cutting the app-specific part turns
				// ".../Android/data/<package>/files/Calculator" into the card's "Calculator"
				// folder. If that cut fails, the path still holds the package name and the option
				// is left out.
				File[] aDirArray = ContextCompat.getExternalFilesDirs(getApplicationContext(),
						"Calculator");

				if (aDirArray != null && aDirArray.length > 1) {
					String extSdCard = new File(aDirArray[1], "").getAbsolutePath().replace(
							"/Android/data/" + getPackageName() + "/files", "");
					if (!extSdCard.contains(getPackageName())) {
						options.add("Calculator folder (external sdcard)");
						paths.add(extSdCard);
					}
				}

				final Dialog di = new Dialog(this,
						android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

				View chooserView = getLayoutInflater().inflate(R.layout.mark_rob_dialog_restore_chooser,
						null);
				((TextView) chooserView.findViewById(R.id.textView1)).setTypeface(Mark_Rob_Utils.tf);
				ListView lvDest = (ListView) chooserView.findViewById(R.id.lvDirs);
				lvDest.setAdapter(new Mark_Rob_DialogUnhideListAdapter(options, paths,
						getApplicationContext()));
				lvDest.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
						di.dismiss();
						// The choice overwrites the static appDirPath, which restore then uses as
						// the target root; the folder is created first if missing.
						appDirPath = paths.get(pos);
						if (appDirPath == null) {
							appDirPath = Environment.getExternalStorageDirectory() + "/"
									+ getResources().getString(R.string.app_name);
						}
						File dir = new File(appDirPath);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						try {
							// Exports the entry at index when the row is tapped; errors while
							// starting the task are swallowed.
							new RestoreSingleFileAsync(list.get(index)).execute();
						} catch (Exception e) {
						}

					}
				});
				di.setContentView(chooserView);
				di.show();

				break;
		}
	}

	/**
	 * Applies the checkbox state to isShuufle and timeLapse and shows a toast naming the new
	 * state.
	 */
	class ShuffleToggleListener implements OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton btnShuffle, boolean isShuffleEnableUser) {
			Mark_Rob_ToastUtils.show(Mark_Rob_ViewImageActivity.this, "Shuffle Images "
					+ (isShuffleEnableUser ? "ON" : "OFF"));
			isShuufle = isShuffleEnableUser;
			timeLapse = isShuffleEnableUser ? 2000 : 0;
		}
	}

	/**
	 * Moves one file off the UI thread. When done it removes the entry, tells the main activity
	 * through updateAdapter and finishes; on failure it only shows a toast and stays open.
	 */
	class RestoreSingleFileAsync extends AsyncTask<Void, Void, Boolean> {
		Mark_Rob_ImageModel model;

		public RestoreSingleFileAsync(Mark_Rob_ImageModel model) {
			this.model = model;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return restore(new File(model.path));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				Mark_Rob_ToastUtils.show(Mark_Rob_ViewImageActivity.this, "Exception,File Export failed..");
				return;
			}
			list.remove(model);
			adapter.notifyDataSetChanged();
			Mark_Rob_MainActivity.main.updateAdapter(model);
			finish();
			super.onPostExecute(result);
		}
	}

	/**
	 * Builds the destination by swapping the private folder prefix fileDirs for appDirPath, so
	 * "<fileDirs>/a.jpg" becomes "<appDirPath>/a.jpg". A path without that prefix is left
	 * unchanged. Returns false only when both move attempts fail.
	 */
	private boolean restore(File fl) {
		if (appDirPath == null) {
			appDirPath = Environment.getExternalStorageDirectory() + "/"
					+ getResources().getString(R.string.app_name);
		}
		File dir = new File(appDirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (fileDirs == null) {
			fileDirs = getFilesDir().getAbsolutePath() + "/locker1762";
		}
		File to = new File(fl.getAbsolutePath().replace(fileDirs, appDirPath));
		// Stores the destination in the field as well as returning through the local.
		this.to = to;
		// renameTo fails across storage volumes (for example, to an SD card), so moveFile is tried
		// next. If that also fails, false is returned and nothing is scanned.
		if (!fl.renameTo(to)) {
			try {
				FileUtils.moveFile(fl, to);
			} catch (IOException ex) {
				return false;
			}
		}
		Mark_Rob_Utils.scanMedia(getApplicationContext(), to, "image/*");
		return true;
	}

	/**
	 * Deletes one file behind a non-cancellable progress dialog, then removes the entry, notifies
	 * the main activity through updateAdapterDelete and finishes. onPostExecute does the same
	 * whatever delete returned.
	 */
	public class deleteSingleFilesAsync extends AsyncTask<Void, Void, Void> {
		Mark_Rob_ImageModel model;
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(Mark_Rob_ViewImageActivity.this);
			pd.setTitle("Please wait...");
			pd.setMessage("It takes a while, depending on file size");
			pd.setCancelable(false);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.show();
			super.onPreExecute();
		}

		public deleteSingleFilesAsync(Mark_Rob_ImageModel model) {
			this.model = model;
		}

		@Override
		protected Void doInBackground(Void... params) {
			new File(model.path).delete();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// The dialog may already be gone when the task ends; any error while dismissing is
				// swallowed so cleanup still runs.
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			} catch (Exception e) {
			}
			list.remove(model);
			adapter.notifyDataSetChanged();
			Mark_Rob_MainActivity.main.updateAdapterDelete(model);
			finish();
			super.onPostExecute(result);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void toggleFullView() {

		Animation fadeOutAnimation = AnimationUtils.loadAnimation(act, android.R.anim.fade_out);
		Animation fadeInAnimation = AnimationUtils.loadAnimation(act, android.R.anim.fade_in);

		fadeOutAnimation.setFillAfter(true);
		// fillAfter keeps the end frame drawn until the listener updates visibility.
		fadeInAnimation.setFillAfter(true);
		fadeOutAnimation.setAnimationListener(new FadeOutListener());
		fadeInAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				rlTop.setVisibility(View.VISIBLE);
				rlBottom.setVisibility(View.VISIBLE);
			}
		});
		if (rlTop.getVisibility() == View.VISIBLE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(Color.BLACK);
			}
			rlTop.startAnimation(fadeOutAnimation);
			rlBottom.startAnimation(fadeOutAnimation);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
			}
			rlTop.startAnimation(fadeInAnimation);
			rlBottom.startAnimation(fadeInAnimation);
		}
	}

	/**
	 * Hides both bars once the fade-out finishes, so they stop taking touches.
	 */
	class FadeOutListener implements AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			rlTop.setVisibility(View.GONE);
			rlBottom.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the keep-screen-on flag added in onCreate, and ends a running slideshow.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mTimer.cancel();
	}

	/**
	 * Runs on the Timer thread and posts each step to the UI thread, since the pager and buttons
	 * may only be touched there.
	 */
	class SlideshowTask extends TimerTask {
		@Override
		public void run() {
			Mark_Rob_ViewImageActivity.this.runOnUiThread(new SlideAdvanceRunnable());
		}

		class SlideAdvanceRunnable implements Runnable {
			@Override
			public void run() {
				// With 3 slides, index moves from 2 to 3 on one tick; the next tick sets it back
				// to 2, stops the timer, shows the bars again and swaps Pause for Slideshow.
				if (index >= totalSlides) {
					index--;
					mTask.cancel();
					mTimer.cancel();
					if (rlTop.getVisibility() != View.VISIBLE) {
						toggleFullView();
					}
					btnSlide.setVisibility(View.VISIBLE);
					btnPause.setVisibility(View.GONE);
				} else if (isShuufle) {
					// Exceptions from the random jump or page change are swallowed so the show
					// keeps ticking.
					try {
						// Shuffle picks from 0 to totalSlides - 1, the last slide included.
						index = random.nextInt(totalSlides);
						viewPager.setCurrentItem(index, true);
					} catch (Exception e) {
					}
				} else {
					// Each tick moves to the next slide. Once index reaches totalSlides, the next
					// tick stops the show.
					viewPager.setCurrentItem(++index, true);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// Registers again only when onCreate set up the face-down feature; errors are swallowed.
		try {
			if (sensorManager != null) {
				sensorManager.registerListener(accelerometerListener, accelerometerSensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}

		} catch (Exception e) {

		}
		super.onResume();
	}

	// Copies the image to a private folder and shares the copy
	private void shareImage(final String filePath) {
		// The copy goes to a ".noMedia" folder under Android/data/<package> on external storage
		// and keeps the source file name, so sharing the same name again overwrites the older
		// copy.
		File dstDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/"
				+ getPackageName() + "/.noMedia");
		if (!dstDir.exists()) {
			dstDir.mkdirs();
		}
		final String opPath = dstDir.getAbsolutePath() + "/" + new File(filePath).getName();

		new AsyncTask<Void, Void, Boolean>() {

			ProgressDialog pd;

			@Override
			protected void onPreExecute() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					pd = new ProgressDialog(Mark_Rob_ViewImageActivity.this);
				} else {
					pd = new ProgressDialog(Mark_Rob_ViewImageActivity.this);
				}
				pd.setCancelable(false);
				pd.setMessage("preparing...");
				pd.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Runs off the UI thread; a failed copy returns false and onPostExecute shows
					// a toast.
					FileUtils.copyFile(new File(filePath), new File(opPath));
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}

				return true;
			}

			// Fixed request code: with FLAG_UPDATE_CURRENT each share reuses the same
			// PendingIntent, and a new alarm replaces the old one, so the cleanup service runs
			// once, five minutes after the latest share.
			protected static final int REQ_DELETE = 520;

			@Override
			protected void onPostExecute(Boolean result) {
				try {
					AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

					// 5 * 60 * 1000 = 300000 ms from now. The alarm is set before the result is
					// checked, so it is scheduled even when the copy failed.
					am.set(AlarmManager.RTC_WAKEUP,
							System.currentTimeMillis() + 5 * 60 * 1000,
							PendingIntent.getService(getApplicationContext(), REQ_DELETE, new Intent(
									getApplicationContext(), Mark_Rob_ClearCacheService.class),
									PendingIntent.FLAG_UPDATE_CURRENT));
					pd.dismiss();
					if (!result) {
						Mark_Rob_ToastUtils.show(Mark_Rob_ViewImageActivity.this, "File could not be shared");
						return;
					}
					// Shares the copy, not the original, through a file URI and the system
					// chooser.
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("image/*");
					shareIntent.putExtra(android.content.Intent.EXTRA_STREAM,
							Uri.fromFile(new File(opPath)));
					startActivity(Intent.createChooser(shareIntent, "Share image using"));

				} catch (Exception e) {
				}
			}

		}.execute();
	}

	/**
	 * Fades neighbour pages: position 0 gives alpha 1, plus or minus 1 gives MinAlpha 0.3, and
	 * halfway, 0.5, gives 0.3 + 0.7 * 0.5 = 0.65. Pages beyond one width are fully transparent.
	 */
	class AlphaPageTransformer implements PageTransformer {

		private float MinAlpha = 0.3f;

		@Override
		public void transformPage(View page, float position) {
			if (position < -1) {
				// view is off-screen to the left
				page.setAlpha(0);

			} else if (position > 1) {
				// view is off-screen to the right
				page.setAlpha(0);

			} else {
				// view is transitioning to/from the left/right edges
				page.setAlpha(MinAlpha + (1 - MinAlpha) * (1 - Math.abs(position)));
			}

		}
	}

	/**
	 * Uses only the z axis: near +9.8 means the screen faces up, near -9.8 means it faces down.
	 * Readings in between, such as a 45 degree tilt near 6.9, do nothing.
	 */
	class AccelerometerListener implements SensorEventListener {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			try {

				// Any exception from the chosen action, such as a missing package or URL, is
				// swallowed by the catch below.
				float z_value = event.values[2];

				if ((z_value > 9.0f && z_value < 10.0f)) {
					// Device is facing up: nothing to do

				} else if (z_value > -10.0f && z_value < -9.0f) {
					if (!isOpened) {
						isOpened = true;
						// Device is facing down: run the configured action once
						if (newPosition == 1) {
							// Launch the chosen app
							Mark_Rob_Utils.launchApp(getApplicationContext(), getPackageManager(),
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
	}

	/**
	 * Runs on a Timer thread one second after onStop. A ringing phone, or a foreground process
	 * other than this package, finishes both this and the main activity. A screen that is off also
	 * opens Mark_Rob_CalculatorActivity and finishes both. The two checks are separate, so both
	 * can fire in one run.
	 */
	class ScreenCheckTask extends TimerTask {
		public void run() {
			try {
				if (Mark_Rob_Utils.isRinging(tmanager)
						|| !Mark_Rob_Utils.getInActivityProcess(getApplicationContext()).equals(
								getPackageName())) {
					Mark_Rob_MainActivity.main.finish();
					finish();
				}
				if (!Mark_Rob_Utils.isScreenOn(manager)) {
					startActivity(new Intent(getApplicationContext(),
							Mark_Rob_CalculatorActivity.class));
					Mark_Rob_MainActivity.main.finish();
					finish();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
