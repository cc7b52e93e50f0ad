/*
 * Lets the user browse folders under the vault root and move one or several files into the chosen
 * folder. Opening the screen, tapping a directory and pressing back each set currentDirs and start
 * a LoadDirsTask. That task lists the folder off the UI thread, then publishes the static
 * list_dirs and a new adapter; onItemClick reads list_dirs by position. The Move button renames
 * the files from the filePaths or filePath extra into currentDirs and returns RESULT_OK, while
 * Cancel, or backing out of the folder named by codeWord, returns RESULT_CANCELED. onPause
 * schedules a check that closes these screens when a call rings, the screen is off, or
 * getInActivityProcess differs from this package name.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import mark.rob.albumwisegallary.Mark_Rob_Utils;
import mark.rob.calculator.applock.Mark_Rob_ToastUtils;
import mark.rob.lazyloader.adapter.Mark_Rob_LazyAdapter;

public class Mark_Rob_MoveFileActivity extends Activity implements
		AdapterView.OnItemClickListener {

	Mark_Rob_LazyAdapter adapter;
	ListView lv;
	TextView tvLoading;
	TelephonyManager tmanager;
	PowerManager manager;
	File src;
	String srcPath;
	/**
	 * Name of the vault root folder: back navigation stops at a folder with this name, and
	 * LoadDirsTask falls back to getFilesDir()/codeWord when currentDirs is unusable.
	 */
	private String codeWord = "locker1762";
	String currentDirs = Mark_Rob_Utils.fileDirs;
	/**
	 * Batch list for a multi-file move; when it is empty, the Move button moves the single srcPath
	 * instead.
	 */
	ArrayList<String> paths = new ArrayList<String>();

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		if (tmanager != null)
			new Timer().schedule(new ScreenLockTask(), 1000);
		overridePendingTransition(android.R.anim.fade_in, R.anim.slidedown);
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.mark_rob_move_file);

        AdView banAdView=(AdView)findViewById(R.id.adView);
       AdRequest adRequest = new AdRequest.Builder().build();
banAdView.loadAd(adRequest);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mark.rob.calculator.applock.Mark_Rob_Utils.setViewNightMode(findViewById(R.id.viewNightMode));

		tvLoading = (TextView) findViewById(R.id.textView2);
		manager = (PowerManager) getSystemService(POWER_SERVICE);
		tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		initLoader();

		lv = (ListView) findViewById(R.id.listView1);
		lv.setOnItemClickListener(this);

		findViewById(R.id.rlCancel).setOnClickListener(
				new CancelClickListener());
		findViewById(R.id.rlMove).setOnClickListener(new MoveClickListener());

		srcPath = getIntent().getStringExtra("filePath");

		paths = getIntent().getStringArrayListExtra("filePaths");
		// A missing extra becomes an empty list, so MoveClickListener takes its single-file
		// branch.
		if (paths == null)
			paths = new ArrayList<String>();
		((TextView) findViewById(R.id.textView1))
				.setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
		((TextView) findViewById(R.id.textView2))
				.setTypeface(mark.rob.calculator.applock.Mark_Rob_Utils.tf);
	}

	private void initLoader() {
		new LoadDirsTask().execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			int position, long id) {
		// The position indexes the static list_dirs, which matches the list shown because
		// onPostExecute builds the adapter from that same list.
		Mark_Rob_ImageModel model = list_dirs.get(position);
		if (model.isFile) {
			try {
				Toast.makeText(getApplicationContext(),
						"Select Directory or Paste here", 2000).show();
			} catch (Exception e) {
			}
		} else {
			currentDirs = model.path;
			initLoader();
		}
	}

	@Override
	public void onBackPressed() {
		if (currentDirs != null) {
			File currentDir = new File(currentDirs);
			// Each back press climbs one level until the current folder's trimmed name equals
			// codeWord, ignoring case; for example, .../locker1762/Photos goes to .../locker1762,
			// and the next press finishes the screen.
			if (currentDir.getName().trim()
					.equalsIgnoreCase(codeWord)) {
				setResult(RESULT_CANCELED);
				finish();
			} else {
				// getParent gives null at the file-system root; the loader then lists the vault
				// root, and the next back press takes the error branch.
				currentDirs = currentDir.getParent();
				initLoader();
			}
		} else {
			Toast.makeText(getApplicationContext(), "Error. try again", 2000)
					.show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onResume() {
		overridePendingTransition(R.anim.slideup, android.R.anim.fade_out);
		super.onResume();
	}

	class ScreenLockTask extends TimerTask {

		@Override
		public void run() {
			try {
				if ((mark.rob.calculator.applock.Mark_Rob_Utils.isRinging(tmanager))
						|| (!mark.rob.calculator.applock.Mark_Rob_Utils.getInActivityProcess(
								getApplicationContext()).equals(getPackageName()))
				) {
					Mark_Rob_MainActivity.main.finish();

					finish();
				}
				// With the screen off, the calculator screen is started and both screens are
				// closed.
				if (!mark.rob.calculator.applock.Mark_Rob_Utils.isScreenOn(manager)) {
					startActivity(new Intent(getApplicationContext(), Mark_Rob_CalculatorActivity.class));
					Mark_Rob_MainActivity.main.finish();
					finish();
				}

			} catch (Exception e) {
			}
		}
	}

	class CancelClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}

	}

	class MoveClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A name already taken in the folder is not moved: renameTo would replace that file.
			if (paths.size() > 0) {
				// Counts files that were skipped or whose rename failed; for example, three paths
				// with one name already in the folder give notMoved = 1, and the other two are
				// moved.
				int notMoved = 0;
				for (String path : paths) {
					File src = new File(path);
					File dst = new File(currentDirs + "/" + src.getName());
					if (dst.exists() || !src.renameTo(dst))
						notMoved++;
				}
				setResult(RESULT_OK, new Intent().putExtra("notMoved", notMoved));
				finish();
			} else {
				src = new File(srcPath);
				File dst = new File(currentDirs + "/" + src.getName());
				// Fails when the name already exists in the folder, which includes choosing the
				// folder the file is already in, or when renameTo returns false.
				if (!dst.exists() && src.renameTo(dst)) {

					setResult(RESULT_OK);
					finish();
				} else {
					Mark_Rob_ToastUtils
							.show(Mark_Rob_MoveFileActivity.this,
									"Source and Destination is same.Please select another folder.");
				}
			}
		}

	}

	/**
	 * Static, so it is shared by every instance and replaced as a whole on each completed load.
	 */
	public static ArrayList<Mark_Rob_ImageModel> list_dirs = new ArrayList<Mark_Rob_ImageModel>();

	class LoadDirsTask extends AsyncTask<Void, Void, Void> {
		// The new listing is kept here until onPostExecute hands it to list_dirs on the UI thread.
		ArrayList<Mark_Rob_ImageModel> dirs;

		@Override
		protected void onPreExecute() {
			tvLoading.setVisibility(View.VISIBLE);
			tvLoading.setText("Loading Directories...");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A null or one-character path falls back to the vault root.
			if (currentDirs != null && currentDirs.length() > 1) {
				dirs = getDirList(currentDirs);
			} else {
				dirs = getDirList(getFilesDir() + "/" + codeWord);
			}
			return null;
		}

		String absPath;

		private ArrayList<Mark_Rob_ImageModel> getDirList(String dir_path) {
			ArrayList<Mark_Rob_ImageModel> list_dirs = new ArrayList<Mark_Rob_ImageModel>();
			File[] File_list = (new File(dir_path)).listFiles();
			// A folder that is gone or unreadable lists as empty.
			if (File_list == null)
				return list_dirs;
			// Directories first, then files
			for (File f : File_list) {
				if (f.isDirectory()) {
					String absPath = f.getAbsolutePath();
					// Directory entries are marked as non-files, with the text after the last "/"
					// as their name.
					list_dirs.add(new Mark_Rob_ImageModel(absPath, false,
							absPath.substring(absPath.lastIndexOf("/") + 1,
									absPath.length()), false, Mark_Rob_Utils.FILE_TYPE));
				}
			}
			for (File f : File_list) {
				if (!f.isDirectory()) {
					absPath = f.getAbsolutePath();
					String fileName = absPath.substring(
							absPath.lastIndexOf("/") + 1, absPath.length());
					// The type is read from the text after the name's last dot.
					String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
					// Extensions not in the lists below keep IMAGE_TYPE without a border; matching
					// is case-sensitive, so "Jpg" ends up here.
					int TYPE = Mark_Rob_Utils.IMAGE_TYPE;
					boolean needBorder = false;
					if (ext.equals("jpg") || ext.equals("jpeg")
							|| ext.equals("JPG")
							|| ext.equals("JPEG")
							|| ext.equals("PNG")
							|| ext.equals("png")
							|| ext.equals("gif")) {
						TYPE = Mark_Rob_Utils.IMAGE_TYPE;
						needBorder = true;
					} else if (ext.equals("mp4")
							|| ext.equals("3gp")
							|| ext.equals("avi")
							|| ext.equals("mkv")) {
						TYPE = Mark_Rob_Utils.VIDEO_TYPE;
						needBorder = true;
					} else if (ext.equals("txt")) {
						TYPE = Mark_Rob_Utils.TEXT_TYPE;
						needBorder = false;
					}
					list_dirs.add(new Mark_Rob_ImageModel(absPath, true, fileName,
							needBorder, TYPE));
				}
			}
			return list_dirs;
		}

		@Override
		protected void onPostExecute(Void result) {
			list_dirs = dirs;
			// The static layout is set before the adapter is built so that the adapter uses the
			// list-row layout.
			Mark_Rob_LazyAdapter.layout = R.layout.mark_rob_raw_item_list;
			adapter = new Mark_Rob_LazyAdapter(Mark_Rob_MoveFileActivity.this,
					list_dirs, true);
			lv.setVisibility(View.VISIBLE);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(Mark_Rob_MoveFileActivity.this);
			tvLoading.setVisibility(View.GONE);
			// An empty folder shows "Move Here..." as its prompt.
			if (adapter.getCount() < 1) {
				Log.d("sure", "list empty");
				tvLoading.setVisibility(View.VISIBLE);
				tvLoading.setText("Move Here...");
			}
			super.onPostExecute(result);
		}

	}

}
