/*
 * Robolectric tests that drive the lock screen, the intruder list, the expanded selfie, the
 * intruder settings and the fake cover through taps, touch events and preference writes. They then
 * check files under the app's files directory, rows of the intruder database, default preferences
 * and the intents each screen starts. setUp gives every test the same starting state: a first-run
 * user, a stored pattern hash, one installed package marked as locked, and a back and a front
 * camera. Helpers open the lock screen over that package, draw a pattern by touch, follow a
 * started intent into the intruder list and read text out of list rows. Background tasks run
 * inline and the main looper is advanced by hand, so any assertion made after an idle call sees
 * finished work.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import mark.rob.applock.lockpattern.Mark_Rob_LockPatternActivity;
import mark.rob.applock.lockpattern.Mark_Rob_LockPatternUtils;
import mark.rob.applock.lockpattern.Mark_Rob_LockPatternView.Cell;
import mark.rob.calculator.applock.Mark_Rob_ApplockSettingActivity;
import mark.rob.calculator.applock.Mark_Rob_DBHelper;
import mark.rob.customAdapters.Mark_Rob_SelfieModel;
import mark.rob.lockpattern.utils.Mark_Rob_AlpSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Intruder selfies and the fake cover. Pattern dots are numbered row * 3 + column. */
@RunWith(RobolectricTestRunner.class)
public class IntruderTest {

    /**
     * The stored pattern is the top row left to right, then the right middle dot: 0, 1 and 2 are
     * row 0, and 5 is row 1, column 2.
     */
    private static final int[] MINE = {0, 1, 2, 5};
    /**
     * The bottom row, then the centre. It shares no dot with MINE, so drawing it is always a wrong
     * pattern.
     */
    private static final int[] WRONG = {6, 7, 8, 4};
    /**
     * The package is installed with the label "Notes". That label is what the selfie row and the
     * cover message are expected to show.
     */
    private static final String PKG = "com.example.notes";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same default preference store the app reads, so writes made here ("tryCount",
     * "isNew") steer the screens under test.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private Activity calc;

    /** A new user with passcode 1590 and a pattern, the app PKG locked, a back and a front camera. */
    @Before
    public void setUp() {
        // Each AsyncTask's background work runs at once on the thread that starts it, so database
        // and file work has finished before the next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source gets an empty media info. Without it, a MediaPlayer given a source the
        // shadow does not know about fails to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        calc = AppStart.firstRun("1590");
        ArrayList<Cell> cells = new ArrayList<Cell>();
        for (int dot : MINE) {
            // Row is dot / 3 and column is dot % 3. For example, dot 5 gives row 1, column 2.
            cells.add(new Cell(dot / 3, dot % 3));
        }
        Mark_Rob_AlpSettings.Security.setPattern(app, Mark_Rob_LockPatternUtils.patternToSha1(cells).toCharArray());
        prefs.edit().putBoolean("isPattern", true).commit();
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.nonLocalizedLabel = "Notes";
        // Registering the package lets the package manager resolve PKG and its "Notes" label.
        shadowOf(app.getPackageManager()).installPackage(info);
        new Mark_Rob_DBHelper(app).updateApp(PKG, 1);
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo camera = new Camera.CameraInfo();
            camera.facing = facing;
            // The camera id equals its facing constant (back 0, front 1). That is why the first
            // test can compare the last opened id with CAMERA_FACING_FRONT.
            ShadowCamera.addCameraInfo(facing, camera);
        }
    }

    private static void idle() {
        // Advances the main looper clock by 500 ms and runs whatever falls due. Anything posted
        // further ahead stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The lock screen as the lock service opens it over PKG. */
    private Mark_Rob_LockPatternActivity lockScreen() {
        // These extras match what the javadoc says the lock service sends: the locked package,
        // stealth mode off, and the lock-screen origin.
        Intent intent = new Intent(Mark_Rob_LockPatternActivity.ACTION_COMPARE_PATTERN, null, app,
                Mark_Rob_LockPatternActivity.class).putExtra("packName", PKG).putExtra("isStealthMode", false)
                .putExtra("isFromLock", true);
        return Robolectric.buildActivity(Mark_Rob_LockPatternActivity.class, intent).setup().get();
    }

    private static void swipe(View view, float from, float to) {
        // Only a DOWN and an UP are sent, with no MOVE, both at y = 10. The view therefore sees
        // just the horizontal distance to - from.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to, 10, 0));
        idle();
    }

    /** A wrong pattern drawn on the lock screen; returns the camera the screen has opened, if any. */
    private static Camera drawWrong(Activity lock) {
        View view = lock.findViewById(R.id.alp_view_lock_pattern);
        long t = SystemClock.uptimeMillis();
        // The loop sends WRONG.length + 1 events for four dots. i = 0 is DOWN on 6, i = 1..3 are
        // MOVE over 7, 8 and 4, and i = 4 is UP, which Math.min clamps back onto 4.
        for (int i = 0; i <= WRONG.length; i++) {
            int dot = WRONG[Math.min(i, WRONG.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == WRONG.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Each dot is hit at its cell centre. Column c maps to x = (c + 0.5) * width / 3, so
            // dot 4 lands at half the width and half the height.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, (dot % 3 + 0.5f) * view.getWidth() / 3,
                    (dot / 3 + 0.5f) * view.getHeight() / 3, 0));
        }
        // A full second is idled so that work the screen delays after a wrong pattern has run
        // before the camera field is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Reads the screen's private "camera" field. It is null while no camera has been opened.
        return ReflectionHelpers.getField(lock, "camera");
    }

    /** Types the passcode into the calculator and opens the vault it starts. */
    private Mark_Rob_MainActivity openVault() {
        return AppStart.openVault(calc, "1590");
    }

    private static Mark_Rob_AppIntruderActivity follow(Activity from) {
        // Takes the next intent started from this activity and checks it targets the intruder list
        // before building that screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(Mark_Rob_AppIntruderActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Mark_Rob_AppIntruderActivity.class, next).setup().get();
    }

    private static String rowText(RecyclerView list, int position, int id) {
        TextView text = (TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
        // Returns null when the row has no view with that id, which the first test uses to
        // recognise the header row.
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void theTryCountWrongPatternsTakeAFrontSelfieThatTheVaultListsFirst() {
        // An older row is stored first. Its path is not a real file, so only the new shot appears
        // on disk.
        new Mark_Rob_DbIntruderData(app).insertPath("/old.jpg", "2020-01-02 03_04_05", "Mail");
        // With a try count of 2, the first wrong pattern opens no camera and the second one opens
        // the front camera.
        prefs.edit().putInt("tryCount", 2).commit();
        Mark_Rob_LockPatternActivity lock = lockScreen();
        assertNull(drawWrong(lock));
        Camera camera = drawWrong(lock);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        idle();
        // Reports a successful focus to the opened camera. After this the test expects exactly one
        // shot to be saved.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        idle();

        File[] shots = new File(app.getFilesDir(), "selfieVault").listFiles();
        assertEquals(1, shots.length);
        ArrayList<Mark_Rob_SelfieModel> rows = new Mark_Rob_DbIntruderData(app).getAllPath();
        // Rows come back in insertion order: the old "Mail" row is at index 0 and the new "Notes"
        // shot at index 1.
        assertEquals(2, rows.size());
        assertEquals(shots[0].getPath(), rows.get(1).path);
        assertEquals("Notes", rows.get(1).appName);
        assertTrue(prefs.getBoolean("isNew", false));

        // Opening the vault while "isNew" is set starts the intruder list directly, and the flag
        // is expected to be cleared afterwards.
        Mark_Rob_AppIntruderActivity intruders = follow(openVault());
        assertFalse(prefs.getBoolean("isNew", true));
        RecyclerView list = (RecyclerView) intruders.findViewById(R.id.recyclerview);
        // Three items are the header plus two selfies. The list shows the newest first, so the new
        // shot is at position 1 and "Mail" at position 2.
        assertEquals(3, list.getAdapter().getItemCount());
        assertNull("header", rowText(list, 0, R.id.tvAppName));
        assertEquals("Mail", rowText(list, 2, R.id.tvAppName));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent expand = shadowOf(app).getNextStartedActivity();
        assertEquals(Mark_Rob_ExpandIntruderActivity.class.getName(), expand.getComponent().getClassName());
        assertEquals(shots[0].getPath(), expand.getStringExtra("path"));
        assertEquals("Notes", expand.getStringExtra("appName"));
        // "pos" counts selfies without the header, so adapter position 1 becomes 0.
        assertEquals(0, expand.getIntExtra("pos", -1));
    }

    @Test
    public void anExpandedSelfieIsSavedToTheLockerThenDeletedFromListDbAndDisk() throws Exception {
        File dir = new File(app.getFilesDir(), "selfieVault");
        dir.mkdirs();
        String[] names = {"2020-01-01 10_00_00.jpg", "2020-01-02 10_00_00.jpg"};
        for (String name : names) {
            assertTrue(new File(dir, name).createNewFile());
            // The first 19 characters of each file name, such as "2020-01-01 10_00_00", are stored
            // as that row's time.
            new Mark_Rob_DbIntruderData(app).insertPath(new File(dir, name).getPath(), name.substring(0, 19), "Notes");
        }
        prefs.edit().putBoolean("isNew", true).commit();
        Mark_Rob_AppIntruderActivity intruders = follow(openVault());
        RecyclerView list = (RecyclerView) intruders.findViewById(R.id.recyclerview);
        // Newest first, so position 2 is the older file, names[0].
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The tap starts the screen from the application context, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Activity expand = Robolectric.buildActivity(Mark_Rob_ExpandIntruderActivity.class, intent).setup().get();
        // The time is shown with its underscores turned into colons.
        assertEquals("2020-01-01 10:00:00", ((TextView) expand.findViewById(R.id.tvTime)).getText().toString());

        shadowOf(expand).clickMenuItem(R.id.action_save);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlConfirm).performClick();
        // Saving copies the file under the same name into locker1762/IntruderSelfie.
        assertTrue(new File(app.getFilesDir(), "locker1762/IntruderSelfie/" + names[0]).isFile());
        assertEquals("Photo copied to locker", ShadowToast.getTextOfLatestToast());

        shadowOf(expand).clickMenuItem(R.id.action_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlConfirm).performClick();
        // Two seconds are idled so that the delayed finish and list update after the delete have
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(expand.isFinishing());
        assertFalse(new File(dir, names[0]).exists());
        ArrayList<Mark_Rob_SelfieModel> rows = new Mark_Rob_DbIntruderData(app).getAllPath();
        assertEquals(1, rows.size());
        assertEquals(names[1].substring(0, 19), rows.get(0).dateTime);
        // The intruder list that is still open drops the deleted row, leaving the header and one
        // selfie.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("the other photo stays in view", "2020-01-02 10:00:00", rowText(list, 1, R.id.tvTime));
    }

    @Test
    public void intruderSettingsTurnTheDetectorOffSetSoundAndTryCount() {
        Activity lockSettings = Robolectric.buildActivity(Mark_Rob_ApplockSettingActivity.class).setup().get();
        lockSettings.findViewById(R.id.rl_intruder).performClick();
        Mark_Rob_AppIntruderActivity intruders = follow(lockSettings);
        // With no selfie rows stored, the demo panel is visible.
        assertEquals(View.VISIBLE, intruders.findViewById(R.id.llDemo).getVisibility());
        intruders.findViewById(R.id.setting).performClick();
        Activity settings = Robolectric.buildActivity(Mark_Rob_IntruderSettingActivity.class,
                shadowOf(intruders).getNextStartedActivity()).setup().get();

        settings.findViewById(R.id.rl_tryCount).performClick();
        // The lv222 choice stores a try count of 2 and updates the label to "2 times".
        ShadowDialog.getLatestDialog().findViewById(R.id.lv222).performClick();
        assertEquals(2, prefs.getInt("tryCount", 0));
        assertEquals("2 times", ((TextView) settings.findViewById(R.id.tvCount)).getText().toString());
        settings.findViewById(R.id.rlSound).performClick();
        assertFalse(prefs.getBoolean("isMute", true));
        settings.findViewById(R.id.rl_help).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A tap on rlEnable turns "isSelfie" off and changes the status text.
        settings.findViewById(R.id.rlEnable).performClick();
        assertFalse(prefs.getBoolean("isSelfie", true));
        assertEquals("Intruder Detector is turned OFF",
                ((TextView) settings.findViewById(R.id.tvIntruder)).getText().toString());

        Mark_Rob_LockPatternActivity lock = lockScreen();
        drawWrong(lock);
        // The try count is now 2, so this is the second wrong pattern. Even so, no camera opens
        // and no selfie directory is ever created.
        assertNull("the detector is off", drawWrong(lock));
        assertFalse(new File(app.getFilesDir(), "selfieVault").exists());
    }

    @Test
    public void fakeCoverSetThroughTheSwipeTrialCoversALockedAppUntilALongSwipe() {
        Activity lockSettings = Robolectric.buildActivity(Mark_Rob_ApplockSettingActivity.class).setup().get();
        lockSettings.findViewById(R.id.rl_fakecover).performClick();
        Activity cover = Robolectric.buildActivity(Mark_Rob_CoverActivity.class,
                shadowOf(lockSettings).getNextStartedActivity()).setup().get();
        cover.findViewById(R.id.flIcon1).performClick();
        // The cover screen starts the trial for a result. That result is handed back by hand once
        // the trial has finished.
        IntentForResult trialIntent = shadowOf(cover).getNextStartedActivityForResult();
        Activity trial = Robolectric.buildActivity(Mark_Rob_CoverTrialActivity.class, trialIntent.intent).setup().get();
        View button = trial.findViewById(R.id.button1);
        // A swipe of 30% of the button width leaves the trial open. A swipe of 50% closes it.
        swipe(button, 10, 10 + button.getWidth() * 0.3f);
        assertFalse("too short", trial.isFinishing());
        swipe(button, 10, 10 + button.getWidth() * 0.5f);
        assertTrue(trial.isFinishing());
        // Once the trial's result code reaches the cover screen, "isFakeCover" is set and the tick
        // moves from icon 0 to icon 1.
        shadowOf(cover).receiveResult(trialIntent.intent, shadowOf(trial).getResultCode(), null);
        assertTrue(prefs.getBoolean("isFakeCover", false));
        assertEquals(View.VISIBLE, cover.findViewById(R.id.ivTick1).getVisibility());
        assertEquals(View.GONE, cover.findViewById(R.id.ivTick0).getVisibility());

        Mark_Rob_LockPatternActivity lock = lockScreen();
        View ok = lock.findViewById(R.id.fra);
        // The fake cover view is the grandparent of its "fra" button.
        View coverView = (View) ok.getParent().getParent();
        TextView message = (TextView) coverView.findViewById(R.id.textView1);
        // The cover message is built from the locked package's label.
        assertEquals("Unfortunately, Notes has stopped", message.getText().toString());
        swipe(ok, 10, 10 + ok.getWidth() * 0.3f);
        assertEquals(View.VISIBLE, coverView.getVisibility());
        swipe(ok, 10, 10 + ok.getWidth() * 0.5f);
        // As with the trial, only the longer swipe hides the cover.
        assertEquals(View.GONE, coverView.getVisibility());

        // Choosing icon 0 turns the fake cover off again.
        cover.findViewById(R.id.flIcon0).performClick();
        assertFalse(prefs.getBoolean("isFakeCover", true));
    }
}
