package mark.rob.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Turns the loaded bitmap by a fixed angle in degrees (positive is clockwise). The file itself is
 * not changed.
 */
public class Mark_Rob_RotateTransformation extends BitmapTransformation {

    private final float degrees;

    public Mark_Rob_RotateTransformation(Context context, float degrees) {
        super(context);
        this.degrees = degrees;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(),
                matrix, true);
    }

    /**
     * Glide keys its cache on this id, so it carries the angle: otherwise a rotated load would be
     * served the bitmap cached for the old angle.
     */
    @Override
    public String getId() {
        return "mark.rob.photoview.RotateTransformation." + degrees;
    }
}
