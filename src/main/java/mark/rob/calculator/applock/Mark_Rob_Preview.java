package mark.rob.calculator.applock;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * Shows the camera preview on a SurfaceView that is already in the layout (the pattern screen's
 * hidden camera view), so that the camera can take a picture. The preview is attached to the
 * surface as soon as both the camera and the surface exist.
 */
public class Mark_Rob_Preview extends ViewGroup implements SurfaceHolder.Callback {

    SurfaceHolder mHolder;
    Camera mCamera;

    @SuppressWarnings("deprecation")
    public Mark_Rob_Preview(Context context, SurfaceView sv) {
        super(context);
        mHolder = sv.getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
        if (mCamera != null && mHolder.getSurface() != null && mHolder.getSurface().isValid()) {
            showPreview();
        }
    }

    private void showPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            // the camera may be gone (released) or busy: no preview then
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            showPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
