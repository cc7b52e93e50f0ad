/*
 * Launches the app through AppStart.launch and checks that the first screen is the calculator with
 * its answer field. It then measures and lays out the window's decor view at exactly 480 by 800
 * and draws it, using native graphics mode, into an ARGB bitmap. The bitmap is written as a PNG to
 * the path in the "launch.png" system property, or to target/launch.png when that property is
 * unset.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: Robolectric, the host, resolves the manifest's MAIN/LAUNCHER activity, starts it
 * as Android does and writes a picture of the screen to target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void startsTheCalculatorAndDrawsItsScreen() throws Exception {
        Activity activity = AppStart.launch().get();
        assertEquals(Mark_Rob_CalculatorActivity.class, activity.getClass());
        assertNotNull(activity.findViewById(R.id.ans_edittext));

        View root = activity.getWindow().getDecorView();
        // The size is forced here because the decor view has not been laid out at a fixed size
        // before it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("launch.png", "target/launch.png"));
        // Creates the parent directory, such as target, so that opening the output stream does not
        // fail.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
