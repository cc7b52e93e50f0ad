package mark.robertsonvideoapps.calculatorvaultgallerylock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does: the launcher activity that the manifest's MAIN/LAUNCHER names. */
public final class AppStart {

    private AppStart() {
    }

    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The launcher activity, created, started and resumed. */
    public static ActivityController<? extends Activity> launch() {
        Intent intent = launcherIntent();
        try {
            Class<? extends Activity> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A new user: starts the app, sets {@code pass} and a security question and answer ("pet" / "rex") on the
     * first-run screen the calculator opens, and hands its result back. Returns the calculator. The first-run
     * screen's intent stays in Robolectric's list of started activities: the next getNextStartedActivity() returns it.
     */
    public static Mark_Rob_CalculatorActivity firstRun(String pass) {
        Mark_Rob_CalculatorActivity calc = (Mark_Rob_CalculatorActivity) launch().get();
        Intent setup = shadowOf(calc).getNextStartedActivityForResult().intent;
        Mark_Rob_StartSetPasswordActivity start =
                Robolectric.buildActivity(Mark_Rob_StartSetPasswordActivity.class, setup).setup().get();
        ((EditText) start.findViewById(R.id.new_pwd)).setText(pass);
        ((EditText) start.findViewById(R.id.repeat_pwd)).setText(pass);
        start.findViewById(R.id.create_btn).performClick();
        ((EditText) start.findViewById(R.id.et_que)).setText("pet");
        ((EditText) start.findViewById(R.id.et_ans)).setText("rex");
        start.findViewById(R.id.save_btn).performClick();
        shadowOf(calc).receiveResult(setup, shadowOf(start).getResultCode(), shadowOf(start).getResultIntent());
        return calc;
    }

    /** Types {@code pass} on the calculator and starts the vault that it opens. */
    public static Mark_Rob_MainActivity openVault(Activity calc, String pass) {
        int[] digits = {R.id.char0, R.id.char1, R.id.char2, R.id.char3, R.id.char4, R.id.char5, R.id.char6,
                R.id.char7, R.id.char8, R.id.char9};
        for (char c : pass.toCharArray()) {
            calc.findViewById(digits[c - '0']).performClick();
        }
        return Robolectric.buildActivity(Mark_Rob_MainActivity.class, shadowOf(calc).getNextStartedActivity())
                .setup().get();
    }
}
