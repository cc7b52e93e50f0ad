package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Started by an alarm a few minutes after a share. It deletes the copies that sharing left in
 * <external storage>/Android/data/<package>/.noMedia; the IntentService then stops itself.
 */
public class Mark_Rob_ClearCacheService extends IntentService {

    public Mark_Rob_ClearCacheService() {
        super("Mark_Rob_ClearCacheService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/"
                + getPackageName() + "/.noMedia");
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                FileUtils.deleteQuietly(f);
            }
        }
    }
}
