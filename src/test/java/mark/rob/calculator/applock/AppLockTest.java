/*
 * Robolectric tests that follow the app lock from the calculator on. They cover opening the app
 * list and its first pattern, locking apps and the Wi-Fi entry, the lock service spotting a locked
 * app in front, locking newly installed apps, the passcode lock, freezing, a cropped lock
 * background and the Wi-Fi passcode prompt. setUp installs two launcher apps and a home screen,
 * and listReady takes the list past its first pattern. lockService stops the service's timer, and
 * toFront fakes usage stats and runs its task once, so each check happens where the test calls it.
 * started and toFront drain the queue of started activities, so a test sees only intents newer
 * than the last drain.
 */
package mark.rob.calculator.applock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import mark.rob.applock.lockpattern.Mark_Rob_LockPatternActivity;
import mark.rob.calculator.newapplist.Mark_Rob_AppListElement;
import mark.robertsonvideoapps.calculatorvaultgallerylock.AppStart;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_CropBgActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** The app lock, from the calculator on. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    private static final String CHAT = "com.example.chat";
    private static final String MAIL = "com.example.mail";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<Mark_Rob_ListApplicationActivity> list;

    @Before
    public void setUp() {
        // AsyncTasks run on the calling thread, so their results are in place before the next
        // line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        install(CHAT, "Chat");
        install(MAIL, "Mail");
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.home";
        home.activityInfo.name = "Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    }

    @After
    public void tearDown() {
        // The service's static list would otherwise carry over into the next test.
        Mark_Rob_MyAppLockService.locked_list = null;
    }

    private void install(String pkg, String label) {
        ResolveInfo launcher = new ResolveInfo();
        launcher.nonLocalizedLabel = label;
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        // Only a launcher entry is added, with an empty ApplicationInfo; no package is installed
        // with the package manager.
        launcher.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    /**
     * Each intent passed over is taken off the queue, so a later call cannot find it; null means
     * none of the rest matched.
     */
    private Intent started(Class<?> cls) {
        Intent it;
        while ((it = shadowOf(app).getNextStartedActivity()) != null) {
            if (it.getComponent() != null && it.getComponent().getClassName().equals(cls.getName()))
                return it;
        }
        return null;
    }

    /** A new user types the reversed passcode: the list opens and asks for a first pattern. */
    private IntentForResult openList() {
        // The passcode is 1234, and typing it reversed, 4 3 2 1, opens the app list.
        Activity calc = AppStart.firstRun("1234");
        for (int key : new int[] {R.id.char4, R.id.char3, R.id.char2, R.id.char1})
            calc.findViewById(key).performClick();
        list = Robolectric.buildActivity(Mark_Rob_ListApplicationActivity.class,
                started(Mark_Rob_ListApplicationActivity.class)).setup();
        IntentForResult create = shadowOf(list.get()).getNextStartedActivityForResult();
        // The list's first step is to ask for a pattern to be created.
        assertEquals(Mark_Rob_LockPatternActivity.ACTION_CREATE_PATTERN, create.intent.getAction());
        return create;
    }

    private ListView listReady() {
        IntentForResult create = openList();
        // An empty intent with RESULT_OK lets the list stay open, whereas a cancel closes it.
        shadowOf(list.get()).receiveResult(create.intent, Activity.RESULT_OK, new Intent());
        return (ListView) list.get().findViewById(R.id.listView1);
    }

    private static int row(ListView lv, String pkg) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (pkg.equals(elem(lv, i).packageName))
                return i;
        throw new AssertionError(pkg + " not listed");
    }

    private static void tap(ListView lv, String pkg) {
        int i = row(lv, pkg);
        // getView supplies a row view for the click, and the position also serves as the id.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
    }

    /** Its timer is stopped: toFront runs its check. */
    private Mark_Rob_MyAppLockService lockService() {
        Mark_Rob_MyAppLockService svc = Robolectric.setupService(Mark_Rob_MyAppLockService.class);
        // With the timer cancelled, the check runs only when toFront calls the task.
        svc.timer.cancel();
        return svc;
    }

    /** The test host reports pkg moved to the front. */
    private void toFront(Mark_Rob_MyAppLockService svc, String pkg) {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Clearing the stats leaves pkg as the only package reported, and the drain just before
        // means started() later sees only what this check launches.
        ShadowUsageStatsManager.reset();
        // The foreground event is stamped one millisecond before the current clock, with the stats
        // window opening nine milliseconds before that.
        long now = System.currentTimeMillis() - 1;
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addUsageStats(0, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                .setFirstTimeStamp(now - 9).setLastTimeStamp(now).setLastTimeUsed(now).build());
        usage.addEvent(pkg, now, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // One pass of the service's check, run on the test thread.
        svc.timerTask.run();
    }

    /**
     * The system's package broadcast, to each receiver that the manifest resolves for it (the host
     * registers manifest receivers by action alone, without their data scheme).
     */
    private void deliver(Intent intent) throws Exception {
        // The manifest must declare a receiver for this intent; each one is built with its
        // no-argument constructor and called directly.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertFalse(receivers.isEmpty());
        for (ResolveInfo r : receivers)
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Mark_Rob_AppListElement elem(ListView lv, int i) {
        return (Mark_Rob_AppListElement) lv.getAdapter().getItem(i);
    }

    /**
     * Each digit character indexes KEY_IDS, so '7' - '0' = 7 selects the key for 7; the looper is
     * idled after the whole code is typed.
     */
    private static void type(Activity screen, String code) {
        for (char c : code.toCharArray())
            screen.findViewById(Mark_Rob_AppLockActivity.KEY_IDS[c - '0']).performClick();
        idle();
    }

    private Activity settings() {
        list.get().findViewById(R.id.rlSettings).performClick();
        return Robolectric.buildActivity(Mark_Rob_ApplockSettingActivity.class,
                started(Mark_Rob_ApplockSettingActivity.class)).setup().get();
    }

    @Test
    public void listWithoutAFirstPatternCloses() {
        IntentForResult create = openList();
        // Cancelling the first pattern shows a toast and closes the list.
        shadowOf(list.get()).receiveResult(create.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Must Create a pattern for your app lock", ShadowToast.getTextOfLatestToast());
        assertTrue(list.get().isFinishing());
    }

    @Test
    public void lockTwoAppsAndWifiThenLeavingStartsTheLockService() {
        ListView lv = listReady();
        // Row 0 is not an app, and rows 1 and 2 are the Wi-Fi and Bluetooth entries under their
        // own package names.
        assertFalse(elem(lv, 0).isApp());
        assertEquals(1, row(lv, "com.wifi"));
        assertEquals(2, row(lv, "com.bt"));
        tap(lv, "com.wifi");
        tap(lv, CHAT);
        tap(lv, MAIL);
        // Tapping the Wi-Fi entry sets wifiLock and stores com.wifi in the database beside the two
        // apps, while btLock stays off.
        assertTrue(prefs.getBoolean("wifiLock", false));
        assertFalse(prefs.getBoolean("btLock", false));
        assertEquals(new HashSet<String>(Arrays.asList("com.wifi", CHAT, MAIL)),
                new HashSet<String>(new Mark_Rob_DBHelper(app).getApsHasStateTrue()));

        // Leaving the list sets startApplock and starts the lock service.
        list.pause();
        assertTrue(prefs.getBoolean("startApplock", false));
        assertEquals(Mark_Rob_MyAppLockService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Opened again, the list keeps the saved locks, uninstall protection too.
        settings().findViewById(R.id.rlUninstallProtection).performClick();
        // Uninstall protection adds the system package installer to the locked set, and in a fresh
        // list the Bluetooth row at 2 is still unlocked.
        ListView again = (ListView) Robolectric.buildActivity(Mark_Rob_ListApplicationActivity.class).setup()
                .get().findViewById(R.id.listView1);
        assertTrue(elem(again, row(again, MAIL)).locked);
        assertFalse(elem(again, 2).locked);
        assertTrue(new Mark_Rob_DBHelper(app).getApsHasStateTrue().contains("com.google.android.packageinstaller"));
    }

    @Test
    public void lockedAppInFrontShowsThePatternScreenUntilUnlockedInTheList() {
        ListView lv = listReady();
        tap(lv, CHAT);
        tap(lv, MAIL);
        list.pause();
        Mark_Rob_MyAppLockService svc = lockService();
        // With CHAT in front, the check starts the compare screen with CHAT in packName.
        toFront(svc, CHAT);
        Intent lock = started(Mark_Rob_LockPatternActivity.class);
        assertEquals(Mark_Rob_LockPatternActivity.ACTION_COMPARE_PATTERN, lock.getAction());
        assertEquals(CHAT, lock.getStringExtra("packName"));

        list.resume();
        // A second tap unlocks CHAT. Once the list is left and the looper idles, CHAT in front
        // starts nothing, while MAIL still starts the lock.
        tap(lv, CHAT);
        list.pause();
        idle();
        toFront(svc, CHAT);
        assertNull(started(Mark_Rob_LockPatternActivity.class));
        toFront(svc, MAIL);
        assertNotNull(started(Mark_Rob_LockPatternActivity.class));
    }

    @Test
    public void anAppInstalledWhileLockNewAppsIsOnIsLockedButAnUpdateIsNot() throws Exception {
        ListView lv = listReady();
        tap(lv, CHAT);
        list.pause();
        Mark_Rob_MyAppLockService svc = lockService();
        list.resume();
        // Lock new apps is switched on here, which sets instaLock.
        settings().findViewById(R.id.rlLockNew).performClick();
        assertTrue(prefs.getBoolean("instaLock", false));
        list.pause();

        String game = "com.example.game";
        install(game, "Game");
        // A fresh install is locked, while the added broadcast for MAIL with EXTRA_REPLACING, an
        // update, leaves MAIL unlocked.
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + game)));
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + MAIL))
                .putExtra(Intent.EXTRA_REPLACING, true));
        idle();
        toFront(svc, game);
        assertEquals(game, started(Mark_Rob_LockPatternActivity.class).getStringExtra("packName"));
        ListView again = (ListView) Robolectric.buildActivity(Mark_Rob_ListApplicationActivity.class).setup()
                .get().findViewById(R.id.listView1);
        assertTrue(elem(again, row(again, game)).locked);
        assertFalse(elem(again, row(again, MAIL)).locked);
    }

    @Test
    public void passcodeLockLetsTheRightCodeThroughAndRefusesAWrongOne() {
        ListView lv = listReady();
        Activity settings = settings();
        // The lock type dialog's passcode option opens the set screen for a result.
        settings.findViewById(R.id.rl_LockType).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvpasscode).performClick();
        IntentForResult set = shadowOf(settings).getNextStartedActivityForResult();
        Activity pwd = Robolectric.buildActivity(Mark_Rob_SetAppPwdActivity.class, set.intent).setup().get();
        // A mismatched second entry shows a toast and keeps the screen open. A matching pair
        // returns RESULT_OK, and when that result goes back to settings, isPattern is cleared.
        type(pwd, "1111");
        type(pwd, "2222");
        assertEquals("Passcodes did not match, try again", ShadowToast.getTextOfLatestToast());
        assertFalse(pwd.isFinishing());
        type(pwd, "1111");
        type(pwd, "1111");
        assertEquals(Activity.RESULT_OK, shadowOf(pwd).getResultCode());
        shadowOf(settings).receiveResult(set.intent, Activity.RESULT_OK, null);
        assertFalse(prefs.getBoolean("isPattern", true));

        tap(lv, CHAT);
        Mark_Rob_MyAppLockService svc = lockService();
        toFront(svc, CHAT);
        Activity lock = Robolectric.buildActivity(Mark_Rob_AppLockActivity.class,
                started(Mark_Rob_AppLockActivity.class)).setup().get();
        // A wrong code keeps the lock screen and CHAT locked; 1111 finishes the screen and takes
        // CHAT off locked_list.
        type(lock, "2580");
        assertFalse(lock.isFinishing());
        assertTrue(Mark_Rob_MyAppLockService.locked_list.contains(CHAT));
        type(lock, "1111");
        assertTrue(lock.isFinishing());
        assertFalse(Mark_Rob_MyAppLockService.locked_list.contains(CHAT));
    }

    @Test
    public void freezeStopsLockingAndTheAlarmEndsIt() {
        ListView lv = listReady();
        tap(lv, CHAT);
        list.pause();
        Mark_Rob_MyAppLockService svc = lockService();
        list.resume();
        Activity settings = settings();
        settings.findViewById(R.id.rlFreeze).performClick();
        // Choosing lv3 in the freeze dialog sets isFrozen, stops the service and arms an alarm.
        // The queue is then drained so the test can check that leaving the list starts no service.
        ShadowDialog.getLatestDialog().findViewById(R.id.lv3).performClick();
        idle();
        assertTrue(prefs.getBoolean("isFrozen", false));
        assertTrue(shadowOf(svc).isStoppedBySelf());
        while (shadowOf(app).getNextStartedService() != null) ;
        list.pause();
        assertNull(shadowOf(app).getNextStartedService());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The alarm lies about three hours out, 3 * 60 * 60 * 1000 = 10,800,000 ms, within one
        // minute either way.
        assertEquals(3 * 60 * 60 * 1000, alarm.triggerAtTime - System.currentTimeMillis(), 60 * 1000);
        // Firing it clears isFrozen, sets startApplock and starts the service again.
        shadowOf(alarms).fireAlarm(alarm);
        idle();
        assertFalse(prefs.getBoolean("isFrozen", true));
        assertTrue(prefs.getBoolean("startApplock", false));
        assertEquals(Mark_Rob_MyAppLockService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGalleryImageCroppedBecomesTheLockBackground() throws Exception {
        // Native graphics give real pixel data, which the crop and the colour check need; the
        // source is a 300 by 400 red JPEG.
        File picked = new File(app.getCacheDir(), "picked.jpg");
        Bitmap red = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(picked);
        red.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();

        listReady();
        settings().findViewById(R.id.rl_lock_themes).performClick();
        Activity bg = Robolectric.buildActivity(Mark_Rob_BackGroundsActivity.class,
                started(Mark_Rob_BackGroundsActivity.class)).setup().get();
        bg.findViewById(R.id.rlBtnGallery).performClick();
        IntentForResult pick = shadowOf(bg).getNextStartedActivityForResult();
        // The picked file comes back as a file URI, and the background screen then starts the crop
        // screen.
        shadowOf(bg).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        IntentForResult crop = shadowOf(bg).getNextStartedActivityForResult();
        Activity cropper = Robolectric.buildActivity(Mark_Rob_CropBgActivity.class, crop.intent).setup().get();
        idle();
        cropper.findViewById(R.id.applock_crop_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());

        // The crop is saved as lock_bg.jpg in the app's files folder. JPEG loss is why the centre
        // pixel is checked against bounds rather than against exact red.
        Bitmap saved = BitmapFactory.decodeFile(app.getFilesDir() + "/lock_bg.jpg");
        int pixel = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);
        shadowOf(bg).receiveResult(crop.intent, Activity.RESULT_OK, null);
        // The crop result coming back closes the background screen.
        assertTrue(bg.isFinishing());
    }

    @Test
    public void wifiTurnedOnWhileLockedAsksForThePasscode() {
        ListView lv = listReady();
        tap(lv, "com.wifi");
        // The passcode lock with code 4321 is set straight in the preferences.
        prefs.edit().putBoolean("isPattern", false).putString("password", "4321").commit();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The Wi-Fi change is sent as a real broadcast rather than to one receiver object, and
        // idling delivers it.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idle();
        assertFalse(wifi.isWifiEnabled());
        // The passcode screen is started only after the looper runs a second further. Its intent
        // carries wifiLock, and the right code clears wifiDisabled and turns the radio back on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent ask = started(Mark_Rob_AppLockActivity.class);
        assertTrue(ask.getBooleanExtra("wifiLock", false));
        Activity lock = Robolectric.buildActivity(Mark_Rob_AppLockActivity.class, ask).setup().get();
        type(lock, "4321");
        assertTrue(lock.isFinishing());
        assertFalse(prefs.getBoolean("wifiDisabled", true));
        assertTrue(wifi.isWifiEnabled());
    }
}
