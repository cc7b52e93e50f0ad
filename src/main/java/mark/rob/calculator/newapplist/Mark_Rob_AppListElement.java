package mark.rob.calculator.newapplist;

import android.graphics.drawable.Drawable;

/**
 * One row of the app-lock list: a lockable entry (an app, or the Wi-Fi / Bluetooth row) with its
 * package name, or a section title, which has no package name.
 */
public class Mark_Rob_AppListElement {
    public String title;
    public String packageName;
    public Drawable icon;
    public boolean locked;

    /** A section title row. */
    public Mark_Rob_AppListElement(String title) {
        this.title = title;
    }

    public Mark_Rob_AppListElement(String title, String packageName, Drawable icon, boolean locked) {
        this.title = title;
        this.packageName = packageName;
        this.icon = icon;
        this.locked = locked;
    }

    /** True for rows that can be locked; false for section titles. */
    public boolean isApp() {
        return packageName != null;
    }
}
