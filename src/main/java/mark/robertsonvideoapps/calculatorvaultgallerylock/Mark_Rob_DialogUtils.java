package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;

import mark.rob.calculator.applock.Mark_Rob_ListApplicationActivity;

/**
 * Dialogs and small helpers shared by the calculator, the vault, the settings screens and the
 * app lock.
 */
public class Mark_Rob_DialogUtils {

    private static AlertDialog.Builder builder(Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new AlertDialog.Builder(act, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        return new AlertDialog.Builder(act);
    }

    /**
     * Creates the vault root, getFilesDir()/locker1762, once the first passcode is set.
     */
    public static void createInitialFolders(Activity act) {
        File root = new File(act.getFilesDir(), "locker1762");
        if (!root.exists()) {
            root.mkdirs();
        }
    }

    /**
     * Offers uninstall protection after an import. Each showing counts "addCount" up, and the
     * vault shows it only while that count is below 2.
     */
    public static void showUninstallDialog(final Activity act, SharedPreferences.Editor edit) {
        // Posted with a delay by the caller, so the screen may be gone by now.
        if (act.isFinishing()) {
            return;
        }
        int addCount = PreferenceManager.getDefaultSharedPreferences(act).getInt("addCount", 0);
        edit.putInt("addCount", addCount + 1);
        edit.commit();

        builder(act)
                .setTitle("Uninstall Protection")
                .setMessage("Protect your hidden files: with uninstall protection on, this app cannot be uninstalled until you turn it off again.")
                .setPositiveButton("Turn on", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        act.startActivity(new Intent(act, Mark_Rob_UninstallProtectionActivity.class));
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }

    /**
     * Asks for a rating on the store page, as the settings screen's rate row does. "Never" stores
     * "neverRate", which stops the vault from asking again.
     */
    public static void showRatingDialog(final Activity act, final SharedPreferences prefs) {
        builder(act)
                .setTitle("Rate us")
                .setMessage("If you like this app, please take a moment to rate it.")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + act.getPackageName())));
                    }
                })
                .setNeutralButton("Never", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("neverRate", true);
                        edit.commit();
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }

    /**
     * Hint to set a recovery e-mail. Any answer clears "showHinttNew", so the vault shows the hint
     * once more only at its tenth use; "Set e-mail" and "Never" also set "forgetHintNew", which
     * stops it for good.
     */
    public static void showForgetDialog(final Activity act, final SharedPreferences.Editor edit) {
        // Posted with a delay by the caller, so the screen may be gone by now.
        if (act.isFinishing()) {
            return;
        }
        builder(act)
                .setTitle("Forgot your passcode?")
                .setMessage("Set a recovery e-mail, so your passcode can be sent to you if you forget it. You can also type 11223344 and = in the calculator to reset it with your security answer.")
                .setCancelable(false)
                .setPositiveButton("Set e-mail", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        edit.putBoolean("showHinttNew", false);
                        edit.putBoolean("forgetHintNew", true);
                        edit.commit();
                        act.startActivity(new Intent(act, Mark_Rob_SetEmailActivity.class));
                    }
                })
                .setNeutralButton("Never", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        edit.putBoolean("showHinttNew", false);
                        edit.putBoolean("forgetHintNew", true);
                        edit.commit();
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        edit.putBoolean("showHinttNew", false);
                        edit.commit();
                    }
                })
                .show();
    }

    /**
     * Asks, then hands an e-mail holding the passcode to the device's mail app.
     */
    public static void showSendMailDialog(final Activity act, final String email, final String passcode) {
        builder(act)
                .setTitle("Send passcode")
                .setMessage("Send your passcode to " + email + "?")
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String subject = act.getString(R.string.app_name) + " passcode";
                        String body = "Your passcode is: " + passcode;
                        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email
                                + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)));
                        mail.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                        mail.putExtra(Intent.EXTRA_SUBJECT, subject);
                        mail.putExtra(Intent.EXTRA_TEXT, body);
                        try {
                            act.startActivity(mail);
                        } catch (ActivityNotFoundException e) {
                            Intent send = new Intent(Intent.ACTION_SEND);
                            send.setType("message/rfc822");
                            send.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                            send.putExtra(Intent.EXTRA_SUBJECT, subject);
                            send.putExtra(Intent.EXTRA_TEXT, body);
                            try {
                                act.startActivity(Intent.createChooser(send, "Send mail"));
                            } catch (ActivityNotFoundException e2) {
                                Toast.makeText(act, "No e-mail app found", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * The settings screen's hint.
     */
    public static void showSettingHintDialog(Activity act) {
        builder(act)
                .setTitle("Settings")
                .setMessage("Change your passcode, choose what happens when you lay the phone face down, "
                        + "set the slideshow speed and night mode, and set a recovery e-mail.\n\n"
                        + "Your security question and answer are shown here; you need the answer to reset a "
                        + "forgotten passcode (type 11223344 and = in the calculator).\n\n"
                        + "Turn on uninstall protection so the app cannot be removed without your permission.")
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * True when usage access is granted, which the app lock needs to see the app in front.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasApplockPermission(Context c) {
        AppOpsManager appOps = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), c.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Explains why usage access is needed; OK opens its settings screen through the app list.
     */
    public static void showApplockPermissionDialog(final Mark_Rob_ListApplicationActivity act) {
        builder(act)
                .setTitle("Permission needed")
                .setMessage("To lock apps, allow usage access for " + act.getString(R.string.app_name) + " on the next screen.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        act.startSettingIntent();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
