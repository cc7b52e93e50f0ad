package mark.rob.calculator.applock;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

/**
 * Hides the app-lock service's notification while that service stays in the foreground: this
 * service goes to the foreground with the same notification id and then leaves it, which removes
 * the notification.
 */
public class Mark_Rob_HelperService extends Service {

    public static void removeNotification(Service service) {
        service.startService(new Intent(service, Mark_Rob_HelperService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this);
        nb.setSmallIcon(R.drawable.ic_transparent);
        nb.setContentTitle(getString(R.string.app_name));
        startForeground(Mark_Rob_MyAppLockService.NOTIFICATION_ID, nb.build());
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }
}
