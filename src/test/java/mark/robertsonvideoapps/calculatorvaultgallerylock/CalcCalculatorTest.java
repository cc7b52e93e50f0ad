/*
 * Drives the calculator screen under Robolectric from a real launch. Each test starts the app
 * through AppStart, registers passcode 1590 on first run, then presses keys by view id. It checks
 * which screen the calculator starts, what the display shows and what lands in the default shared
 * preferences. The helpers share one convention: started intents are taken from the calculator's
 * shadow queue one by one. So newUser must drop the setup intent before assertOpens can check that
 * exactly one screen opened. The fingerprint test installs an in-memory provider under the name
 * "AndroidKeyStore" so that key creation can run on the host JVM.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import mark.rob.calculator.applock.Mark_Rob_ListApplicationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/** The calculator, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CalcCalculatorTest {

    /**
     * Indexed by digit value, so DIGITS[c - '0'] is the key for character c; for example '7' gives
     * R.id.char7.
     */
    private static final int[] DIGITS = {R.id.char0, R.id.char1, R.id.char2, R.id.char3, R.id.char4,
            R.id.char5, R.id.char6, R.id.char7, R.id.char8, R.id.char9};

    /** Presses the keys: digits, + - * / = . C and < (delete). */
    private static String type(Activity calc, String keys) {
        // Keys are pressed in order, and each press is a real click, so the calculator sees the
        // same sequence a user would.
        for (char c : keys.toCharArray()) {
            int id = "+-*/=.C<".indexOf(c) < 0 ? DIGITS[c - '0'] : new int[] {R.id.plus_btn, R.id.minus_btn,
                    R.id.multiply_btn, R.id.divide_btn, R.id.equal_btn, R.id.point_btn, R.id.reset_btn,
                    R.id.del_btn}["+-*/=.C<".indexOf(c)];
            calc.findViewById(id).performClick();
        }
        // Returns what the display shows after the last key, so tests compare against the
        // calculator's own text.
        return ((EditText) calc.findViewById(R.id.ans_edittext)).getText().toString();
    }

    /**
     * These are the Robolectric application's default preferences, where the tests read "mpass",
     * "seq_question" and "CalcColor" and seed "needEqual" and "isFinger".
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** AppStart.firstRun, then drops the setup screen's intent, which stays in the started-activity queue. */
    private static Activity newUser(String pass) {
        // firstRun leaves the setup screen's intent in the started-activity queue. If it stayed
        // there, the first getNextStartedActivity in a test would return it instead of a screen
        // opened by keys.
        Activity calc = AppStart.firstRun(pass);
        assertEquals(Mark_Rob_StartSetPasswordActivity.class.getName(),
                shadowOf(calc).getNextStartedActivity().getComponent().getClassName());
        return calc;
    }

    private static void assertOpens(Class<?> screen, Activity calc) {
        // Takes exactly one started intent, and a missing one compares as null, so the failure
        // message shows that nothing opened.
        Intent next = shadowOf(calc).getNextStartedActivity();
        assertEquals(screen.getName(), next == null ? null : next.getComponent().getClassName());
        // The queue must then be empty, so a screen started twice fails the check.
        assertNull("opened once", shadowOf(calc).getNextStartedActivity());
        assertTrue(calc.isFinishing());
    }

    @Test
    public void firstRunSetsPasscodeAndQuestionThenReturnsToTheCalculator() {
        Activity calc = newUser("1590");
        assertEquals("1590", prefs().getString("mpass", null));
        assertEquals("pet", prefs().getString("seq_question", null));
        assertEquals("rex", prefs().getString("seq_answer", null));
        // First run also creates a "locker1762" directory in the app's files dir.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "locker1762").isDirectory());
        assertFalse(calc.isFinishing());
        // the next start goes straight to the calculator
        assertNull(shadowOf(AppStart.launch().get()).getNextStartedActivity());
    }

    @Test
    public void leavingFirstRunSetupClosesTheApp() {
        Activity calc = AppStart.launch().get();
        // The setup screen is refused by handing RESULT_CANCELED back to the calculator without
        // running it.
        Intent setup = shadowOf(calc).getNextStartedActivityForResult().intent;
        shadowOf(calc).receiveResult(setup, Activity.RESULT_CANCELED, null);
        assertTrue(calc.isFinishing());
        // The flag reads true whether it was left absent or stored as true, since true is also the
        // default passed here.
        assertTrue(prefs().getBoolean("isFirstTime", true));
    }

    @Test
    public void typingThePasscodeOpensTheVault() {
        Activity calc = newUser("1590");
        // A prefix of the code starts nothing yet.
        type(calc, "159");
        assertNull(shadowOf(calc).getNextStartedActivity());
        // The fourth digit completes "1590" and opens the vault at once, with no "=" needed.
        type(calc, "0");
        assertOpens(Mark_Rob_MainActivity.class, calc);
    }

    @Test
    public void aSumThatGivesThePasscodeOpensTheVault() {
        newUser("1590");
        // The sum runs on a fresh launch, because the calculator from first run is not used here.
        Activity calc = AppStart.launch().get();
        // 1000 + 590 = 1590 equals the passcode, so a computed result opens the vault as well as
        // typed digits.
        type(calc, "1000+590=");
        assertOpens(Mark_Rob_MainActivity.class, calc);
    }

    @Test
    public void thePasscodeReversedOpensTheAppLockList() {
        Activity calc = newUser("1590");
        // "0951" is "1590" read backwards and opens the app-lock list instead of the vault.
        type(calc, "0951");
        assertOpens(Mark_Rob_ListApplicationActivity.class, calc);
    }

    @Test
    public void resetCodeThenEqualOpensTheResetScreen() {
        Activity calc = newUser("1590");
        // The reset code alone starts nothing; the following "=" opens the reset screen.
        type(calc, "11223344");
        assertNull(shadowOf(calc).getNextStartedActivity());
        type(calc, "=");
        assertOpens(Mark_Rob_ResetActivity.class, calc);
    }

    @Test
    public void keysCalculate() {
        Activity calc = newUser("1590");
        // Traces: "12<6+2=" goes 12, delete gives 1, then 16, and 16 + 2 shows 18. "8*.5=" reads
        // .5 as 0.5, so 8 * 0.5 shows 4 with no decimals. "99C" clears the display to "0".
        assertEquals("42", type(calc, "12+30="));
        assertEquals("3.5", type(calc, "7/2="));
        assertEquals("5", type(calc, "2*3-1="));
        assertEquals("18", type(calc, "12<6+2="));
        assertEquals("4", type(calc, "8*.5="));
        assertEquals("0", type(calc, "99C"));
    }

    @Test
    public void aWrongCodeOnlyCalculates() {
        // "0000" is the code before first run and its own reverse
        Activity calc = newUser("1590");
        // Display and vault checks come first: "0000=" leaves "0000" shown and "1591", one off the
        // code, stays as typed. Neither one starts a screen.
        assertEquals("0000", type(calc, "0000="));
        assertEquals("1591", type(calc, "1591="));
        assertNull(shadowOf(calc).getNextStartedActivity());
        assertFalse(calc.isFinishing());
    }

    @Test
    public void inEqualModeTheCodesOpenOnlyOnEqual() {
        // "needEqual" is written before first run and is still in force afterwards, so both codes
        // wait for "=".
        prefs().edit().putBoolean("needEqual", true).commit();
        Activity calc = newUser("1590");
        type(calc, "1590");
        assertNull(shadowOf(calc).getNextStartedActivity());
        type(calc, "=");
        assertOpens(Mark_Rob_MainActivity.class, calc);

        // A fresh launch is needed, because assertOpens has just required the previous calculator
        // to be finishing.
        calc = AppStart.launch().get();
        type(calc, "0951");
        assertNull(shadowOf(calc).getNextStartedActivity());
        type(calc, "=");
        assertOpens(Mark_Rob_ListApplicationActivity.class, calc);
    }

    @Test
    public void aPickedThemeColourIsSavedAndColoursTheKeys() {
        Activity calc = newUser("1590");
        // The colour button opens a dialog whose grid holds 15 swatches; the swatch at position 2
        // is teal.
        calc.findViewById(R.id.btnColor).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = (GridView) dialog.findViewById(R.id.gvColorList);
        ListAdapter swatches = grid.getAdapter();
        assertEquals(15, swatches.getCount());
        int teal = Color.parseColor("#009688");
        assertEquals(teal, ((ColorDrawable) swatches.getView(2, null, grid).getBackground()).getColor());

        // Clicking position 2 (with id 2) closes the dialog, stores the colour under "CalcColor"
        // and recolours the keys at once.
        grid.performItemClick(null, 2, 2);
        assertFalse(dialog.isShowing());
        assertEquals(teal, prefs().getInt("CalcColor", 0));
        assertEquals(teal, ((ColorDrawable) calc.findViewById(R.id.char5).getBackground()).getColor());
        // and the next start keeps it
        Activity again = AppStart.launch().get();
        // A new launch reads the stored colour back and paints the operator keys as well.
        assertEquals(teal, ((ColorDrawable) again.findViewById(R.id.plus_btn).getBackground()).getColor());
    }

    @Test
    public void aFingerprintOpensTheVaultAndAFailedOneVibrates() {
        // The security provider list is JVM-wide, so the in-memory store is added only when no
        // "AndroidKeyStore" provider is present yet.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new FakeKeyStore());
        }
        // The calculator's fingerprint path needs the permission, detected hardware and a secure
        // keyguard, so all three are set first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprints = Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(Context.FINGERPRINT_SERVICE)); // its state is shared by all instances
        fingerprints.setIsHardwareDetected(true);
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE))
                .setIsKeyguardSecure(true);
        newUser("1590");
        // The fingerprint option is switched on after first run and takes effect on the next
        // launch.
        prefs().edit().putBoolean("isFinger", true).commit();
        // a secure lock screen without an enrolled fingerprint: asked for one, no key made
        AppStart.launch();
        assertEquals("Register at least one fingerprint in Settings", ShadowToast.getTextOfLatestToast());
        // One enrolled fingerprint lets the next launch listen for authentication.
        fingerprints.setDefaultFingerprints(1);
        Activity calc = AppStart.launch().get();
        // A failed scan vibrates for 100 ms and opens nothing.
        fingerprints.authenticationFails();
        assertEquals(100, shadowOf((Vibrator) calc.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertNull(shadowOf(calc).getNextStartedActivity());
        // A successful scan opens the vault, and the calculator finishes.
        fingerprints.authenticationSucceeds();
        assertOpens(Mark_Rob_MainActivity.class, calc);
    }

    /** Stands in for the device's "AndroidKeyStore" (absent on the host): AES keys kept in memory. */
    public static final class FakeKeyStore extends Provider {
        /**
         * The JCA builds Generator and Store instances itself from the class names registered
         * below. The map is static so that a key generated by one instance is visible to the
         * other.
         */
        static final Map<String, Key> KEYS = new HashMap<>();

        public FakeKeyStore() {
            // Registers a KeyStore of type "AndroidKeyStore" and an AES KeyGenerator under this
            // provider's name, both resolved to the nested classes.
            super("AndroidKeyStore", 1.0, "test key store");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static final class Generator extends KeyGeneratorSpi {
            private String alias;

            /**
             * Init without a spec leaves alias null, so the next key is stored under a null map
             * key.
             */
            @Override protected void engineInit(SecureRandom random) { }
            @Override protected void engineInit(int keySize, SecureRandom random) { }
            @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                // Only a KeyGenParameterSpec is accepted; any other spec type throws
                // ClassCastException.
                alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            }
            @Override protected SecretKey engineGenerateKey() {
                // A fresh 16-byte AES key is kept under the alias, so engineGetKey returns this
                // same object later.
                SecretKey key = new SecretKeySpec(new byte[16], "AES");
                KEYS.put(alias, key);
                return key;
            }
        }

        public static final class Store extends KeyStoreSpi {
            /**
             * Holds key entries only: certificate lookups return null or false. Load and store do
             * nothing, so the entries live only in KEYS for the JVM's lifetime.
             */
            @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            @Override public Date engineGetCreationDate(String alias) { return null; }
            @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { KEYS.put(a, k); }
            @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { }
            @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
            @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
            @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            @Override public int engineSize() { return KEYS.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
            @Override public void engineStore(OutputStream stream, char[] password) { }
            @Override public void engineLoad(InputStream stream, char[] password) { }
        }
    }
}
