/*
 * Static helpers for an app-lock feature: downsampled bitmap decoding, saving a background image,
 * dp/pixel conversion, finding the foreground app, a night-mode preference, media scanning,
 * launching apps and checking whether the accessibility service is on. Both bitmap decoders rely
 * on calculateInSampleSize, which reads the size that a first bounds-only decode wrote into the
 * options. getProcess and getInActivityProcess choose a detection method by API level and use
 * getProcessOld below Lollipop. Night mode is stored in default shared preferences and copied into
 * the static isNightMode by getStaticNightMode; setViewNightMode reads only that static copy, so
 * the copy must be loaded before views are updated.
 */
package mark.rob.calculator.applock;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class Mark_Rob_Utils {
	public static Typeface tf;	
	static Mark_Rob_Utils instance = new Mark_Rob_Utils();

	/**
	 * The inner class needs an enclosing instance, which is why the field instance exists. Keys are package names,
	 * kept in insertion order.
	 */
	public static LinkedHashMap<String, Integer> mapColorsSocials = instance.new SocialColorMap();

	/**
	 * Filled once in its constructor; a later put with an existing key replaces the value but
	 * keeps the key's first position in iteration order.
	 */
	class SocialColorMap extends LinkedHashMap<String, Integer> {
		private static final long serialVersionUID = 1L;

		SocialColorMap() {
			put("com.whatsapp", -13584316);
			put("com.facebook.katana", -12887656);
			put("com.tencent.mm", -16723443);
			put("com.facebook.orca", -16743169);
			put("com.viber.voip", -7381577);
			put("jp.naver.line.android", -16727296);
			put("com.imo.android.imoim", -14722642);
			put("com.google.android.apps.messaging", -16733193);
			put("com.instagram.android", -2019220);
			put("com.snapchat.android", -1024);
			put("com.twitter.android", -11162386);
			put("org.telegram.messenger", -16742196);
			put("com.skype.raider", -16732691);
			put("com.bsb.hike", -12733957);
			put("com.nimbuzz", -25572);
			put("com.tinder", -957340);
			put("com.bbm", -12500671);
		}
	}
    /**
     * Cached copy of the stored preference, filled only by getStaticNightMode and read by
     * setViewNightMode.
     */
    public static boolean isNightMode = false;
    public static int screenWidth;
    public static int screenHeight;
    public static int colorCode_statusbar = -16746133;
    public static int colorCode;
    public static String ACTION_REMOVE_APP = "com.calculator.vault.removeapp";
    public static String ACTION_STOP_SELF = "applock.list.stopself";
    public static String ACTION_UPDATE = "applock.list.refreshList";

	/**
	 * Doubles the factor while both halved dimensions divided by it still exceed the request, so
	 * the result is a power of two and the decoded size stays at or above the request; for a
	 * 4000x3000 image and 500x500 it goes 1 to 2 to 4, stops because 2000/4 = 500 is not above
	 * 500, and yields 4 (a 1000x750 decode); images no larger than the request get 1.
	 */
	public static int calculateInSampleSize(Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    if (height > reqHeight || width > reqWidth) {
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)  inSampleSize *= 2;
	    }
	    return inSampleSize;
	}
	/**
	 * Opens the asset twice because the first stream is used up by the bounds-only pass; returns
	 * null when either open or close throws IOException.
	 */
	public static Bitmap decodeSampledBitmapFromAsset(Context c, String assetFileName, 
            int w, int h)
	{
	    // First decode with inJustDecodeBounds=true to check dimensions
	    Options options = new Options();
	    options.inJustDecodeBounds = true;
	    InputStream stream = null;
	    try {
	        stream = c.getAssets().open(assetFileName);
	        BitmapFactory.decodeStream(stream, new Rect(), options);
	        stream.close();
	        options.inSampleSize = calculateInSampleSize(options, w,h);
	        options.inJustDecodeBounds = false;
	        stream = c.getAssets().open(assetFileName);
	        // inSampleSize is already set and inJustDecodeBounds is off, so this pass allocates
	        // the downsampled bitmap.
	        Bitmap decoded = BitmapFactory.decodeStream(stream, new Rect(), options);
	        stream.close();
	        return decoded;
	    }
	    catch(IOException ex){
	        ex.printStackTrace();
	    }
		return null;
	}

	/**
	 * A throwaway outer instance is created because SaveBackgroundTask is an inner class and needs
	 * one.
	 */
	public static void saveBg(Context c, Bitmap bmp){
		new Mark_Rob_Utils().new SaveBackgroundTask(c, bmp).execute();
	}
	
	class SaveBackgroundTask extends AsyncTask<Void, Void, Void> {
		private final Context context;
		private final Bitmap bitmap;
		SaveBackgroundTask(Context context, Bitmap bitmap){
			this.context = context;
			this.bitmap = bitmap;
		}
		@Override
		protected Void doInBackground(Void... params) {
		    try {
		        // Each call writes the same fixed file name, so a new save overwrites the previous
		        // image; JPEG quality 100 is the highest compression setting.
		        File backgroundImage = new File(Environment.getExternalStorageDirectory()+ "/Android/data/" + context.getPackageName() + "/Bg/tmp_bg.jpg");
		        File folder = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/Bg");
		        // The folder must exist before FileOutputStream opens the file inside it;
		        // otherwise opening throws and the IOException is only printed.
		        if(!folder.exists())
		            folder.mkdirs();
		        FileOutputStream out = new FileOutputStream(backgroundImage);
		        bitmap.compress(CompressFormat.JPEG, 100, out);
		        out.close();
		    }
		    catch (IOException e) {
		        e.printStackTrace();
		    }
			return null;
		}
	}
	
	/**
	 * Divides by the density scale densityDpi/160; at 320 dpi the scale is 2, so 20 px becomes 10
	 * dp.
	 */
	public static float convertPixelsToDp(float px, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	/**
	 * Inverse of convertPixelsToDp: at 480 dpi the scale is 3, so 10 dp becomes 30 px.
	 */
	public static float convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}
	
	/**
	 * Sums file lengths recursively through subfolders, then truncates to whole mebibytes; 1.5 MiB
	 * of files returns 1 and anything under 1 MiB returns 0.
	 */
	public static int folderSize(File dir) {
		long length = 0;
		for (File file : dir.listFiles()) {
			if (file.isFile())
				length += file.length();
			else
				length += folderSize(file);
		}
		return (int) (length / (1024 * 1024));
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static String getProcessNew(UsageStatsManager mUsageStatsManager,Context c) throws Exception {
		String currentApp = null;
		try {
			long millis = System.currentTimeMillis();
			// Only the last ten seconds are queried, so an app with no use in that window is not
			// reported.
			List<UsageStats> stats = mUsageStatsManager
					.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
							millis - 1000 * 10, millis);
			if (stats != null) {
				SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
				for (UsageStats usageStats : stats) {
					// Keyed by last-used time, so the map's last key is the most recent app; two
					// stats with the same time keep only the later one in list order.
					mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
				}
				if (mySortedMap != null && !mySortedMap.isEmpty()) {
					currentApp = mySortedMap.get(mySortedMap.lastKey())
							.getPackageName();
				}
			}
		} catch (Exception e) {
			// Failures are logged and swallowed, so callers get null rather than an exception, the
			// same result as when no stats came back.
			Log.d("main", "Wxxxxexx " + e);
		}

		return currentApp;
	}

	public static String getProcessOld(Context c) throws Exception {
		ActivityManager mActivityManager = (ActivityManager) c
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> mRunningTask;
		// Asks for one task only, which is the top task, and its top activity's package is taken
		// as the foreground app.
		mRunningTask = mActivityManager.getRunningTasks(1);

		String activityName = null;
		if (mRunningTask != null) { // just make sure
			RunningTaskInfo taskInfo = mRunningTask.get(0);
			ComponentName component = taskInfo.topActivity;
			activityName = component.getPackageName();
		}
		return activityName;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	public static boolean isScreenOn(PowerManager pm){
		// Uses isInteractive from API 20 and the older isScreenOn below it; the version checks
		// keep each call to the API levels where it is used.
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && pm.isInteractive()) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && pm.isScreenOn())); 
	}
	
	public static String getProcess(UsageStatsManager mUsageStatsManager,Context c) throws Exception {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return getProcessNew(mUsageStatsManager,c);
		else
			return getProcessOld(c);
	}

	/**
	 * Unlike getProcess, needs no UsageStatsManager on Lollipop and above; it reads process
	 * importance instead.
	 */
	public static String getInActivityProcess(Context c) throws Exception {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return getProcessMoreThanLol(c);
		else
			return getProcessOld(c);
	}

	public static boolean isRinging(TelephonyManager tm) {
		return tm.getCallState() == TelephonyManager.CALL_STATE_RINGING;
	}

	

	public static void setNightMode(Context c, boolean b) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("isNightMode", b);
		// commit writes synchronously, so a following getStaticNightMode sees the new value.
		edit.commit();
	}

	public static void getStaticNightMode(Context c) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		isNightMode = prefs.getBoolean("isNightMode", false);
	}

	/**
	 * Returns the process name of a foreground process whose reason code is unknown and whose
	 * hidden process state, read by reflection, matches; returns an empty string when none matches
	 * or any step throws.
	 */
	public static String getProcessMoreThanLol(Context c) {
		RunningAppProcessInfo currentInfo = null;
		Field field = null;
		try {
			// If this lookup fails, field stays null and the getInt below throws inside its own
			// try, leaving state null so no process is chosen.
			field = RunningAppProcessInfo.class
					.getDeclaredField("processState");
		} catch (Exception e) {
		}
		try {
			ActivityManager mActivityManager = (ActivityManager) c
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> appList = mActivityManager
					.getRunningAppProcesses();
			for (RunningAppProcessInfo app : appList) {
				if (app.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& app.importanceReasonCode == RunningAppProcessInfo.REASON_UNKNOWN) {
					Integer state = null;
					try {
						state = field.getInt(app);
					} catch (Exception e) {
					}
					// hidden process state value of the top (foreground) process
					if (state != null
							&& state == 2) {
						currentInfo = app;
						break;
					}
				}
			}
			// When the loop found nothing, currentInfo is null; the exception this throws is
			// caught and turned into an empty string.
			return currentInfo.processName;
		} catch (Exception e) {
			return "";
		}
	}
	
	public static void setViewNightMode(View vNightMode) {
		if(isNightMode) vNightMode.setVisibility(View.VISIBLE);
		else vNightMode.setVisibility(View.GONE);
	}
	
	public static void scanMedia(Context c, File f, String type){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
			if(type.equals("video/*")){
			    ContentValues values = new ContentValues();
			    values.put(Video.Media.DATA, f.getAbsolutePath());
			    values.put(MediaStore.MediaColumns.MIME_TYPE, type);
			    c.getContentResolver().insert(Video.Media.EXTERNAL_CONTENT_URI, values);
			} else if(type.equals("image/*")){
			    ContentValues values = new ContentValues();
			    values.put(Images.Media.DATA, f.getAbsolutePath());
			    values.put(MediaStore.MediaColumns.MIME_TYPE, type);
			    c.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
			}
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			if (type.equals("image/*") || type.equals("video/*")) {
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri contentUri = Uri.fromFile(f);
				mediaScanIntent.setData(contentUri);
				c.sendBroadcast(mediaScanIntent);
			}
		} else {
			if(type.equals("image/*") || type.equals("video/*")){
			    c.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(f)));
			}
		}
	}

	/**
	 * Same two-pass scheme as decodeSampledBitmapFromAsset; decodeFile opens the path on each
	 * call, so no stream has to be reopened.
	 */
	public static Bitmap decodeBitmapFromFile(String imagePath, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(imagePath, options);
	}
	
	/**
	 * Returns true only if a launch intent exists and starting it does not throw; if the activity
	 * is not found, a toast is shown and false is returned.
	 */
	public static boolean launchApp(Context c, PackageManager pm, String pkgName) {
		Intent i = pm.getLaunchIntentForPackage(pkgName);
		if (i != null) {
			try {
				c.startActivity(i);
				return true;
			} catch (ActivityNotFoundException e) {
				Toast.makeText(c, "Applications Not Found", Toast.LENGTH_LONG).show();
			}
		}
		return false;
	}

	public static boolean isAccessibilitySettingsOn(Context mContext) {
		int accessibilityEnabled = 0;
		// Builds the "package/fully.qualified.Class" form that the enabled-services setting lists.
		final String service = mContext.getPackageName() + "/" + Mark_Rob_WindowChangeDetectingService.class.getCanonicalName();
		try {
			accessibilityEnabled = Settings.Secure.getInt(
			mContext.getApplicationContext().getContentResolver(),
			android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
		} catch (SettingNotFoundException e) {}

		TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

		// A missing ACCESSIBILITY_ENABLED setting leaves the value at 0, so the list is never
		// checked and the result is false.
		if (accessibilityEnabled == 1) {
		String settingValue = Settings.Secure.getString(
		mContext.getApplicationContext().getContentResolver(),
		Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		if (settingValue != null) {
			mStringColonSplitter.setString(settingValue);
			// The setting is a colon-separated list; entries are compared case-insensitively with
			// the built name.
			while (mStringColonSplitter.hasNext()) {
				String accessibilityService = mStringColonSplitter.next();
				if (accessibilityService.equalsIgnoreCase(service)) {
					return true;
				}
				}
			}
		}
		return false;
		}
}
