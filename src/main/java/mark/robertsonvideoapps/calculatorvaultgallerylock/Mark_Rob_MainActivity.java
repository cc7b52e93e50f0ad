/*
 * Runs the vault's file browser: it lists a private folder under the app's internal files
 * directory as a grid or a list, and lets the user open files, enter and leave folders, sort, and,
 * in a selection mode, restore, move or delete items. The folder shown is the static
 * Mark_Rob_Utils.TMP_DIRECTORY and its contents are the static list_dirs. getListFilesForCurrent
 * reads the folder on a worker thread, swaps list_dirs in and rebuilds the adapter, while the
 * delete, restore and sort paths edit list_dirs in place and then call notifyDataSetChanged.
 * Imports, moves, note edits and folder changes each end in a full reload. Between onResume and
 * onStop an accelerometer listener can fire a chosen action when the phone lies face down, and a
 * timer set in onStop can finish the screen based on isRinging, getInActivityProcess and
 * isScreenOn.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import mark.rob.albumwisegallary.Mark_Rob_Utils;
import mark.rob.calculator.applock.Mark_Rob_ListApplicationActivity;
import mark.rob.calculator.applock.Mark_Rob_ToastUtils;
import mark.rob.custom.progressbar.Mark_Rob_NumberProgressBar;
import mark.rob.customAdapters.Mark_Rob_DialogUnhideListAdapter;
import mark.rob.lazyloader.adapter.Mark_Rob_LazyAdapter;

import org.apache.commons.io.FileUtils;

/**
 * One instance serves as the click, item-click and long-click listener for every button and both
 * the grid and the list, so each handler switches on the view id or on the tapped position in
 * list_dirs.
 */
@SuppressLint("NewApi")
public class Mark_Rob_MainActivity extends Activity implements OnClickListener,
		OnItemClickListener, OnItemLongClickListener {
	GridView gv;
	ImageButton add, applock;
	/**
	 * ADD_NEW, MOVE_FILES and REQ_MODIFY_NOTE are the request codes matched in onActivityResult,
	 * and each of them leads to a reload of the shown folder.
	 */
	public static final int ADD_NEW = 98794;
	/**
	 * Set to this in onCreate and used here as the context for the app lock intent, the
	 * animations, and the forget and rating dialogs.
	 */
	public static Mark_Rob_MainActivity main;
	LinearLayout rlAdd;
	TextView tvLoading;
	public static final int RENAMEFILE = 0;
	public static final int MOVE = 1;
	public static final int DELETEFILE = 2;
	public static final int RESTOREFILE = 3;
	private static final int REQ_MODIFY_NOTE = 423;
	FrameLayout gridStyle, listStyle;
	ListView lv;
	RelativeLayout rl_header, rl_header_edit;
	/**
	 * The adapter is built over this same list reference, so in-place removals and reorderings
	 * show after notifyDataSetChanged. getListFilesForCurrent replaces the reference instead and
	 * then builds a new adapter over it.
	 */
	public static ArrayList<Mark_Rob_ImageModel> list_dirs = new ArrayList<Mark_Rob_ImageModel>();
	/**
	 * Holds the position of the last file tapped in onItemClick; folders do not set it.
	 */
	static int index;
	
	public static final int MOVE_FILES = 9510;
	/**
	 * The sensor fields are filled in onResume only when the faceDown preference is on; onStop
	 * unregisters the listener when sensorManager is not null.
	 */
	SensorManager sensorManager;
	Sensor accelerometerSensor;
	/**
	 * The power and telephony managers are read by ScreenLockCheckTask after onStop; the task is
	 * scheduled only when tmanager was obtained.
	 */
	PowerManager manager;
	TelephonyManager tmanager;
	/**
	 * Copy of the selectedPos preference taken in onResume; AccelerometerListener compares it with
	 * 0, 1 and 2.
	 */
	public int newPosition;
	private SensorEventListener accelerometerListener = new AccelerometerListener();
	/**
	 * Set to true on the first face-down reading and only ever set to true here, so the face-down
	 * action runs at most once for this activity instance.
	 */
	boolean isOpened;
	SharedPreferences.Editor mEdit;
	SharedPreferences mSharedPrefs;
	Dialog di;
	Mark_Rob_LazyAdapter adapter;
	/**
	 * isGrid, isNewFirst and foldersFirst are saved under keys of the same names.
	 * doubleBackToExitPressedOnce marks a two-second window for leaving the vault root.
	 * isListSelected picks the entry animation after a reload.
	 */
	boolean isNewFirst, foldersFirst, isGrid, doubleBackToExitPressedOnce,
			isListSelected;
	boolean isMainLocker, isNothanks;
	PopupWindow window;
	/**
	 * A single listener instance is attached to both radio groups of the sort popup.
	 */
	RadioGroup.OnCheckedChangeListener checkListener = new SortOptionListener();
	View vNightMode;
	String URLInput;
	/**
	 * selecting is true while the edit header is shown; a back press then ends the selection
	 * instead of moving up a folder.
	 */
	boolean selecting, isBackPresed;

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * The sensor listener is dropped first, and then the screen lock check runs one second later
	 * on a new Timer thread, after the app has had time to leave the foreground or turn the screen
	 * off.
	 */
	@Override
	public void onStop() {
		super.onStop();
		try {
			if (sensorManager != null)
				sensorManager.unregisterListener(accelerometerListener);
		} catch (Exception e) {
		}
		if(tmanager!=null)
			new Timer().schedule(new ScreenLockCheckTask(), 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Order matters: the preferences and main must be set before the hint dialog is posted, the
	 * vault folder must exist before the listing starts, and the views and listeners must be wired
	 * before the listing's onPreExecute touches tvLoading and applock.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.mark_rob_main);
		// The interstitial loads here and is shown from onBackPressed when isLoaded reports true.
		entryInterstitialAd = new InterstitialAd(this);
		entryInterstitialAd.setAdUnitId(getString(R.string.interstitial));
		AdRequest adRequest = new AdRequest.Builder().build();
		entryInterstitialAd.loadAd(adRequest);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;
		// The screen size is copied twice into static fields of the album utilities, as width and
		// height and again as w and h, for code that reads either pair.
		Mark_Rob_Utils.width = width;
		Mark_Rob_Utils.height = height;
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults on first run: list view, oldest first, folders before files.
		isGrid = mSharedPrefs.getBoolean("isGrid", false);
		isNewFirst = mSharedPrefs.getBoolean("isNewFirst", false);
		foldersFirst = mSharedPrefs.getBoolean("foldersFirst", true);
		mEdit = mSharedPrefs.edit();
		main = this;

		vNightMode = findViewById(R.id.viewNightMode);
		mark.rob.calculator.applock.Mark_Rob_Utils.setViewNightMode(vNightMode);
		tvLoading = (TextView) findViewById(R.id.textView2);
		tvLoading.setVisibility(View.VISIBLE);
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/MONTSERRAT-REGULAR.TTF");
		((TextView) findViewById(R.id.textView1)).setTypeface(font);
		((TextView) findViewById(R.id.textView3)).setTypeface(font);
		// appUse counts destroyed instances and is raised in onDestroy. With showHinttNew unset
		// (default true) the forget dialog is posted one second after every start; once it is
		// false, the dialog appears only while forgetHintNew is false and appUse is exactly 10.
		appUse = mSharedPrefs.getInt("appUse", 0);
		if (!mSharedPrefs.getBoolean("showHinttNew", true)) {
			if (mSharedPrefs.getBoolean("forgetHintNew", false)) {

			} else {
				// Exact equality, not at least: with appUse at 10 the dialog shows on that start,
				// and after the next onDestroy the count is 11 and it does not show again.
				if (appUse == 10) {

					new Handler().postDelayed(new ForgetDialogRunnable(), 1000);
				}

			}
		} else {
			new Handler().postDelayed(new ForgetDialogRunnable(), 1000);
		}

		manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Reset before any adapter exists, as the style buttons and getListFilesForCurrent also
		// do, so the new adapter starts from its default state.
		Mark_Rob_LazyAdapter.isFilledView = false;

		DisplayMetrics m = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(m);
		int h = m.heightPixels;
		int w = m.widthPixels;
		Mark_Rob_Utils.h = h;
		Mark_Rob_Utils.w = w;

		rl_header = (RelativeLayout) findViewById(R.id.header);
		rlAdd = (LinearLayout) findViewById(R.id.rl_addBtn);
		rl_header_edit = (RelativeLayout) findViewById(R.id.header_edit);
		// TMP_DIRECTORY is static and outlives this instance, so a new instance reopens whatever
		// folder was last shown; only when it is null does it start at the vault root, whose last
		// path part equals codeWord.
		if (Mark_Rob_Utils.TMP_DIRECTORY == null) {
			Mark_Rob_Utils.TMP_DIRECTORY = getFilesDir() + "/locker1762";
		}
		File f = new File(Mark_Rob_Utils.TMP_DIRECTORY);
		// Creating the folder here gives listFiles in getDirList a real directory to read on the
		// first run.
		if (!f.exists()) {
			f.mkdirs();
		}
		add = (ImageButton) findViewById(R.id.add_btn);
		add.setOnClickListener(this);
		gridStyle = (FrameLayout) findViewById(R.id.grid_style);
		gridStyle.setOnClickListener(this);
		listStyle = (FrameLayout) findViewById(R.id.list_style);
		listStyle.setOnClickListener(this);
		findViewById(R.id.rlCalc).setOnClickListener(this);
		findViewById(R.id.rlSetting).setOnClickListener(this);
		findViewById(R.id.rlSort).setOnClickListener(this);
		findViewById(R.id.rlCancel).setOnClickListener(this);
		findViewById(R.id.rlRestore).setOnClickListener(this);
		findViewById(R.id.rlMove).setOnClickListener(this);
		findViewById(R.id.rlDelete).setOnClickListener(this);
		findViewById(R.id.rlInfo).setOnClickListener(this);
		applock = (ImageButton) findViewById(R.id.btn_applock);
		applock.setOnClickListener(this);
		lv = (ListView) findViewById(R.id.listView1);
		lv.setOnItemClickListener(this);
		gv = (GridView) findViewById(R.id.gridView1);
		gv.setOnItemClickListener(this);
		gv.setOnItemLongClickListener(this);
		// Only the toggle for the other style is visible: grid mode shows the list button and list
		// mode shows the grid button.
		if (isGrid) {
			listStyle.setVisibility(View.VISIBLE);
			gridStyle.setVisibility(View.GONE);
		} else {
			gridStyle.setVisibility(View.VISIBLE);
			listStyle.setVisibility(View.GONE);
		}
		// The listing is asynchronous, so adapter stays null until its onPostExecute has run.
		getListFilesForCurrent();
		// When the isNew preference is set, the intruder screen opens on top of this one right
		// after the first listing starts.
		if (mSharedPrefs.getBoolean("isNew", false)) {
			startActivity(new Intent(getApplicationContext(),
					Mark_Rob_AppIntruderActivity.class));
		}
	}

	@Override
	public void onClick(View clickedView) {
		switch (clickedView.getId()) {
			// Leaves the vault for the calculator screen and finishes this activity, so going back
			// does not return here.
			case R.id.rlCalc:
				startActivity(new Intent(getApplicationContext(),
						Mark_Rob_CalculatorActivity.class));
				finish();
				break;
			case R.id.rlCancel:
				hideHeaderEditView();
				break;
			// The info dialog is kept in the di field so its OK button can dismiss it.
			case R.id.rlInfo:
				di = new Dialog(this,
						android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				LayoutInflater lf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = lf.inflate(R.layout.mark_rob_main_info_dialogl, null);
				view.findViewById(R.id.uninstall_okk).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View clickedView) {
								di.dismiss();
							}
						});
				di.setContentView(view);
				di.show();
				break;
			case R.id.rlSort:
				showPopup();
				break;
			// Switching style saves the choice, sets the static item layout before the new adapter
			// is built over the same list_dirs, and swaps which view is visible; no disk read is
			// needed.
			case R.id.grid_style:
				isGrid = true;
				mEdit.putBoolean("isGrid", isGrid);
				mEdit.commit();
				Mark_Rob_LazyAdapter.layout = R.layout.mark_rob_raw_item_grid;
				Mark_Rob_LazyAdapter.isFilledView = false;
				listStyle.setVisibility(View.VISIBLE);
				gridStyle.setVisibility(View.GONE);
				adapter = new Mark_Rob_LazyAdapter(this, list_dirs, false);
				gv.setAdapter(adapter);
				gv.setVisibility(View.VISIBLE);
				lv.setVisibility(View.GONE);
				break;
			// Mirror of the grid case with the list layout and the ListView.
			case R.id.list_style:
				isGrid = false;
				mEdit.putBoolean("isGrid", isGrid);
				mEdit.commit();
				Mark_Rob_LazyAdapter.layout = R.layout.mark_rob_raw_item_list;
				Mark_Rob_LazyAdapter.isFilledView = false;
				listStyle.setVisibility(View.GONE);
				gridStyle.setVisibility(View.VISIBLE);
				adapter = new Mark_Rob_LazyAdapter(this, list_dirs, false);

				lv.setAdapter(adapter);
				lv.setVisibility(View.VISIBLE);
				gv.setVisibility(View.GONE);
				break;
			case R.id.rlSetting:
				startActivity(new Intent(getApplicationContext(),
						Mark_Rob_SettingActivity.class));
				overridePendingTransition(R.anim.activitychange,
						android.R.anim.fade_out);
				break;
			// Restore first asks where to put the files. Entry 0 is the app folder on shared
			// storage, which defaults to the external storage root plus the app name; entry 1
			// appears only when a second external files dir exists.
			case R.id.rlRestore:
				if (mark.rob.albumwisegallary.Mark_Rob_Utils.appDirPath == null) {
					mark.rob.albumwisegallary.Mark_Rob_Utils.appDirPath = Environment
							.getExternalStorageDirectory()
							+ "/"
							+ getResources().getString(R.string.app_name);
				}
				ArrayList<String> options = new ArrayList<String>();
				final ArrayList<String> paths = new ArrayList<String>();
				{
					options.add("Calculator folder (internal memory)");
					paths.add(mark.rob.albumwisegallary.Mark_Rob_Utils.appDirPath);
					// Retrieve external/removable storage
					final File[] aDirArray = ContextCompat.getExternalFilesDirs(getApplicationContext(), "Calculator");
					if (aDirArray != null && aDirArray.length > 1) {
						final File removableStorageDir = new File(aDirArray[1], "");
						String extSdCard=removableStorageDir.getAbsolutePath().replace("/Android/data/"+getPackageName()+"/files", "");
						// If the replace matched nothing, the path still holds the package name
						// and the volume is left out of the dialog.
						if(!extSdCard.contains(getPackageName())){
							options.add("Calculator folder (external sdcard)");
							paths.add(extSdCard);
						}
					}
				}
				// This local dialog shadows the di field, so the info dialog's reference is left
				// alone.
				final Dialog di = new Dialog(this,
						android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				View v = getLayoutInflater().inflate(
						R.layout.mark_rob_dialog_restore_chooser, null);
				((TextView) v.findViewById(R.id.textView1)).setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
				ListView lvDest = (ListView) v.findViewById(R.id.lvDirs);
				// options and paths are parallel lists: the label shown at a position and the
				// folder used for it share the same index.
				lvDest.setAdapter(new Mark_Rob_DialogUnhideListAdapter(options, paths,
						getApplicationContext()));
				lvDest.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						di.dismiss();
						// The chosen folder goes into the static appDirPath, which both restore
						// tasks read for each file and reset to the shared storage default in
						// onPostExecute.
						mark.rob.albumwisegallary.Mark_Rob_Utils.appDirPath = paths.get(position);
						ArrayList<Mark_Rob_ImageModel> models = adapter
								.getSelectedModel();
						if (models.size() < 1) {
							Mark_Rob_ToastUtils.show(Mark_Rob_MainActivity.this, "No items selected to restore");
						} else {
							// Called from the UI thread, runOnUiThread runs this block at once, so
							// the destination folder exists before RestoreFilesAsync starts.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									if (mark.rob.albumwisegallary.Mark_Rob_Utils.appDirPath == null) {
										mark.rob.albumwisegallary.Mark_Rob_Utils.appDirPath = Environment
												.getExternalStorageDirectory()
												+ "/"
												+ getResources().getString(R.string.app_name);
									}
									File dir = new File(mark.rob.albumwisegallary.Mark_Rob_Utils.appDirPath);
									if (!dir.exists())
										dir.mkdirs();
								}
							});
							new RestoreFilesAsync(models).execute();
						}
					}
				});
				di.setContentView(v);
				di.show();

				break;
			// The selected paths go to the move screen; the MOVE_FILES result later exits the
			// selection and reloads.
			case R.id.rlMove:
				ArrayList<String> selectedPaths = adapter.getSelectedPaths();
				if (selectedPaths.size() > 0) {
					Intent it = new Intent(getApplicationContext(),
							Mark_Rob_MoveFileActivity.class);
					it.putExtra("filePaths", selectedPaths);
					startActivityForResult(it, MOVE_FILES);
				} else {
					ToastMessage("Select atleast one item");
				}
				break;
			// The confirm button reads the selection when pressed, not when the dialog opens, and
			// only then starts the delete task.
			case R.id.rlDelete:
				final Dialog d = new Dialog(this,
						android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				View deleteView = getLayoutInflater().inflate(
						R.layout.mark_rob_delete_dialog, null);
				((TextView) deleteView.findViewById(R.id.textView1)).setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
				((TextView) deleteView.findViewById(R.id.tv_dialogText)).setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
				d.setContentView(deleteView);
				deleteView.findViewById(R.id.rlConfirm).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								ArrayList<Mark_Rob_ImageModel> models = adapter
										.getSelectedModel();
								d.dismiss();
								if (models.size() < 1) {
									Mark_Rob_ToastUtils.show(Mark_Rob_MainActivity.this, "No items selected to delete");
								} else {
									new deleteFilesAsync(models).execute();
								}
							}
						});
				deleteView.findViewById(R.id.rlCancel).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								d.dismiss();
							}
						});
				d.show();
				break;
			case R.id.btn_applock:
				startActivity(new Intent(main, Mark_Rob_ListApplicationActivity.class));
				break;

			// The import screen is started for a result so that a successful import reloads the
			// folder and advances the rating counter.
			case R.id.add_btn:
				startActivityForResult(new Intent(getApplicationContext(),
						Mark_Rob_ImportActivity.class), ADD_NEW);
				break;

			default:
				break;
		}
	}


	/**
	 * Only the grid has a long-click listener before the first listing; onPostExecute adds one to
	 * whichever view it fills. Returning true consumes the event so no item click follows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		showHeaderEditView(position);
		return true;
	}

	/**
	 * A file opens its viewer by type; a folder becomes the new TMP_DIRECTORY and is loaded. Other
	 * types open nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		try {
			Mark_Rob_ImageModel model = list_dirs.get(position);
			if (model.isFile) {
				Mark_Rob_MainActivity.index = position;
				int type=model.type;
				// Notes open for a result so edits trigger a reload via REQ_MODIFY_NOTE; images
				// are passed only their file name, videos their full path.
				if(type==Mark_Rob_Utils.TEXT_TYPE){
					Intent it=new Intent(getApplicationContext(), Mark_Rob_ViewNoteActivity.class);
					it.putExtra("filePath", model.path);
					startActivityForResult(it, REQ_MODIFY_NOTE);
				}
				else if(type==Mark_Rob_Utils.IMAGE_TYPE){
					Intent it = new Intent(getApplicationContext(),
							Mark_Rob_ViewImageActivity.class);
					it.putExtra("name", model.fileName);
					startActivity(it);
				}
				else if(type==Mark_Rob_Utils.VIDEO_TYPE){
					Intent it = new Intent(getApplicationContext(),
							Mark_Rob_VideoViewNEWActivity.class);
					it.putExtra("videoPath", model.path);
					startActivity(it);
				}
			} else {
				// Entering a folder empties the shown list first, and isListSelected makes
				// onPostExecute play the entry animation once the new contents arrive.
				Mark_Rob_LazyAdapter.isFilledView = false;
				list_dirs.clear();
				Mark_Rob_Utils.TMP_DIRECTORY = model.path;
				isBackPresed = false;
				isListSelected = true;
				getListFilesForCurrent();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Each back press shows the interstitial if one is loaded. Then, in order: a selection is
	 * closed; at the vault root the double-press exit applies; otherwise the screen moves up one
	 * folder.
	 */
	@Override
	public void onBackPressed() {
		if (entryInterstitialAd.isLoaded()) {
			entryInterstitialAd.show();
		}
		if (selecting) {
			hideHeaderEditView();
		} else {
			File currentDir = new File(Mark_Rob_Utils.TMP_DIRECTORY);
			// Root detection compares the trimmed folder name with codeWord, ignoring case; for
			// example .../locker1762/Trips is not the root, so TMP_DIRECTORY becomes
			// .../locker1762.
			if (currentDir.getName().trim().equalsIgnoreCase(codeWord)) {
				showExitDialog();
			} else {
				Mark_Rob_Utils.TMP_DIRECTORY = currentDir.getParent();
				isListSelected = false;
				isBackPresed = true;
				Animation backP = AnimationUtils.loadAnimation(main,
						R.anim.exit);
				backP.setAnimationListener(new BackAnimationListener());
				// With nothing on screen there is nothing to animate out, so the parent is loaded
				// at once; otherwise BackAnimationListener loads it when the exit animation ends.
				if (list_dirs.size() <= 0) {
					getListFilesForCurrent();
				} else {
					if (isGrid)
						gv.startAnimation(backP);
					else
						lv.startAnimation(backP);
				}
			}
		}
	}

	/**
	 * Only RESULT_OK results are handled; a cancelled import, move or note edit leaves the list as
	 * it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// ADD_NEW is the import screen's request code.
			if (requestCode == ADD_NEW) {
				// addCount is only read here; while it is below 2, the uninstall dialog is shown
				// two seconds after an import.
				if (mSharedPrefs.getInt("addCount", 0) < 2)
					showUninstallDialog();
				// rateCount is read before it is raised, so starting from 0 the rating dialog
				// appears on the 6th import (count 5) and the 9th (count 8), unless neverRate is
				// set.
				int rateCount = mSharedPrefs.getInt("rateCount", 0);
				boolean neverRate = mSharedPrefs.getBoolean("neverRate", false);
				if ((rateCount == 5 || mSharedPrefs.getInt("rateCount", 0) == 8)
						&& !neverRate) {
					Mark_Rob_DialogUtils.showRatingDialog(main,
							mSharedPrefs);
				}
				mEdit.putInt("rateCount", rateCount + 1);
				mEdit.commit();
				list_dirs.clear();
				f_list.clear();
				ToastMessage("File Added");
				getListFilesForCurrent();
			} else if (requestCode == MOVE_FILES) {
				hideHeaderEditView();
				list_dirs.clear();
				f_list.clear();
				// The move screen counts the selected files it could not move.
				ToastMessage(data != null && data.getIntExtra("notMoved", 0) > 0 ? "Some file(s) were not moved" : "File(s) Moved");
				getListFilesForCurrent();
			} else if (requestCode == REQ_MODIFY_NOTE) {				
				list_dirs.clear();
				f_list.clear();				
				getListFilesForCurrent();
			}
			// The list on screen was emptied above; its view is told before the reload ends.
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Night mode is applied again on each resume so a change made in settings shows on return.
	 */
	@Override
	protected void onResume() {
		if (vNightMode != null)
			mark.rob.calculator.applock.Mark_Rob_Utils.setViewNightMode(vNightMode);
		if (mSharedPrefs == null)
			mSharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
		mSharedPrefs.getBoolean("hideAd", true);
		try {
			// The face-down action is read on each resume, so the vault follows settings. selectedPos
			// picks what the accelerometer listener launches: 0 for home, 1 for a saved package, 2
			// for a saved URL. onStop unregisters.
			if (mSharedPrefs.getBoolean("faceDown", false)) {
				newPosition = mSharedPrefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) this
						.getSystemService(SENSOR_SERVICE);
				// If the device reports no accelerometer, get(0) throws, the catch skips
				// registration, and the face-down action stays off.
				accelerometerSensor = sensorManager.getSensorList(
						Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(accelerometerListener,
						accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {
		}
		super.onResume();
	}

	/**
	 * Deletes depth first: each subfolder is emptied before its own delete, because File.delete
	 * removes only empty folders. The folder passed in is not deleted; callers delete it
	 * afterwards.
	 */
	private void deleteFilesIfExists(File f) {
		for (File fl : f.listFiles()) {
			if (fl.isDirectory()) {
				deleteFilesIfExists(fl);
				fl.delete();
			} else {
				fl.delete();
			}
		}
	}

	/**
	 * Name of the vault root folder. It is used to rebuild TMP_DIRECTORY, to show the app lock
	 * button only at the root, and to stop back navigation there.
	 */
	private String codeWord = "locker1762";
	/**
	 * Copy of the latest listing, refilled in doInBackground and cleared alongside list_dirs in
	 * onActivityResult.
	 */
	ArrayList<Mark_Rob_ImageModel> f_list = new ArrayList<Mark_Rob_ImageModel>();
	String appDirPath;
	String absPath;

	/**
	 * Runs the folder listing as a one-off AsyncTask: onPreExecute shows the loading text and
	 * fixes TMP_DIRECTORY, doInBackground builds the sorted models, and onPostExecute installs
	 * them and the adapter.
	 */
	private void getListFilesForCurrent() {
		new AsyncTask<Void, Void, Void>() {
			ArrayList<Mark_Rob_ImageModel> newList;

			@Override
			protected void onPreExecute() {
				tvLoading.setVisibility(View.VISIBLE);
				tvLoading.setText("Loading data...");
				tvLoading.setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
				// A null path or one shorter than five characters falls back to the vault root.
				if (Mark_Rob_Utils.TMP_DIRECTORY == null || Mark_Rob_Utils.TMP_DIRECTORY.length() < 5)
					Mark_Rob_Utils.TMP_DIRECTORY = getFilesDir()
								+ "/" + codeWord;
				// The app lock button shows only when the current folder is the root itself,
				// compared by exact name.
				if (new File(Mark_Rob_Utils.TMP_DIRECTORY).getName()
						.equals(codeWord))
					applock.setVisibility(View.VISIBLE);
				else
					applock.setVisibility(View.GONE);
				super.onPreExecute();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				// The listing runs off the UI thread. list_dirs takes the new list in onPostExecute,
				// where the adapter is built from it, so a tap meanwhile reads the list on screen.
				newList = getDirList(Mark_Rob_Utils.TMP_DIRECTORY);
				f_list.clear();
				for(Mark_Rob_ImageModel model:newList)
					f_list.add(model);
				return null;
			}

			// Builds folders and files as separate groups so isNewFirst can flip each group and
			// foldersFirst can decide which group goes first.
			private ArrayList<Mark_Rob_ImageModel> getDirList(String dir_path) {
				ArrayList<Mark_Rob_ImageModel> list = new ArrayList<Mark_Rob_ImageModel>();
				ArrayList<Mark_Rob_ImageModel> listFolders = new ArrayList<Mark_Rob_ImageModel>();
				// Folders and files are collected in two passes over the same array, sorted oldest
				// first. Each group keeps that order, or the reverse of it when isNewFirst is set.
				File[] files = new File(dir_path).listFiles();
				Arrays.sort(files, new Comparator<File>() {
					@Override
					public int compare(File a, File b) {
						return Long.compare(a.lastModified(), b.lastModified());
					}
				});
				for (File file : files) {
					if (file.isDirectory()) {
						String absPath = file.getAbsolutePath();
						// The display name is the text after the last slash of the absolute path,
						// such as Trips for .../locker1762/Trips.
						listFolders.add(new Mark_Rob_ImageModel(absPath, false,
								absPath.substring(absPath.lastIndexOf("/") + 1,
										absPath.length()), false,Mark_Rob_Utils.FILE_TYPE));
					}
				}
				if(isNewFirst)
					if(!listFolders.isEmpty())
						Collections.reverse(listFolders);
				ArrayList<Mark_Rob_ImageModel> listFiles = new ArrayList<Mark_Rob_ImageModel>();
				for (File file : files) {
					if (!file.isDirectory()) {
						int TYPE=Mark_Rob_Utils.IMAGE_TYPE;
						absPath = file.getAbsolutePath();
						String fileName=file.getName();
						// For holiday.jpeg the extension is jpeg, giving IMAGE_TYPE with a border;
						// for a name with no dot lastIndexOf returns -1, so the whole name is
						// taken as the extension.
						String ext=fileName.substring(fileName.lastIndexOf(".") + 1);
						boolean needBorder=false;
						// The type is read from the text after the name's last dot. Checks run
						// in the order image, video, text. Anything unmatched stays IMAGE_TYPE
						// with no border.
						if(ext.equals("jpg") || ext.equals("jpeg") || ext.equals("JPG") || ext.equals("JPEG") || ext.equals("PNG") || ext.equals("png") || ext.equals("gif")){
							TYPE=Mark_Rob_Utils.IMAGE_TYPE;
							needBorder=true;
						}
						else if(ext.equals("mp4") || ext.equals("3gp") || ext.equals("avi") || ext.equals("wmv") || ext.equals("mkv")){
							TYPE=Mark_Rob_Utils.VIDEO_TYPE;
							needBorder=true;
						}							
						else if(ext.equals("txt")){
							TYPE=Mark_Rob_Utils.TEXT_TYPE;
							needBorder=false;
						}
						listFiles.add(new Mark_Rob_ImageModel(absPath, true,
								fileName, needBorder,TYPE));
					}
				}
				if(isNewFirst)
					if(!listFiles.isEmpty())
						Collections.reverse(listFiles);
				// Example with isNewFirst and foldersFirst both true: folders newest to oldest,
				// then files newest to oldest.
				if(foldersFirst){
					list.addAll(listFolders);
					list.addAll(listFiles);
				}
				else{
					list.addAll(listFiles);
					list.addAll(listFolders);
				}					
				return list;
			}
			// Runs on the UI thread: the new list and a new adapter replace the old ones together,
			// listeners are set on the view being filled, and the entry animation plays only after
			// a folder tap.
			@Override
			protected void onPostExecute(Void result) {
				list_dirs = newList;
				if (isGrid) {
					Mark_Rob_LazyAdapter.layout = R.layout.mark_rob_raw_item_grid;
					adapter = new Mark_Rob_LazyAdapter(Mark_Rob_MainActivity.this, list_dirs, false);
					gv.setVisibility(View.VISIBLE);
					gv.setAdapter(adapter);
					gv.setOnItemClickListener(Mark_Rob_MainActivity.this);
					gv.setOnItemLongClickListener(Mark_Rob_MainActivity.this);
					if (isListSelected)
						gv.startAnimation(AnimationUtils.loadAnimation(main, R.anim.activitychange));
				} else {
					Mark_Rob_LazyAdapter.layout = R.layout.mark_rob_raw_item_list;
					adapter = new Mark_Rob_LazyAdapter(Mark_Rob_MainActivity.this, list_dirs, false);
					lv.setVisibility(View.VISIBLE);
					lv.setAdapter(adapter);
					lv.setOnItemClickListener(Mark_Rob_MainActivity.this);
					lv.setOnItemLongClickListener(Mark_Rob_MainActivity.this);
					if (isListSelected)
						lv.startAnimation(AnimationUtils.loadAnimation(main,R.anim.activitychange));
				}
				// An empty folder keeps tvLoading visible with the add-files hint in place of the
				// loading text.
				if (list_dirs.size() > 0) {
					tvLoading.setVisibility(View.GONE);
				} else {
					tvLoading.setVisibility(View.VISIBLE);
					tvLoading.setText(getResources().getString(R.string.add_files_string));
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Only shows the empty hint once the adapter has no items; it never hides tvLoading, so a list
	 * that still has items keeps whatever was showing.
	 */
	private void checkListSize() {
		if (adapter.getCount() < 1) {
			tvLoading.setVisibility(View.VISIBLE);
			tvLoading.setText(getResources().getString(R.string.add_files_string));
		}
	}

	/**
	 * The first back press at the root sets the flag and shows a hint, and a handler clears the
	 * flag 2000 ms later. A second press inside that window opens the calculator and finishes
	 * through super.onBackPressed.
	 */
	private void showExitDialog() {
		if (doubleBackToExitPressedOnce) {
			startActivity(new Intent(getApplicationContext(),
					Mark_Rob_CalculatorActivity.class));
			super.onBackPressed();
			return;
		}

		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, "back twice to exit", 1000).show();

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}

	/**
	 * Drops one model from the shown list and refreshes it without re-reading the folder, then
	 * posts a toast.
	 */
	public void updateAdapter(Mark_Rob_ImageModel object) {
		list_dirs.remove(object);
		adapter.notifyDataSetChanged();
		ToastMessage("File Exported");
		
	}
	public void updateAdapterDelete(Mark_Rob_ImageModel object) {
		list_dirs.remove(object);
		adapter.notifyDataSetChanged();
		ToastMessage("File Deleted");
	}
	/**
	 * The model is taken from list_dirs at call time, so pos must index the list as it is now
	 * shown.
	 */
	public void deleteSingleFileMethod(int pos) {
		new deleteSingleFilesAsync(list_dirs.get(pos)).execute();
	}

	/**
	 * Called by the intruder screen after it creates the IntruderSelfie folder in the vault root:
	 * the folder joins the list if that is the folder shown.
	 */
	public void addSelfieDir(String path) {
		// The folder joins the list only when its parent path equals the folder on screen: at
		// index 0 when folders come first, otherwise at the end.
		File dir = new File(path);
		if (dir.getParent().equals(new File(Mark_Rob_Utils.TMP_DIRECTORY).getPath())) {
			list_dirs.add(foldersFirst ? 0 : list_dirs.size(), new Mark_Rob_ImageModel(path,
					false, dir.getName(), false, Mark_Rob_Utils.FILE_TYPE));
			adapter.notifyDataSetChanged();
			tvLoading.setVisibility(View.GONE);
		}
	}

	public void RestoreSingleFileMethod(int pos) {
		new RestoreSingleFileAsync(list_dirs.get(pos)).execute();
	}

	/**
	 * The toast is posted one second later, so it appears after the reload or animation that
	 * follows the call has started.
	 */
	public void ToastMessage(final String msg) {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(Mark_Rob_MainActivity.this, msg,
						2000).show();
			}
		}, 1000);
	}

	/**
	 * Deletes one model's file or folder tree on a worker thread behind a modal dialog, and
	 * refreshes the list in onPostExecute.
	 */
	public class deleteSingleFilesAsync extends AsyncTask<Void, Void, Void> {
		Mark_Rob_ImageModel model;
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(Mark_Rob_MainActivity.this);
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
			File f = new File(model.path);
			// A folder is emptied recursively first, because delete on a non-empty folder would
			// fail.
			if (f.isDirectory()) {
				deleteFilesIfExists(f);
				f.delete();
				list_dirs.remove(model);
			} else {
				f.delete();
				list_dirs.remove(model);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			} catch (Exception e) {

			}
			adapter.notifyDataSetChanged();
			checkListSize();
			super.onPostExecute(result);
		}
	}

	/**
	 * Restores one file or folder out of the vault to appDirPath behind a modal progress dialog,
	 * keeping paths relative to the shown folder.
	 */
	class RestoreSingleFileAsync extends AsyncTask<Void, String, File> {
		Mark_Rob_ImageModel model;

		ProgressDialog pd;
		String fileType = "";
		File to;
		int totalFilesCount;

		public RestoreSingleFileAsync(Mark_Rob_ImageModel model) {
			this.model = model;
			// Counts files and folders at every depth; a folder holding two files and one
			// subfolder with one file gives 4.
			getFilesCount(new File(model.path));
		}

		@Override
		protected void onPreExecute() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				pd = new ProgressDialog(Mark_Rob_MainActivity.this,
						android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				pd = new ProgressDialog(Mark_Rob_MainActivity.this);
			}
			pd.setCancelable(false);
			pd.setTitle("Restoring ...");
			pd.setMessage("please do not press home button or Lock the screen.");
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.show();
			super.onPreExecute();
		}

		private void getFilesCount(File f) {
			File[] files = f.listFiles();
			if (files != null) {
				for (File file : files) {
					totalFilesCount++;
					if (file.isDirectory())
						getFilesCount(file);
				}
			}
		}

		@Override
		protected File doInBackground(Void... params) {
			File f = new File(model.path);
			if (!f.isDirectory()) {
				restore(f);
				list_dirs.remove(model);
			} else {
				// An empty folder is simply deleted; a non-empty one has its files moved out first
				// and is then deleted.
				if (f.list().length > 0) {
					restoreFilesIfExists(f);
					f.delete();
					list_dirs.remove(model);
				} else {
					f.delete();
					list_dirs.remove(model);
				}
			}
			// to holds the destination of the last file restored, which onPostExecute passes to
			// scanMedia.
			return to;
		}

		/**
		 * Works depth first: files are restored, and each subfolder is deleted after its contents
		 * have been moved out.
		 */
		private void restoreFilesIfExists(File f) {
			for (File fl : f.listFiles()) {
				if (fl.isDirectory()) {
					restoreFilesIfExists(fl);
					fl.delete();
				} else {
					restore(fl);
				}
			}
		}

		/**
		 * The destination replaces the shown folder's path with appDirPath inside the source path.
		 * With TMP_DIRECTORY .../locker1762/Trips and appDirPath /storage/emulated/0/App,
		 * .../Trips/sub/b.jpg goes to /storage/emulated/0/App/sub/b.jpg, so subfolders are kept.
		 */
		private void restore(File fl) {
			String src = fl.getAbsolutePath();
			String ext = fl.getName().toLowerCase();
			ext = ext.substring(ext.lastIndexOf(".") + 1,
					ext.length());
			// The extension is lower-cased first, so JPG and jpg both count as images; any other
			// extension gets an empty type and no media scan.
			if (ext.equals("jpg") || ext.equals("jpeg")
					|| ext.equals("png") || ext.equals("gif")) {
				fileType = "image/*";
			} else if (ext.equals("mp4") || ext.equals("3gp")
					|| ext.equals("avi") || ext.equals("mkv")
					|| ext.equals("wmv")) {
				fileType = "video/*";
			} else {
				fileType = "";
			}
			to = new File(src.replace(Mark_Rob_Utils.TMP_DIRECTORY,
					Mark_Rob_Utils.appDirPath));
			File toParent = to.getParentFile();
			if (!toParent.exists())
				toParent.mkdirs();
			// A rename is tried first; if it fails, as it does across storage volumes, the file is
			// copied in 1 KB blocks and the source deleted. Any exception falls back to
			// FileUtils.moveFile, and only a failure there shows the toast.
			if (!fl.renameTo(to)) {
				try (InputStream is = new FileInputStream(fl);
						OutputStream os = new FileOutputStream(to)) {
					byte[] data = new byte[1024];
					long total = 0;
					int count;
					// Progress is the copied share of available(); for a 5120-byte file the first
					// 1024-byte block gives 1024 * 100 / 5120 = 20.
					int lenghtOfFile = is.available();
					while ((count = is.read(data)) != -1) {
						total += count;
						publishProgress(""
								+ (int) ((total * 100) / lenghtOfFile));
						os.write(data, 0, count);
					}
					os.flush();
					os.close();
					is.close();
					if (!fl.delete())
						FileUtils.deleteQuietly(fl);
					if (fileType.length() > 2) {
						mark.rob.calculator.applock.Mark_Rob_Utils.scanMedia(
								getApplicationContext(), to,
								fileType);
					}
				} catch (Exception e) {
					try {
						FileUtils.moveFile(fl, to);
						if (fileType.length() > 2) {
							mark.rob.calculator.applock.Mark_Rob_Utils.scanMedia(
									getApplicationContext(), to,
									fileType);
						}
					} catch (IOException e1) {
						Mark_Rob_MainActivity.this.runOnUiThread(new RestoreSingleExportFailedToast());
					}
				}
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			pd.setProgress(Integer.parseInt(values[0]));
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(File result) {
			try {
				// appDirPath goes back to the shared storage default, so the folder picked in the
				// dialog applies to this restore only.
				Mark_Rob_Utils.appDirPath = Environment
						.getExternalStorageDirectory()
						+ "/"
						+ getResources().getString(R.string.app_name);
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			} catch (Exception e) {

			}
			adapter.notifyDataSetChanged();
			checkListSize();		
			mark.rob.calculator.applock.Mark_Rob_Utils.scanMedia(getApplicationContext(), result,
					fileType);
			Toast.makeText(Mark_Rob_MainActivity.this, "File restored", 1000).show();
			super.onPostExecute(result);
		}

		class RestoreSingleExportFailedToast implements Runnable {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(),
						"Exception,File Export failed..", 1000).show();
			}
		}
	}

	/**
	 * Deletes every selected model in turn, advancing the bar by one per item out of a maximum
	 * equal to the selection size.
	 */
	class deleteFilesAsync extends AsyncTask<Void, Integer, Void> {

		ProgressDialog pd;
		ArrayList<Mark_Rob_ImageModel> listModels;

		public deleteFilesAsync(ArrayList<Mark_Rob_ImageModel> listModels) {
			this.listModels = listModels;
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(Mark_Rob_MainActivity.this);
			pd.setTitle("Please wait...");
			pd.setMessage("It takes a while, depending on file size");
			pd.setCancelable(false);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.show();
			pd.setMax(listModels.size());
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			int value = 0;
			for (Mark_Rob_ImageModel model : listModels) {
				File f = new File(model.path);
				if (f.isDirectory()) {
					deleteFilesIfExists(f);
					f.delete();
				} else {
					f.delete();
				}
				list_dirs.remove(model);
				value++;
				publishProgress(value);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pd.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			} catch (Exception e) {

			}
			// The selection mode is closed before the refresh so the list redraws without check
			// marks.
			hideHeaderEditView();
			adapter.notifyDataSetChanged();
			checkListSize();
			super.onPostExecute(result);
		}
	}

	void showUninstallDialog() {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Mark_Rob_DialogUtils.showUninstallDialog(
						Mark_Rob_MainActivity.this, mEdit);
			}
		}, 2000);
	}

	/**
	 * Reorders list_dirs in place without reading the disk. A RadioGroup reports only a change of
	 * choice, so a new or old pick always means the opposite order, and reversing each group gives
	 * it; a folders or files pick only swaps the groups.
	 */
	class SortOptionListener implements RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.radioNew:
				isNewFirst = true;
				break;
			case R.id.radioOld:
				isNewFirst = false;
				break;
			case R.id.radioFolders:
				foldersFirst = true;
				break;
			case R.id.radioFiles:
				foldersFirst = false;
				break;
			default:
				break;
			}
			ArrayList<Mark_Rob_ImageModel> listDirs = new ArrayList<Mark_Rob_ImageModel>();
			ArrayList<Mark_Rob_ImageModel> listFiles = new ArrayList<Mark_Rob_ImageModel>();
			for (Mark_Rob_ImageModel model : list_dirs) {
				if (model.isFile)
					listFiles.add(model);
				else
					listDirs.add(model);
			}
			// Example: with oldest first, picking newest reverses folders and files separately,
			// and the foldersFirst setting then decides which group leads.
			if (checkedId == R.id.radioNew || checkedId == R.id.radioOld) {
				if (!listDirs.isEmpty())
					Collections.reverse(listDirs);
				if (!listFiles.isEmpty())
					Collections.reverse(listFiles);
			}
			list_dirs.clear();
			if (foldersFirst) {
				list_dirs.addAll(listDirs);
				list_dirs.addAll(listFiles);
			}
			else {
				list_dirs.addAll(listFiles);
				list_dirs.addAll(listDirs);
			}				
			if (isGrid)
				gv.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			else
				lv.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			// The new order and both flags are saved, and the popup closes after each choice.
			adapter.notifyDataSetChanged();
			mEdit.putBoolean("isNewFirst", isNewFirst);
			mEdit.putBoolean("foldersFirst", foldersFirst);
			mEdit.commit();
			window.dismiss();
		}

	}

	/**
	 * Restores the selected models one after another, showing a count of the form 2/5 and a
	 * per-file copy bar in a custom dialog.
	 */
	class RestoreFilesAsync extends AsyncTask<Void, Integer, Void> {
		Mark_Rob_NumberProgressBar pb;
		int lastProg = -1;
		ProgressDialog pd;
		TextView tvCount;
		ArrayList<Mark_Rob_ImageModel> models;
		String fileType;

		public RestoreFilesAsync(ArrayList<Mark_Rob_ImageModel> models) {
			this.models = models;
		}

		int total;
		/**
		 * Starts at 1 so the counter shows the item being worked on, 1-based, before it is
		 * increased after each item.
		 */
		int processedCount = 1;
		long sizeInMb;

		@Override
		protected void onPreExecute() {

			pd = new ProgressDialog(Mark_Rob_MainActivity.this);

			View v = getLayoutInflater().inflate(
					R.layout.mark_rob_progress_dialog, null);
			pd.show();
			pd.setContentView(v);
			pd.setCancelable(false);
			pb = (Mark_Rob_NumberProgressBar) v.findViewById(R.id.progressBar1);
			TextView tvNote = (TextView) v.findViewById(R.id.textView2);
			((TextView) v.findViewById(R.id.tvTitle)).setText("Unhiding..");
			tvCount = (TextView) v.findViewById(R.id.tvCount);
			total = models.size();
			tvCount.setText("1/" + total);
			tvCount.setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
			tvNote.setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
			tvNote.startAnimation(AnimationUtils.loadAnimation(Mark_Rob_MainActivity.this,
					R.anim.textslidedown));
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (Mark_Rob_ImageModel model : models) {
				final File f = new File(model.path);
				// The counter is updated on the UI thread before the item is processed, with a
				// second line when the item is a folder.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (f.isDirectory())
							tvCount.setText(processedCount + "/" + total
									+ "\n(directory)");
						else
							tvCount.setText(processedCount + "/" + total);
					}
				});
				if (!f.isDirectory()) {
					restore(f);

					list_dirs.remove(model);
				} else {
					if (f.list().length > 0) {
						restoreFilesIfExists(f);
						f.delete();
						list_dirs.remove(model);
					} else {
						f.delete();
						list_dirs.remove(model);
					}
				}
				// lastProg is reset and 0 published so the bar returns to zero for the next item;
				// onProgressUpdate accepts 0 because it is greater than -1.
				lastProg = -1;
				publishProgress(0);
				processedCount++;
			}
			return null;
		}

		private void restore(File fl) {
			String src = fl.getAbsolutePath();
			String ext = fl.getName().toLowerCase();
			ext = ext.substring(ext.lastIndexOf(".") + 1,
					ext.length());
			if (ext.equals("jpg") || ext.equals("jpeg")
					|| ext.equals("png") || ext.equals("gif")) {
				fileType = "image/*";
			} else if (ext.equals("mp4") || ext.equals("3gp")
					|| ext.equals("avi") || ext.equals("mkv")
					|| ext.equals("wmv")) {
				fileType = "video/*";
			} else if (ext.equals("txt")) {
				fileType = "";
			} else {
				fileType = "";
			}
			// Same path mapping as RestoreSingleFileAsync: the shown folder's path in the source
			// is replaced with appDirPath.
			File to = new File(src.replace(Mark_Rob_Utils.TMP_DIRECTORY,
					Mark_Rob_Utils.appDirPath));
			if (!to.getParentFile().exists())
				to.getParentFile().mkdirs();
			if (!fl.renameTo(to)) {
				try (InputStream is = new FileInputStream(fl);
						OutputStream os = new FileOutputStream(to)) {
					byte[] data = new byte[1024];
					long total = 0;
					int count;
					int lenghtOfFile = is.available();
					while ((count = is.read(data)) != -1) {
						total += count;
						publishProgress((int) ((total * 100) / lenghtOfFile));
						os.write(data, 0, count);
					}
					os.flush();
					os.close();
					is.close();
					if (!fl.delete())
						FileUtils.deleteQuietly(fl);
					if (fileType.length() > 2) {
						mark.rob.calculator.applock.Mark_Rob_Utils.scanMedia(
								getApplicationContext(), to,
								fileType);
					}
				} catch (Exception e) {
					try {
						FileUtils.moveFile(fl, to);
						if (fileType.length() > 2) {
							mark.rob.calculator.applock.Mark_Rob_Utils.scanMedia(
									getApplicationContext(), to,
									fileType);
						}
					} catch (IOException e1) {
						Mark_Rob_MainActivity.this.runOnUiThread(new RestoreFilesExportFailedToast());
					}
				}
			}
		}

		class RestoreFilesExportFailedToast implements Runnable {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(),
						"Exception,File Export Failed..", 1000).show();
			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int curProg = values[0];
			// Only values above the last one shown are applied; published 20, 20, 40 sets the bar
			// to 20 and then 40.
			if (curProg - lastProg > 0) {
				pb.setProgress(values[0]);
				lastProg = curProg;
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				Mark_Rob_Utils.appDirPath = Environment
						.getExternalStorageDirectory()
						+ "/"
						+ getResources().getString(R.string.app_name);
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			} catch (Exception e) {

			}
			adapter.notifyDataSetChanged();
			checkListSize();
			// When selecting is true this back press only closes the selection mode; it also shows
			// the interstitial if one is loaded.
			onBackPressed();
			Toast.makeText(Mark_Rob_MainActivity.this, "Files are restored", 1000).show();
			super.onPostExecute(result);
		}

		/**
		 * Each file gets its own bar reset before it is copied; subfolders are deleted once
		 * emptied.
		 */
		private void restoreFilesIfExists(File f) {
			for (File fl : f.listFiles()) {
				if (fl.isDirectory()) {
					restoreFilesIfExists(fl);
					fl.delete();
				} else {
					lastProg = -1;
					publishProgress(0);
					restore(fl);
				}

			}
		}
	}
	/**
	 * Enters selection mode: the status bar is tinted, the normal header animates out and is
	 * hidden along with the add bar when its animation ends, the edit header animates in, and the
	 * adapter turns on its check marks.
	 */
	private void showHeaderEditView(int position) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.parseColor("#49BDCE"));
		}
		rl_header_edit.setVisibility(View.VISIBLE);
		add.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.btn_scaledown_and_go));
		Animation scaleAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.btn_scaledown_and_go);
		if (applock.getVisibility() == View.VISIBLE)
			applock.startAnimation(scaleAnim);
		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.header_animation);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				rl_header.setVisibility(View.GONE);
				rlAdd.setVisibility(View.GONE);
			}
		});
		rl_header.startAnimation(animation);
		rl_header_edit.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.header_edit_animation));

		adapter.setVisible(View.VISIBLE);
		// A negative position enters selection mode with nothing selected.
		if (position >= 0)
			adapter.setItemSelected(position);
		adapter.notifyDataSetChanged();
		selecting = true;
	}

	/**
	 * Leaves selection mode: the selection is cleared and check marks hidden, the add bar and
	 * normal header come back, and the edit header is hidden when its exit animation ends.
	 */
	private void hideHeaderEditView() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
		}
		selecting = false;
		adapter.setVisible(View.GONE);
		adapter.clearSelection();
		adapter.notifyDataSetChanged();
		rlAdd.setVisibility(View.VISIBLE);
		add.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.btn_scaleup_and_come));
		if (applock.getVisibility() == View.VISIBLE)
			applock.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
					R.anim.btn_scaleup_and_come));
		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.rev_header_animation);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				rl_header_edit.setVisibility(View.GONE);
			}
		});
		rl_header_edit.startAnimation(animation);
		rl_header.setVisibility(View.VISIBLE);
		rl_header.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.rev_header_edit_animation));
	}
	/**
	 * The z axis points out of the screen, so lying face down gives a reading near -9.81; -9.8
	 * falls in the window and fires, while -8.5 from a tilted phone does not.
	 */
	class AccelerometerListener implements SensorEventListener {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				float z_value = event.values[2];
				// Device lying face down
				if (z_value > -10 && z_value < -9) {
					if (!isOpened) {
						isOpened = true;
						if (newPosition == 1) {
							mark.rob.calculator.applock.Mark_Rob_Utils.launchApp(
									getApplicationContext(), getPackageManager(),
									mSharedPrefs.getString("Package_Name", null));
						}
						if (newPosition == 2) {
							URLInput = mSharedPrefs.getString("URL_Name", null);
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
	 * Runs on the Timer thread one second after onStop. It finishes the activity when isRinging
	 * reports a call or getInActivityProcess returns another package, and when isScreenOn is false
	 * it also opens the calculator with CLEAR_TOP.
	 */
	class ScreenLockCheckTask extends TimerTask {
		@Override
		public void run() {
			try {
				if (mark.rob.calculator.applock.Mark_Rob_Utils.isRinging(tmanager)
						|| !mark.rob.calculator.applock.Mark_Rob_Utils.getInActivityProcess(getApplicationContext()).equals(getPackageName())) {
					finish();
				}
				if (!mark.rob.calculator.applock.Mark_Rob_Utils.isScreenOn(manager)) {
					finish();
					Intent intent = new Intent(getApplicationContext(),
							Mark_Rob_CalculatorActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * The radio buttons are checked from the current flags before the listener is attached, so
	 * showing the popup does not itself trigger a sort.
	 */
	private void showPopup() {
		window = new PopupWindow(this);
		View v = getLayoutInflater().inflate(R.layout.mark_rob_sort_popup, null);
		RadioButton rbNew = (RadioButton) v.findViewById(R.id.radioNew);
		RadioButton rbOld = (RadioButton) v.findViewById(R.id.radioOld);
		RadioButton rbFolders = (RadioButton) v.findViewById(R.id.radioFolders);
		RadioButton rbFiles = (RadioButton) v.findViewById(R.id.radioFiles);
		if (isNewFirst)
			rbNew.setChecked(true);
		else
			rbOld.setChecked(true);
		if(foldersFirst)
			rbFolders.setChecked(true);
		else
			rbFiles.setChecked(true);
		RadioGroup rgFolders=(RadioGroup) v.findViewById(R.id.radioGroup2);
		RadioGroup rgNewOld=(RadioGroup) v.findViewById(R.id.radioGroup1);
		rgNewOld.setOnCheckedChangeListener(checkListener);
		rgFolders.setOnCheckedChangeListener(checkListener);
		window.setContentView(v);
		window.setHeight(LayoutParams.WRAP_CONTENT);
		// A background drawable together with outside-touchable lets a tap outside dismiss the
		// popup.
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setOutsideTouchable(true);
		window.setFocusable(true);
		window.setWidth((int) mark.rob.calculator.applock.Mark_Rob_Utils.convertDpToPixel(150, this));
		// The popup opens as a dropdown below rlSort, shifted 10 pixels right and lifted by 50 dp
		// to overlap its anchor.
		int pixels = (int) mark.rob.calculator.applock.Mark_Rob_Utils.convertDpToPixel(50, this);
		window.showAsDropDown(findViewById(R.id.rlSort), 10, -pixels);
	}

	/**
	 * appUse is raised once per destroyed instance and read by the next onCreate to decide whether
	 * to show the forget dialog.
	 */
	@Override
	protected void onDestroy() {
		if (mEdit != null) {
			mEdit.putInt("appUse", appUse + 1);
			mEdit.commit();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}
	int spareCounter;
	InterstitialAd entryInterstitialAd;
	/**
	 * Posted with a one-second delay from onCreate to show the forget hint dialog.
	 */
	class ForgetDialogRunnable implements Runnable {

		@Override
		public void run() {
			Mark_Rob_DialogUtils.showForgetDialog(main,
					mEdit);
		}
	}

	/**
	 * Reloads only when the exit animation ends, so the old folder stays visible while it animates
	 * out; TMP_DIRECTORY already points at the parent by then.
	 */
	class BackAnimationListener implements AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			getListFilesForCurrent();

		}
	}

	int appUse;
}
