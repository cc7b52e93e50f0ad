package mark.rob.deviceadmin;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device-admin receiver for uninstall protection. While it is active the app cannot be
 * uninstalled; Mark_Rob_UninstallProtectionActivity asks for it and removes it again.
 */
public class Mark_Rob_MyAdmin extends DeviceAdminReceiver {
}
