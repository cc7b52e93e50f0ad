/*
 * Robolectric tests that go through the settings reached from the calculator: changing and
 * resetting the passcode, night mode, equals mode, the face-down action, the recovery email, the
 * fingerprint row, uninstall protection, and the prompts that follow imports. Helpers type digits
 * on the calculator, take each started intent off the activity's queue, check where it leads and
 * build that screen. Cold starts then show whether a setting outlived the screens that made it.
 * State carries between steps through the default preferences and the started-activity queue;
 * tests that face the phone down also wait out the vault's leave checks in real time.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import mark.rob.deviceadmin.Mark_Rob_MyAdmin;

/** The settings screen, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Indexed by digit, so DIGITS[7] is the 7 key.
     */
    private static final int[] DIGITS = {R.id.char0, R.id.char1, R.id.char2, R.id.char3, R.id.char4,
            R.id.char5, R.id.char6, R.id.char7, R.id.char8, R.id.char9};
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Types on the calculator, then "=" if asked; returns what it started. */
    private static Intent type(Activity calc, String keys, boolean equal) {
        for (char c : keys.toCharArray()) {
            // c - '0' turns the character into an index, so keys may only hold the digits 0 to 9.
            calc.findViewById(DIGITS[c - '0']).performClick();
        }
        if (equal) {
            calc.findViewById(R.id.equal_btn).performClick();
        }
        // Returns null when nothing was started, which is how the tests show that a code was
        // refused.
        return next(calc);
    }

    private static <T extends Activity> T start(Intent i, Class<T> cls) {
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** AppStart.firstRun, its first-run screen taken off the started list. */
    private static Activity newUser() {
        Activity calc = AppStart.firstRun("1234");
        // Takes the first-run screen's intent off the queue so that the next intent read is the
        // one the test causes.
        next(calc);
        return calc;
    }

    /** Taps an AlertDialog button; the dialog hands the click on through the main looper. */
    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // The button's handler is delivered through the main looper, so the click only takes
        // effect once the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A cold start of the app: the calculator, with the code typed in. */
    private static Intent coldStart(String keys, boolean equal) {
        // A static field keeps its value across activities within a test, so it is reset before
        // every launch.
        mark.rob.calculator.applock.Mark_Rob_Utils.isNightMode = false;
        return type(AppStart.launch().get(), keys, equal);
    }

    /** A new user with passcode 1234 opens the vault and taps its settings button. */
    private static Mark_Rob_SettingActivity openSettings() {
        // Typing the passcode without "=" opens the vault.
        Mark_Rob_MainActivity main = start(type(newUser(), "1234", false), Mark_Rob_MainActivity.class);
        main.findViewById(R.id.rlSetting).performClick();
        return start(next(main), Mark_Rob_SettingActivity.class);
    }

    private static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String label(Activity set) {
        return ((TextView) set.findViewById(R.id.tvFDAction)).getText().toString();
    }

    /** Face-down action row, then the radio choice. */
    private static void chooseAction(Activity set, int which) {
        set.findViewById(R.id.rlFaceDownAction).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog radio = ShadowAlertDialog.getLatestAlertDialog();
        // Radio choices are 0 for home, 1 for another app and 2 for a website, as the face-down
        // tests show.
        radio.getListView().setItemChecked(which, true);
        click(radio, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void changePasscodeRefusesWrongOldCodeAndNewCodeReplacesOld() {
        Mark_Rob_SettingActivity set = openSettings();
        set.findViewById(R.id.rl_changePassword).performClick();
        Mark_Rob_ChangePasscodeActivity ch = start(next(set), Mark_Rob_ChangePasscodeActivity.class);
        set(ch, R.id.old_pwd, "9999");
        set(ch, R.id.new_pwd, "5678");
        set(ch, R.id.repeat_pwd, "5678");
        ch.findViewById(R.id.rlSave).performClick();
        // A wrong old code is refused with a toast, and the screen stays open for another try.
        assertEquals("Please Enter valid old Password.", ShadowToast.getTextOfLatestToast());
        assertFalse(ch.isFinishing());

        set(ch, R.id.old_pwd, "1234");
        ch.findViewById(R.id.rlSave).performClick();
        assertEquals("Password Saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(ch.isFinishing());
        // The old code no longer opens anything, even with "=", while the new one opens the vault
        // on its own.
        assertNull(coldStart("1234", true));
        assertEquals(Mark_Rob_MainActivity.class.getName(), coldStart("5678", false).getComponent().getClassName());
    }

    @Test
    public void nightModeIsOnInTheVaultAfterARestart() {
        Mark_Rob_SettingActivity set = openSettings();
        set.findViewById(R.id.rlNightMode).performClick();
        assertEquals(View.VISIBLE, set.findViewById(R.id.viewNightMode).getVisibility());

        Activity main = start(coldStart("1234", false), Mark_Rob_MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewNightMode).getVisibility());
    }

    @Test
    public void equalModeOpensTheVaultOnlyOnEquals() {
        // Equals mode is turned on; after this the code alone no longer opens the vault.
        openSettings().findViewById(R.id.rlEqual).performClick();

        Activity calc = AppStart.launch().get();
        assertNull(type(calc, "1234", false));
        calc.findViewById(R.id.equal_btn).performClick();
        assertEquals(Mark_Rob_MainActivity.class.getName(), next(calc).getComponent().getClassName());
    }

    /** Settings opened from the open vault, which stops behind it. */
    private static ActivityController<Mark_Rob_SettingActivity> settingsOver(ActivityController<Mark_Rob_MainActivity> main) {
        main.get().findViewById(R.id.rlSetting).performClick();
        Intent i = next(main.get());
        // Pausing and stopping the vault mirrors settings covering it. Stopping is what the
        // javadoc says schedules the leave check.
        main.pause().stop();
        return Robolectric.buildActivity(Mark_Rob_SettingActivity.class, i).setup();
    }

    /** Back from settings: it closes, and the vault comes to the front again. */
    private static void back(ActivityController<Mark_Rob_SettingActivity> set, ActivityController<Mark_Rob_MainActivity> main) {
        set.pause().stop().destroy();
        main.restart().resume();
    }

    /**
     * Each onStop schedules a leave check a second ahead, which finishes the newest vault; it runs
     * here, before another test's vault opens.
     */
    private static void leaveChecksRun() throws InterruptedException {
        // This is real wall-clock time, not looper time. At 1.5 s it has to stay above the
        // one-second delay the javadoc describes.
        Thread.sleep(1500);
    }

    /** An accelerometer that lays the phone face down on each call of the returned action. */
    private Runnable accelerometer() {
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(acc);
        // Readings of (0, 0, -9.5) put gravity along the negative z axis, which is the phone lying
        // face down.
        return () -> shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
                .setValues(new float[]{0f, 0f, -9.5f}).build());
    }

    @Test
    public void faceDownOpensWebsiteOnTheOpenVaultAndBadUrlIsRefused() throws Exception {
        Runnable faceDown = accelerometer();
        ActivityController<Mark_Rob_MainActivity> main =
                Robolectric.buildActivity(Mark_Rob_MainActivity.class, type(newUser(), "1234", false)).setup();
        ActivityController<Mark_Rob_SettingActivity> set = settingsOver(main);
        // Turns face-down on before the website action is chosen.
        set.get().findViewById(R.id.rlFaceDown).performClick();
        chooseAction(set.get(), 2);
        AlertDialog web = ShadowAlertDialog.getLatestAlertDialog();
        // The website dialog's only view is the EditText for the address.
        EditText url = (EditText) shadowOf(web).getView();
        url.setText("not a url");
        web.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("INVALID URL", ShadowToast.getTextOfLatestToast());
        // The invalid address is refused and the dialog stays open.
        assertTrue(web.isShowing());
        url.setText("example.com");
        web.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("http://example.com", prefs.getString("URL_Name", null));
        assertEquals(set.get().getString(R.string.action_website) + "http://example.com", label(set.get()));

        back(set, main);
        faceDown.run();
        Intent view = next(main.get());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com", view.getDataString());
        // One face-down event starts exactly one intent.
        assertNull(next(main.get()));
        leaveChecksRun();
    }

    @Test
    public void theOpenVaultFollowsAChangedActionAndFaceDownOffStopsIt() throws Exception {
        Runnable faceDown = accelerometer();
        Activity calc = newUser();
        // Preset state: face-down on, the website action chosen, and an address stored. This test
        // then switches the action to home.
        prefs.edit().putBoolean("faceDown", true).putInt("selectedPos", 2).putString("URL_Name", "http://example.com").commit();
        ActivityController<Mark_Rob_MainActivity> main =
                Robolectric.buildActivity(Mark_Rob_MainActivity.class, type(calc, "1234", false)).setup();
        ActivityController<Mark_Rob_SettingActivity> set = settingsOver(main);
        chooseAction(set.get(), 0);
        back(set, main);
        faceDown.run();
        // With action 0, the vault starts the home screen.
        assertTrue(next(main.get()).hasCategory(Intent.CATEGORY_HOME));

        main = Robolectric.buildActivity(Mark_Rob_MainActivity.class, coldStart("1234", false)).setup();
        set = settingsOver(main);
        set.get().findViewById(R.id.rlFaceDown).performClick();
        // The tap switches face-down off, because it was on.
        assertFalse(prefs.getBoolean("faceDown", true));
        faceDown.run();
        // Face-down starts nothing, either while settings is in front or after going back to the
        // vault.
        assertNull(next(set.get()));
        back(set, main);
        faceDown.run();
        assertNull(next(main.get()));
        leaveChecksRun();
    }

    @Test
    public void faceDownActionCanOpenAnotherApp() {
        ComponentName other = new ComponentName("com.example.notes", "com.example.notes.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a launcher activity lets the other package appear in the app picker.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, launcher);
        Mark_Rob_SettingActivity set = openSettings();
        chooseAction(set, 1);

        ListView apps = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvApp);
        int pos = 0;
        // Searches the picker's adapter for the registered package, because its position depends
        // on the other apps listed.
        while (!"com.example.notes".equals(((ApplicationInfo) apps.getAdapter().getItem(pos)).packageName)) {
            pos++;
        }
        apps.performItemClick(null, pos, pos);
        assertEquals("com.example.notes", prefs.getString("Package_Name", null));
        // The action label shows the action text followed by the chosen package.
        assertEquals(set.getString(R.string.action_another_app) + "com.example.notes", label(set));
    }

    @Test
    public void recoveryEmailRefusesAnInvalidAddress() {
        Mark_Rob_SettingActivity set = openSettings();
        set.findViewById(R.id.rl_recovery).performClick();
        Intent open = next(set);
        Activity mail = start(open, Mark_Rob_SetEmailActivity.class);
        set(mail, R.id.editText1, "me@example");
        mail.findViewById(R.id.item_done).performClick();
        // "me@example" has no dot after the @, and it is refused while the screen stays open.
        assertEquals("Please enter valid mail address", ShadowToast.getTextOfLatestToast());
        assertFalse(mail.isFinishing());
        set(mail, R.id.editText1, "me@example.com");
        mail.findViewById(R.id.item_done).performClick();
        assertTrue(mail.isFinishing());
        // Hands the email screen's result back to settings, which then shows the saved address.
        shadowOf(set).receiveResult(open, shadowOf(mail).getResultCode(), null);
        assertEquals("me@example.com", ((TextView) set.findViewById(R.id.textView5)).getText().toString());
    }

    @Test
    public void resetBySecurityAnswerSavesTheNewPasscode() {
        // The code 11223344 followed by "=" opens the reset screen.
        Mark_Rob_ResetActivity reset = start(type(newUser(), "11223344", true), Mark_Rob_ResetActivity.class);
        set(reset, R.id.et_ans, "REX");
        reset.findViewById(R.id.save_btn).performClick();
        // The answer "REX" is accepted and reveals the new-passcode fields.
        assertEquals(View.VISIBLE, reset.findViewById(R.id.llNewPwd).getVisibility());
        set(reset, R.id.new_pwd, "5555");
        set(reset, R.id.repeat_pwd, "5555");
        reset.findViewById(R.id.save_btn).performClick();
        // The new passcode is stored under "mpass" and opens the vault on the next cold start.
        assertEquals("5555", prefs.getString("mpass", null));
        assertEquals(Mark_Rob_MainActivity.class.getName(), coldStart("5555", false).getComponent().getClassName());
    }

    @Test
    public void withNoSavedQuestionNoAnswerResetsThePasscode() {
        // This state has a passcode but no security question.
        prefs.edit().putBoolean("isFirstTime", false).putString("mpass", "1234").commit();
        Mark_Rob_ResetActivity reset = start(coldStart("11223344", true), Mark_Rob_ResetActivity.class);
        set(reset, R.id.et_ans, "default");
        reset.findViewById(R.id.save_btn).performClick();
        // With no saved question, the answer "default" is not accepted and the new-passcode fields
        // stay hidden.
        assertEquals(View.GONE, reset.findViewById(R.id.llNewPwd).getVisibility());
    }

    @Test
    public void settingsOpenWithTheFingerprintRowOffOnADeviceWithoutFingerprints() {
        Mark_Rob_MainActivity main = start(type(newUser(), "1234", false), Mark_Rob_MainActivity.class);
        main.findViewById(R.id.rlSetting).performClick();
        ActivityController<Mark_Rob_SettingActivity> set =
                Robolectric.buildActivity(Mark_Rob_SettingActivity.class, next(main));
        ShadowContextImpl base = Shadow.extract(set.get().getBaseContext());
        // The fingerprint service is removed from the activity's base context before setup. That
        // way onCreate already sees a device without it, and the order of these two steps matters.
        base.removeSystemService(Context.FINGERPRINT_SERVICE);
        assertFalse(set.setup().get().findViewById(R.id.finger_btn).isEnabled());
    }

    @Test
    public void threeWrongAnswersMailPasscodeToRecoveryAddress() {
        Activity calc = newUser();
        prefs.edit().putString("regEmail", "me@example.com").commit();
        Mark_Rob_ResetActivity reset = start(type(calc, "11223344", true), Mark_Rob_ResetActivity.class);
        set(reset, R.id.et_ans, "cat");
        // The mail panel stays hidden through the first three wrong answers and appears after the
        // third.
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, reset.findViewById(R.id.llMail).getVisibility());
            reset.findViewById(R.id.save_btn).performClick();
        }
        assertEquals(View.VISIBLE, reset.findViewById(R.id.llMail).getVisibility());
        reset.findViewById(R.id.send_btn).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent mail = next(reset);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:me@example.com"));
        // The mail goes to the recovery address and its text carries the passcode 1234.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("1234"));
    }

    @Test
    public void uninstallProtectionAsksForDeviceAdminAndTurnsItOff() {
        Mark_Rob_SettingActivity set = openSettings();
        set.findViewById(R.id.rl_uninstall_protection).performClick();
        Intent open = next(set);
        Activity up = start(open, Mark_Rob_UninstallProtectionActivity.class);
        up.findViewById(R.id.rlstart).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.uninstall_okk).performClick();
        Intent ask = next(up);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        ComponentName admin = new ComponentName(app, Mark_Rob_MyAdmin.class);
        // Until the admin is active, the start row asks to add this app's device admin component.
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(admin);
        // The same intent restarts the screen, now with the admin active. A tap on the start row
        // then removes the admin.
        up = start(open, Mark_Rob_UninstallProtectionActivity.class);
        up.findViewById(R.id.rlstart).performClick();
        assertFalse(dpm.isAdminActive(admin));
    }

    @Test
    public void uninstallOfferStopsAfterTwoImports() {
        Activity calc = newUser();
        // Turning the hint off keeps the forget-hint dialog out of the shown-dialog count.
        prefs.edit().putBoolean("showHinttNew", false).commit();
        Mark_Rob_MainActivity main = start(type(calc, "1234", false), Mark_Rob_MainActivity.class);
        for (int i = 0; i < 3; i++) {
            // Request code 98794 stands for a finished import. Three are delivered, each followed
            // by 3 s of idling.
            main.onActivityResult(98794, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // Only the first two imports show the offer, and "addCount" stops at 2.
        assertEquals(2, prefs.getInt("addCount", 0));
    }

    @Test
    public void neverRateStopsTheRatingPrompt() {
        Mark_Rob_MainActivity main = start(type(newUser(), "1234", false), Mark_Rob_MainActivity.class);
        // These counts are preset so that the next import result shows the rating dialog.
        prefs.edit().putInt("addCount", 2).putInt("rateCount", 5).commit();
        main.onActivityResult(98794, Activity.RESULT_OK, null);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        click(rate, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(prefs.getBoolean("neverRate", false));
        prefs.edit().putInt("rateCount", 8).commit();
        main.onActivityResult(98794, Activity.RESULT_OK, null);
        // After "never", a later rate count of 8 brings no new dialog: the latest one is still the
        // old prompt.
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void forgetHintLaterShowsAgainOnlyAtTenthUse() {
        Activity main = start(type(newUser(), "1234", false), Mark_Rob_MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        // "Later" turns "showHinttNew" off, and the next cold start shows no hint.
        click(hint, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("showHinttNew", true));

        start(coldStart("1234", false), Mark_Rob_MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertSame(hint, ShadowAlertDialog.getLatestAlertDialog());

        // At the tenth use the hint appears again. Its positive button sets "forgetHintNew" and
        // opens the recovery email screen.
        prefs.edit().putInt("appUse", 10).commit();
        main = start(coldStart("1234", false), Mark_Rob_MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        hint = ShadowAlertDialog.getLatestAlertDialog();
        click(hint, AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("forgetHintNew", false));
        assertEquals(Mark_Rob_SetEmailActivity.class.getName(), next(main).getComponent().getClassName());
    }
}
