package mark.rob.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.bumptech.glide.request.Request;

import mark.rob.scroller.Mark_Rob_ScrollerProxy;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_ViewImageActivity;

/**
 * An ImageView that fits its picture in the middle and lets the user zoom it with two fingers or a
 * double tap, then pan and fling it. Every new picture starts unzoomed. A single tap in the image
 * viewer shows or hides its bars.
 */
public class Mark_Rob_PhotoView extends ImageView {

    private static final float MIN_SCALE = 1.0f;
    private static final float DOUBLE_TAP_SCALE = 2.0f;
    private static final float MAX_SCALE = 3.0f;

    // mBaseMatrix fits the picture in the view; mSuppMatrix holds the user's zoom and pan on top.
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mDisplayRect = new RectF();
    private final float[] mValues = new float[9];

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private FlingRunnable mFling;
    private Object mGlideRequest;

    public Mark_Rob_PhotoView(Context context) {
        this(context, null);
    }

    public Mark_Rob_PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mFling = new FlingRunnable(context);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's own constructor may set the picture before the matrices exist.
        if (mBaseMatrix != null) {
            updateBaseMatrix();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    /**
     * Glide keeps its request in the view tag, while the image viewer tags its pages "iv" + position
     * to find them again. Glide's request is kept apart, so both work.
     */
    @Override
    public void setTag(Object tag) {
        if (tag == null || tag instanceof Request) {
            mGlideRequest = tag;
        } else {
            super.setTag(tag);
        }
    }

    @Override
    public Object getTag() {
        return mGlideRequest;
    }

    private void updateBaseMatrix() {
        mBaseMatrix.reset();
        mSuppMatrix.reset();
        Drawable d = getDrawable();
        if (d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0
                && d.getIntrinsicHeight() > 0) {
            mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private void applyMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDrawMatrix);
    }

    private float getScale() {
        mSuppMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    /** The picture's bounds on screen, or null without a picture. */
    private RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mDrawMatrix.mapRect(mDisplayRect);
        return mDisplayRect;
    }

    /**
     * Keeps the picture on screen: centred along a side where it is smaller than the view, and with
     * no gap at the edges along a side where it is larger.
     */
    private void checkBounds() {
        RectF r = getDisplayRect();
        if (r == null) {
            return;
        }
        mSuppMatrix.postTranslate(delta(r.left, r.right, getWidth()), delta(r.top, r.bottom, getHeight()));
        applyMatrix();
    }

    private static float delta(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        float factor = scale / getScale();
        mSuppMatrix.postScale(factor, factor, focusX, focusY);
        checkBounds();
    }

    /**
     * A zoomed picture scrolls itself while it has more to show in that direction, so a ViewPager
     * parent only turns the page once the edge is reached.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF r = getDisplayRect();
        if (r == null) {
            return false;
        }
        return direction < 0 ? r.left < -0.5f : r.right > getWidth() + 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mFling.cancel();
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // A pinch belongs to the picture, not to a swiping parent.
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = getScale() * detector.getScaleFactor();
            zoomTo(Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale)), detector.getFocusX(),
                    detector.getFocusY());
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mScaleDetector.isInProgress()) {
                return false;
            }
            mSuppMatrix.postTranslate(-distanceX, -distanceY);
            checkBounds();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (getScale() > MIN_SCALE) {
                mFling.fling(Math.round(-velocityX), Math.round(-velocityY));
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Zooms in on the tapped point, or back out when already zoomed.
            zoomTo(getScale() > MIN_SCALE ? MIN_SCALE : DOUBLE_TAP_SCALE, e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The viewer's slideshow hides its bars, and btn_pause sits in them.
            if (getContext() instanceof Mark_Rob_ViewImageActivity) {
                ((Mark_Rob_ViewImageActivity) getContext()).toggleFullView();
            }
            return true;
        }
    }

    /**
     * Moves the picture after a fling. The scroller runs over the offset of the view inside the
     * zoomed picture, from 0 to the hidden part.
     */
    private class FlingRunnable implements Runnable {
        private final Mark_Rob_ScrollerProxy mScroller;
        private int mCurrentX;
        private int mCurrentY;

        FlingRunnable(Context context) {
            mScroller = Mark_Rob_ScrollerProxy.getScroller(context);
        }

        void fling(int velocityX, int velocityY) {
            RectF r = getDisplayRect();
            if (r == null) {
                return;
            }
            mCurrentX = Math.round(-r.left);
            mCurrentY = Math.round(-r.top);
            // Along a side that fits in the view the picture stays where it is.
            int minX = r.width() > getWidth() ? 0 : mCurrentX;
            int maxX = r.width() > getWidth() ? Math.round(r.width() - getWidth()) : mCurrentX;
            int minY = r.height() > getHeight() ? 0 : mCurrentY;
            int maxY = r.height() > getHeight() ? Math.round(r.height() - getHeight()) : mCurrentY;
            mScroller.fling(mCurrentX, mCurrentY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
            post(this);
        }

        void cancel() {
            mScroller.forceFinished(true);
            removeCallbacks(this);
        }

        @Override
        public void run() {
            if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
                int newX = mScroller.getCurrX();
                int newY = mScroller.getCurrY();
                mSuppMatrix.postTranslate(mCurrentX - newX, mCurrentY - newY);
                checkBounds();
                mCurrentX = newX;
                mCurrentY = newY;
                postOnAnimation(this);
            }
        }
    }
}
