/*
 * Robolectric tests that drive the pattern lock screen by touch through the ways it is opened.
 * These are creating a first pattern from the app list, unlocking an app closed by the
 * accessibility service or the lock service, too many wrong tries, the theme picker, fingerprint,
 * a captcha, the forgot button, changing the pattern from settings, and the Wi-Fi lock. Dots are
 * numbers that cells and sha1 turn into the stored hash, and draw turns them into touches at cell
 * centres, so a test stores a pattern with savePattern and then draws the same or other numbers.
 * setUp runs AsyncTasks in line, and tearDown resets the static lists the unlock tests change.
 */
package mark.rob.applock.lockpattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import mark.rob.applock.lockpattern.Mark_Rob_LockPatternView.Cell;
import mark.rob.calculator.applock.Mark_Rob_ApplockSettingActivity;
import mark.rob.calculator.applock.Mark_Rob_BackGroundsActivity;
import mark.rob.calculator.applock.Mark_Rob_DBHelper;
import mark.rob.calculator.applock.Mark_Rob_ListApplicationActivity;
import mark.rob.calculator.applock.Mark_Rob_MyAppLockService;
import mark.rob.calculator.applock.Mark_Rob_Utils;
import mark.rob.calculator.applock.Mark_Rob_WindowChangeDetectingService;
import mark.rob.lockpattern.utils.Mark_Rob_AlpSettings;
import mark.robertsonvideoapps.calculatorvaultgallerylock.AppStart;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_ResetActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_WifiBluetoothReceiver;
import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The pattern lock screen. Dots are numbered row * 3 + column. */
@RunWith(RobolectricTestRunner.class)
public class PatternTest {

    /**
     * Both patterns have four dots, the fewest the create screen takes, and they share none: MINE
     * is the top row then the right middle dot, OTHER is the bottom row then the centre.
     */
    private static final int[] MINE = {0, 1, 2, 5};
    private static final int[] OTHER = {6, 7, 8, 4};
    private static final String PKG = "com.example.notes";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        // Every AsyncTask runs at once on the calling thread, so its result is in place when the
        // call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The services' lists are static: leave none behind for the next test. */
    @After
    public void tearDown() {
        Mark_Rob_MyAppLockService.locked_list = null;
        Mark_Rob_MyAppLockService.pack = null;
        Mark_Rob_WindowChangeDetectingService.locked_list = new ArrayList<String>();
    }

    private static ArrayList<Cell> cells(int... dots) {
        ArrayList<Cell> cells = new ArrayList<Cell>();
        for (int dot : dots) {
            // Row is dot / 3 and column is dot % 3, so dot 5 gives row 1, column 2.
            cells.add(new Cell(dot / 3, dot % 3));
        }
        return cells;
    }

    private static char[] sha1(int... dots) {
        // The hash is taken over the ordered cells, so the same dots in another order give another
        // value.
        return Mark_Rob_LockPatternUtils.patternToSha1(cells(dots)).toCharArray();
    }

    /** A finger put on the first dot, moved over the others and lifted. */
    private static void draw(Activity lock, int... dots) {
        View view = lock.findViewById(R.id.alp_view_lock_pattern);
        // A zero width means the view was never laid out, and every touch would then land on one
        // corner.
        assertTrue(view.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < dots.length; i++) {
            // This is the centre of the dot's cell: on a 300 by 300 view, dot 5 gives x = (2 +
            // 0.5) * 300 / 3 = 250 and y = (1 + 0.5) * 300 / 3 = 150.
            x = (dots[i] % 3 + 0.5f) * view.getWidth() / 3;
            y = (dots[i] / 3 + 0.5f) * view.getHeight() / 3;
            // The first dot gets ACTION_DOWN and each later one ACTION_MOVE, all with one
            // timestamp; the lift is sent at the last dot.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // Work that the view or activity posted to the main looper runs here, before the test
        // reads text or results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String info(Activity lock) {
        return ((TextView) lock.findViewById(R.id.alp_textview_info)).getText().toString();
    }

    private static Mark_Rob_LockPatternActivity open(Intent intent) {
        return Robolectric.buildActivity(Mark_Rob_LockPatternActivity.class, intent).setup().get();
    }

    private void savePattern(int... dots) {
        Mark_Rob_AlpSettings.Security.setPattern(app, sha1(dots));
        // commit writes at once, so the screen opened next reads both the hash and the pattern
        // lock type.
        prefs.edit().putBoolean("isPattern", true).commit();
    }

    /** PKG is installed and locked, and a launcher is the home screen. */
    private void lockApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.home";
        home.activityInfo.name = "Home";
        // A home activity is made resolvable, so the home intent that the too-many-tries case
        // starts has a target.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // State 1 for PKG goes into the app database; with it, lockedByAccessibility sees the lock
        // screen open when PKG comes to the front.
        new Mark_Rob_DBHelper(app).updateApp(PKG, 1);
    }

    /** The accessibility service sees PKG come to the front and opens the lock screen. */
    private Intent lockedByAccessibility() throws Exception {
        lockApp();
        Mark_Rob_WindowChangeDetectingService acc = Robolectric.setupService(Mark_Rob_WindowChangeDetectingService.class);
        // The service's connect step is protected, so it is invoked by reflection before any event
        // is sent.
        Method connected = android.accessibilityservice.AccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(acc);
        // a window change that names no package is passed over
        acc.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(PKG);
        acc.onAccessibilityEvent(event);
        // This is the lock screen intent the service started, or null if it started none.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The intent the lock service builds for PKG (its check runs on a timer over usage stats). */
    private Intent lockedByService() {
        Mark_Rob_MyAppLockService.pack = PKG;
        Mark_Rob_MyAppLockService.locked_list = new ArrayList<String>(Arrays.asList(PKG));
        // Both statics are set, since the unlock removes PKG from locked_list and the test then
        // checks that.
        return new Intent(Mark_Rob_LockPatternActivity.ACTION_COMPARE_PATTERN, null, app, Mark_Rob_LockPatternActivity.class)
                .putExtra("packName", PKG).putExtra("isStealthMode", false).putExtra("isFromLock", true);
    }

    @Test
    public void newUserCreatesPatternFromTheAppListAndThreeDotsAreRefused() {
        // The calculator is set up with passcode 1590; typing it backwards, 0 9 5 1, opens the app
        // list.
        Activity calc = AppStart.firstRun("1590");
        for (int key : new int[] {R.id.char0, R.id.char9, R.id.char5, R.id.char1}) {
            calc.findViewById(key).performClick();
        }
        Intent toList = shadowOf(calc).getNextStartedActivity();
        assertEquals(Mark_Rob_ListApplicationActivity.class.getName(), toList.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(Mark_Rob_ListApplicationActivity.class, toList).setup().get();
        // With no pattern stored yet, the list starts the create screen for a result, and the test
        // opens that intent.
        IntentForResult create = shadowOf(list).getNextStartedActivityForResult();
        Mark_Rob_LockPatternActivity lock = open(create.intent);
        assertEquals("Draw an unlock pattern", info(lock));
        View confirm = lock.findViewById(R.id.alp_button_confirm);

        // Three dots are refused and the confirm button stays off; drawing the four-dot MINE then
        // turns it on.
        draw(lock, 0, 1, 2);
        assertEquals("Connect at least 4 dots. Try again.", info(lock));
        assertFalse(confirm.isEnabled());

        draw(lock, MINE);
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        assertEquals("Draw pattern again to confirm", info(lock));
        // In the confirm step, a different pattern keeps the button off, and only a redraw of MINE
        // turns it on again.
        draw(lock, OTHER);
        assertFalse(confirm.isEnabled());
        draw(lock, MINE);
        assertTrue(confirm.isEnabled());
        confirm.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertArrayEquals(sha1(MINE), Mark_Rob_AlpSettings.Security.getPattern(app));
        // The create result goes back to the list, which records the pattern lock type; passSet
        // reads false afterwards.
        shadowOf(list).receiveResult(create.intent, Activity.RESULT_OK, shadowOf(lock).getResultIntent());
        assertTrue(prefs.getBoolean("isPattern", false));
        assertFalse(prefs.getBoolean("passSet", true));
    }

    @Test
    public void rightPatternUnlocksAnAppLockedByTheAccessibilityService() throws Exception {
        savePattern(MINE);
        Mark_Rob_LockPatternActivity lock = open(lockedByAccessibility());
        assertEquals("Draw pattern to unlock", info(lock));
        assertEquals("Notes", ((TextView) lock.findViewById(R.id.tvAppName)).getText().toString());
        // Opening the lock screen put PKG on the service's locked_list, and the right pattern
        // takes it off again.
        assertTrue(Mark_Rob_WindowChangeDetectingService.locked_list.contains(PKG));

        draw(lock, MINE);
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertTrue(lock.isFinishing());
        assertFalse(Mark_Rob_WindowChangeDetectingService.locked_list.contains(PKG));
    }

    @Test
    public void rightPatternUnlocksAnAppLockedByTheLockService() {
        savePattern(MINE);
        Mark_Rob_LockPatternActivity lock = open(lockedByService());
        assertEquals("Draw pattern to unlock", info(lock));
        draw(lock, MINE);
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertFalse(Mark_Rob_MyAppLockService.locked_list.contains(PKG));
        // The right pattern also sends an ACTION_REMOVE_APP broadcast that names PKG in packName.
        Intent removeApp = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Mark_Rob_Utils.ACTION_REMOVE_APP, removeApp.getAction());
        assertEquals(PKG, removeApp.getStringExtra("packName"));
    }

    @Test
    public void wrongPatternSaysTryAgainAndTheMaximumGoesHome() {
        savePattern(MINE);
        Mark_Rob_LockPatternActivity lock = open(lockedByService());
        int max = Mark_Rob_AlpSettings.Display.getMaxRetries(app);
        // Wrong draws 1 to max - 1 each show the retry text and keep the screen, and draw number
        // max ends it. With max = 12, eleven draws show the text, and the twelfth shows the toast,
        // returns RESULT_FAILED, starts the home screen and leaves PKG locked.
        assertTrue("the intruder setting's 10 tries can be reached", max > 10);
        for (int i = 1; i < max; i++) {
            draw(lock, OTHER);
            assertEquals("Wrong pattern, try again", info(lock));
            assertFalse(lock.isFinishing());
        }
        draw(lock, OTHER);
        assertEquals("Maximum Try Over", ShadowToast.getTextOfLatestToast());
        assertEquals(Mark_Rob_LockPatternActivity.RESULT_FAILED, shadowOf(lock).getResultCode());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(Mark_Rob_MyAppLockService.locked_list.contains(PKG));
    }

    @Test
    public void themeIconKeepsTheLockOpenWhileTheBackgroundIsPicked() {
        savePattern(MINE);
        ActivityController<Mark_Rob_LockPatternActivity> screen =
                Robolectric.buildActivity(Mark_Rob_LockPatternActivity.class, lockedByService()).setup();
        Mark_Rob_LockPatternActivity lock = screen.get();
        lock.findViewById(R.id.rlThemeIcon).performClick();
        IntentForResult theme = shadowOf(lock).getNextStartedActivityForResult();
        assertEquals(Mark_Rob_BackGroundsActivity.class.getName(), theme.intent.getComponent().getClassName());
        // Stopped while the background picker is open, the screen stays. Once the picker's result
        // is in, the next pause finishes it, so the trip to the picker does not leave the lock
        // open.
        screen.pause().stop();
        assertFalse(lock.isFinishing());
        shadowOf(lock).receiveResult(theme.intent, Activity.RESULT_OK, new Intent());
        screen.restart().resume().pause();
        assertTrue(lock.isFinishing());
    }

    @Test
    public void fingerprintOnWithAScreenLockButNoFingerprintAsksForOne() {
        savePattern(MINE);
        // Fingerprint is on, the hardware is present and the screen lock is secure, but no
        // fingerprint is enrolled, so the screen asks for one with a toast and stays open.
        prefs.edit().putBoolean("isFinger", true).commit();
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        Mark_Rob_LockPatternActivity lock = open(lockedByService());
        assertEquals("Register at least one fingerprint in Settings", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
    }

    @Test
    public void captchaScreenMakesItsOwnPatternAndTakesIt() {
        Mark_Rob_LockPatternActivity lock = open(Mark_Rob_LockPatternActivity.newIntentToVerifyCaptcha(app));
        // The captcha screen puts its pattern in its own intent. row * 3 + column turns each cell
        // back into a dot number for draw, and the count equals the captcha dots setting.
        ArrayList<Cell> captcha = lock.getIntent().getParcelableArrayListExtra(Mark_Rob_LockPatternActivity.EXTRA_PATTERN);
        assertEquals(Mark_Rob_AlpSettings.Display.getCaptchaWiredDots(app), captcha.size());
        int[] dots = new int[captcha.size()];
        for (int i = 0; i < dots.length; i++) {
            dots[i] = captcha.get(i).row * 3 + captcha.get(i).column;
        }
        draw(lock, dots);
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }

    @Test
    public void forgotButtonOpensTheResetScreen() throws Exception {
        savePattern(MINE);
        Mark_Rob_LockPatternActivity lock = open(lockedByAccessibility());
        // On the compare screen opened by the accessibility path, the confirm button acts as
        // forgot: it starts the reset screen with isFromReset and ends with RESULT_FORGOT_PATTERN.
        lock.findViewById(R.id.alp_button_confirm).performClick();
        Intent reset = shadowOf(app).getNextStartedActivity();
        assertEquals(Mark_Rob_ResetActivity.class.getName(), reset.getComponent().getClassName());
        assertTrue(reset.getBooleanExtra("isFromReset", false));
        assertEquals(Mark_Rob_LockPatternActivity.RESULT_FORGOT_PATTERN, shadowOf(lock).getResultCode());
    }

    @Test
    public void changePatternFromSettingsAsksForTheOldOneFirst() {
        savePattern(MINE);
        Activity settings = Robolectric.buildActivity(Mark_Rob_ApplockSettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_changePattern).performClick();
        IntentForResult compare = shadowOf(settings).getNextStartedActivityForResult();
        Mark_Rob_LockPatternActivity lock = open(compare.intent);
        assertEquals("Draw your old pattern", info(lock));
        draw(lock, MINE);
        // The old pattern's result goes back to settings, which then starts the create screen,
        // where the new pattern is drawn, confirmed, drawn again and confirmed.
        shadowOf(settings).receiveResult(compare.intent, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());

        IntentForResult create = shadowOf(settings).getNextStartedActivityForResult();
        lock = open(create.intent);
        draw(lock, OTHER);
        lock.findViewById(R.id.alp_button_confirm).performClick();
        draw(lock, OTHER);
        lock.findViewById(R.id.alp_button_confirm).performClick();
        shadowOf(settings).receiveResult(create.intent, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        assertArrayEquals(sha1(OTHER), Mark_Rob_AlpSettings.Security.getPattern(app));
        // textView6 in settings shows the lock type now in use.
        assertEquals("Pattern", ((TextView) settings.findViewById(R.id.textView6)).getText().toString());
    }

    @Test
    public void wifiLockUnlockTurnsTheRadioBackOn() {
        savePattern(MINE);
        prefs.edit().putBoolean("wifiLock", true).commit();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // With wifiLock on, the receiver turns Wi-Fi off as soon as it reports enabled; the lock
        // screen is started only after the looper runs a second further.
        new Mark_Rob_WifiBluetoothReceiver().onReceive(app, new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertFalse(wifi.isWifiEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Mark_Rob_LockPatternActivity lock = open(shadowOf(app).getNextStartedActivity());
        // The lock screen names Wifi as the locked item, and the right pattern clears wifiDisabled
        // and turns the radio back on.
        assertEquals("Wifi", ((TextView) lock.findViewById(R.id.tvAppName)).getText().toString());
        draw(lock, MINE);
        assertFalse(prefs.getBoolean("wifiDisabled", true));
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void cellsTravelAsExtrasAndEqualPatternsHashAlike() {
        ArrayList<Cell> pattern = cells(MINE);
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(pattern);
        parcel.setDataPosition(0);
        // A Cell list read back from a Parcel equals the one written, so Cell equality holds
        // across the round trip.
        assertEquals(pattern, parcel.createTypedArrayList(Cell.CREATOR));
        parcel.recycle();

        assertArrayEquals(sha1(MINE), sha1(0, 1, 2, 5));
        // The same dots in the same order hash alike, and the reversed order gives a different
        // hash.
        assertNotEquals(new String(sha1(MINE)), new String(sha1(5, 2, 1, 0)));
    }
}
