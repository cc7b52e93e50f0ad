package mark.rob.lockpattern.utils;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

public class Mark_Rob_UI {

    /**
     * A window shown as a dialog on a large or x-large screen gets a width of 3/4 of the screen's
     * shorter side instead of the narrow dialog default. Full-screen windows are left as they are.
     */
    public static void adjustDialogSizeForLargeScreens(Window dialogWindow) {
        if (!dialogWindow.isFloating()) {
            return;
        }
        int screenSize = dialogWindow.getContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            DisplayMetrics dm = dialogWindow.getContext().getResources().getDisplayMetrics();
            int width = Math.min(dm.widthPixels, dm.heightPixels) * 3 / 4;
            dialogWindow.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
