/*
 * Shows the image from extra "path" in a CropImageView whose crop box is locked to the screen's
 * width to height ratio. Done saves the crop and finishes with RESULT_OK. Cancel, a missing or
 * undecodable image, or a write error finishes without a result, so the caller sees
 * RESULT_CANCELED.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import mark.rob.calculator.applock.Mark_Rob_Utils;

/**
 * Crops the gallery image at extra "path" to the screen's shape and saves the crop as the lock
 * background, filesDir/lock_bg.jpg, returning RESULT_OK.
 */
public class Mark_Rob_CropBgActivity extends Activity {

    CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView, so the layout is built for the full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mark_rob_crop_bg);

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        cropImageView = (CropImageView) findViewById(R.id.applock_crop_image);
        cropImageView.setFixedAspectRatio(true);
        // The ratio is the screen's own: a 1080x1920 screen gives a 9:16 crop box.
        cropImageView.setAspectRatio(outMetrics.widthPixels, outMetrics.heightPixels);

        Bitmap bitmap = null;
        String path = getIntent().getStringExtra("path");
        if (path != null)
            bitmap = Mark_Rob_Utils.decodeBitmapFromFile(path, outMetrics.widthPixels, outMetrics.heightPixels);
        // A null path and a failed decode both end up here.
        if (bitmap == null) {
            Toast.makeText(this, "Error setting gallry background\n try again", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        cropImageView.setImageBitmap(bitmap);

        findViewById(R.id.applock_crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.applock_crop_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCrop();
            }
        });
    }

    void saveCrop() {
        try {
            FileOutputStream out = new FileOutputStream(new File(getFilesDir() + "/lock_bg.jpg"));
            // The crop is taken when Done is pressed and written as a JPEG at quality 100.
            cropImageView.getCroppedImage().compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            // Reached only after the write and close succeed; on an IOException no result is set,
            // yet finish still runs below.
            setResult(RESULT_OK);
        } catch (IOException e) {
            Toast.makeText(this, "Error setting gallry background\n try again", Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
