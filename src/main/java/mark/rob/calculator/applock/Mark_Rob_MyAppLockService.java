/*
 * Runs as a foreground service that watches which app is in front and, when it is one of the
 * locked packages read from Mark_Rob_DBHelper, launches a lock screen over it. A Timer runs
 * LockCheckTask every 500 ms. While the screen is on, each tick asks Mark_Rob_Utils.getProcess for
 * the current package; while it is off, the locked list is reloaded once. The static lockShown
 * flag links ticks: it is set when a lock screen starts and cleared once the home launcher is in
 * front. A receiver lets the app reload the list, drop one package or stop the service, and the
 * service stops itself whenever the list is empty.
 */
package mark.rob.calculator.applock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import mark.rob.applock.lockpattern.Mark_Rob_LockPatternActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_CalculatorActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_ResetActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

@SuppressLint("NewApi")
public class Mark_Rob_MyAppLockService extends Service {
	public static final int NOTIFICATION_ID = 11259186;

	/** Signature permission of the manifest: below API 33 only this app may send the receiver its actions. */
	private static final String PERMISSION_APP_LOCK = "mark.robertsonvideoapps.calculatorvaultgallerylock.permission.APP_LOCK";

	public static Thread th;
	public boolean run = true;

	public static int BuildV = Build.VERSION.SDK_INT;

	public static boolean isRunning = false;
	public static boolean isLauncher = false;
	public static String pack = null;
	/**
	 * True from the moment a lock screen is launched until the home package is next seen in front.
	 */
	private static boolean lockShown = false;

	/**
	 * Packages whose database state is true; being in this list is what triggers a lock.
	 */
	public static ArrayList<String> locked_list;

	TimerTask timerTask;

	BroadcastReceiver mReciever;
	UsageStatsManager mUsageStatsManager;
	SharedPreferences prefs;
	Timer timer;

	ActivityManager manager;
	PowerManager pmanager;
	private boolean isRefreshedList;
	private boolean mShowNotification;
	/**
	 * Set by doStopSelf so onDestroy knows the receiver is already unregistered and skips its own
	 * unregister and broadcast.
	 */
	boolean mAllowDestroy;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Just create all needed classes needed for service start
	 */
	@Override
	public void onCreate() {
		prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		manager = (ActivityManager) getApplicationContext().getSystemService(
				Context.ACTIVITY_SERVICE);
		pmanager = (PowerManager) getApplicationContext().getSystemService(
				Context.POWER_SERVICE);

		if (BuildV >= Build.VERSION_CODES.LOLLIPOP) {
			mUsageStatsManager = (UsageStatsManager) getApplicationContext()
					.getSystemService(Context.USAGE_STATS_SERVICE);
		}

		startNotification();

		// Get home package name
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo resolveInfo = getPackageManager().resolveActivity(
				homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
		// Resolved once; the check task uses it to tell the launcher apart from locked apps and to
		// notice that the user has left a locked app.
		currentHomePackage = resolveInfo.activityInfo.packageName;

		mReciever = new ServiceActionReceiver();
		IntentFilter mFilter = new IntentFilter(Mark_Rob_Utils.ACTION_UPDATE);
		mFilter.addAction(Mark_Rob_Utils.ACTION_STOP_SELF);
		mFilter.addAction(Mark_Rob_Utils.ACTION_REMOVE_APP);

		// From API 33 the receiver is registered as not exported, so only broadcasts from inside
		// this app reach it.
		if (BuildV >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReciever, mFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReciever, mFilter, PERMISSION_APP_LOCK, null);
		}

		// Loading before the timer starts means locked_list is non-null on the first tick.
		refreshList();
		timerTask = new LockCheckTask();
		timer = new Timer();
		// The first check runs after 500 ms, then every 500 ms on the Timer's own background
		// thread.
		timer.schedule(timerTask, 500, 500);

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		try {
			timer.cancel();
			timerTask.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!mAllowDestroy) {
			// doStopSelf has not unregistered the receiver
			unregisterReceiver(mReciever);
			sendBroadcast(new Intent("sure.unstoppable.service"));
		}
	}

	class LockCheckTask extends TimerTask {

		@Override
		@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
		public void run() {
			if (Mark_Rob_Utils.isScreenOn(pmanager)) {

				// Cleared on every screen-on tick, so the next screen-off tick reloads the list
				// again, once per screen-off period.
				isRefreshedList = false;
				String current = "";
				try {
					// Any exception is swallowed and the tick goes on with current left as the
					// empty string.
					current = Mark_Rob_Utils.getProcess(mUsageStatsManager,
							getApplicationContext());
				} catch (Exception e) {

				}

				if (current != null) {
					// Reaching the launcher after a lock ends that lock cycle. With "immediately"
					// (default true) the list is reloaded, so a package dropped by
					// ACTION_REMOVE_APP is locked again next time.
					if (lockShown == true && current.equals(currentHomePackage)) {
						if (prefs.getBoolean("immediately", true)) {
							locked_list = new Mark_Rob_DBHelper(
									getApplicationContext()).getApsHasStateTrue();
						}
						lockShown = false;
					}
					if (!current.equals(currentHomePackage)
							&& locked_list.contains(current)) {
						if (BuildV >= Build.VERSION_CODES.M) {
							// Only lock when the last recent event moved this app to the foreground
							long endTime = System.currentTimeMillis();
							UsageEvents usageEvents = mUsageStatsManager
									.queryEvents(endTime - 10000, endTime);
							UsageEvents.Event event = new UsageEvents.Event();
							while (usageEvents.hasNextEvent()) {
								usageEvents.getNextEvent(event);
							}
							if (current.equals(event.getPackageName())
									&& event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
								pack = current;

							} else {
								return;
							}

						} else {
							pack = current;
						}
						// "isPattern" selects the pattern screen; otherwise
						// Mark_Rob_AppLockActivity is started, with NEW_TASK because the start
						// comes from a non-activity context.
						if (prefs.getBoolean("isPattern", false)) {
							confirmPattern(current);
						} else {
							Intent it = new Intent(getApplicationContext(),
									Mark_Rob_AppLockActivity.class);
							it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getApplicationContext().startActivity(it);

						}

						// Each tick that passes the checks launches a screen; this flag only
						// records that one was shown.
						lockShown = true;

					}
				}

			} else {
				if (!isRefreshedList) {
					refreshList();
				}
			}
		}
	}

	/**
	 * confirmPattern and the receiver also call this, so an empty database seen on any of these
	 * paths stops the service.
	 */
	public void refreshList() {
		locked_list = new Mark_Rob_DBHelper(getApplicationContext())
				.getApsHasStateTrue();
		if (locked_list.size() == 0) {
			doStopSelf();
		}
		isRefreshedList = true;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	private void startForegroundWithNotification() {
		// Tapping the foreground notification opens Mark_Rob_CalculatorActivity.
		PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this,
				Mark_Rob_CalculatorActivity.class), 0);
		String title = getString(R.string.app_name);
		String content = getString(R.string.app_name);
		NotificationCompat.Builder nb = new NotificationCompat.Builder(this);
		nb.setSmallIcon(R.drawable.ic_transparent);
		nb.setContentTitle(title);
		nb.setContentText(content);
		nb.setWhen(System.currentTimeMillis());
		nb.setContentIntent(pi);
		nb.setOngoing(true);
		nb.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		startForeground(NOTIFICATION_ID, nb.build());
	}

	/**
	 * Start notification if need
	 */
	private void startNotification() {
		startForegroundWithNotification();

		// The service enters the foreground first, then removeNotification is asked to remove the
		// notification unless mShowNotification is set.
		if (!mShowNotification) {
			Mark_Rob_HelperService.removeNotification(this);
		}
	}

	/**
	 * Stop self
	 */
	private void doStopSelf() {
		// Set before stopSelf so that onDestroy, which follows, does not unregister the receiver a
		// second time.
		mAllowDestroy = true;

		unregisterReceiver(mReciever);
		stopForeground(true);
		stopSelf();
	}

	String currentHomePackage;

	private void confirmPattern(String packName) {
		Intent resetAction = new Intent(getApplicationContext(),
				Mark_Rob_ResetActivity.class);
		resetAction.putExtra("isFromReset", true);
		// FLAG_CANCEL_CURRENT with request code 12345 replaces any earlier forgot-pattern
		// PendingIntent, so only the newest one is valid.
		PendingIntent forgotPattern = PendingIntent.getActivity(
				getApplicationContext(), 12345, resetAction,
				PendingIntent.FLAG_CANCEL_CURRENT);

		Intent i = new Intent(
				Mark_Rob_LockPatternActivity.ACTION_COMPARE_PATTERN, null,
				getApplicationContext(), Mark_Rob_LockPatternActivity.class);

		i.putExtra("packName", packName);
		i.putExtra("isStealthMode", prefs.getBoolean("stealthMode", false));
		i.putExtra("isFromLock", true);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.putExtra(
				Mark_Rob_LockPatternActivity.EXTRA_PENDING_INTENT_FORGOT_PATTERN,
				forgotPattern);

		startActivity(i);
		// The list is reloaded after each pattern prompt, which also stops the service if nothing
		// is locked any more.
		refreshList();

	}

	/**
	 * Remove app from locked list
	 *
	 * @param packName
	 *            Package name of application
	 */
	private void removeAppFromLockedList(String packName) {
		// Only the in-memory list changes; the database is not touched, so a later reload brings
		// the package back.
		locked_list.remove(packName);
	}

	class ServiceActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The three actions match the filter registered in onCreate; any other action is
			// ignored.
			if (intent.getAction().equals(Mark_Rob_Utils.ACTION_UPDATE)) {
				refreshList();
			} else if (intent.getAction().equals(
					Mark_Rob_Utils.ACTION_STOP_SELF)) {
				doStopSelf();
			} else if (intent.getAction().equals(
					Mark_Rob_Utils.ACTION_REMOVE_APP)) {
				removeAppFromLockedList(intent.getStringExtra("packName"));
			}
		}
	}

}
