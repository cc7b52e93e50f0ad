package mark.rob.lockpattern.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the pattern screen, kept in a preferences file of their own (the app's default
 * preferences already use some of the same words, e.g. "stealthMode", for its own settings).
 */
public class Mark_Rob_AlpSettings {

    private static final String PREFS_NAME = Mark_Rob_AlpSettings.class.getName();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static char[] getChars(Context context, String key) {
        String value = prefs(context).getString(key, null);
        return value == null ? null : value.toCharArray();
    }

    public static class Security {

        private static final String KEY_AUTO_SAVE_PATTERN = "autoSavePattern";
        private static final String KEY_ENCRYPTER_CLASS = "encrypterClass";
        private static final String KEY_PATTERN = "pattern";

        public static boolean isAutoSavePattern(Context context) {
            return prefs(context).getBoolean(KEY_AUTO_SAVE_PATTERN, false);
        }

        public static void setAutoSavePattern(Context context, boolean autoSave) {
            prefs(context).edit().putBoolean(KEY_AUTO_SAVE_PATTERN, autoSave).commit();
        }

        /** Full name of the Mark_Rob_Encrypter class, or null for the SHA-1 of the pattern. */
        public static char[] getEncrypterClass(Context context) {
            return getChars(context, KEY_ENCRYPTER_CLASS);
        }

        /** The stored pattern, or null when none has been saved. */
        public static char[] getPattern(Context context) {
            return getChars(context, KEY_PATTERN);
        }

        public static void setPattern(Context context, char[] pattern) {
            prefs(context).edit().putString(KEY_PATTERN, pattern == null ? null : new String(pattern)).commit();
        }
    }

    public static class Display {

        private static final String KEY_STEALTH_MODE = "stealthMode";
        private static final String KEY_MIN_WIRED_DOTS = "minWiredDots";
        private static final String KEY_MAX_RETRIES = "maxRetries";
        private static final String KEY_CAPTCHA_WIRED_DOTS = "captchaWiredDots";

        private static final int MAX_DOTS = 9;
        private static final int DEFAULT_MIN_WIRED_DOTS = 4;
        /**
         * The intruder selfie is taken on the wrong try numbered "tryCount" (up to 10) and only
         * on tries before the last, so 11 lets the largest try count be reached.
         */
        private static final int DEFAULT_MAX_RETRIES = 11;
        private static final int DEFAULT_CAPTCHA_WIRED_DOTS = 4;

        public static boolean isStealthMode(Context context) {
            return prefs(context).getBoolean(KEY_STEALTH_MODE, false);
        }

        public static void setStealthMode(Context context, boolean stealthMode) {
            prefs(context).edit().putBoolean(KEY_STEALTH_MODE, stealthMode).commit();
        }

        /** The value when it is 1 to 9 dots, otherwise the default. */
        public static int validateMinWiredDots(Context context, int value) {
            return value >= 1 && value <= MAX_DOTS ? value : DEFAULT_MIN_WIRED_DOTS;
        }

        public static int getMinWiredDots(Context context) {
            return validateMinWiredDots(context, prefs(context).getInt(KEY_MIN_WIRED_DOTS, DEFAULT_MIN_WIRED_DOTS));
        }

        /** The value when it is at least 1, otherwise the default. */
        public static int validateMaxRetries(Context context, int value) {
            return value >= 1 ? value : DEFAULT_MAX_RETRIES;
        }

        public static int getMaxRetries(Context context) {
            return validateMaxRetries(context, prefs(context).getInt(KEY_MAX_RETRIES, DEFAULT_MAX_RETRIES));
        }

        /** The value when it is 1 to 9 dots, otherwise the default. */
        public static int validateCaptchaWiredDots(Context context, int value) {
            return value >= 1 && value <= MAX_DOTS ? value : DEFAULT_CAPTCHA_WIRED_DOTS;
        }

        public static int getCaptchaWiredDots(Context context) {
            return validateCaptchaWiredDots(context,
                    prefs(context).getInt(KEY_CAPTCHA_WIRED_DOTS, DEFAULT_CAPTCHA_WIRED_DOTS));
        }
    }
}
