package mark.rob.photoview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that can be locked so that swipes do not change the page.
 */
public class Mark_Rob_TrickyViewPager extends ViewPager {

    private boolean isLocked;

    public Mark_Rob_TrickyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isLocked) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // ViewPager can throw "pointerIndex out of range" when a pinch on a zoomable page
            // lifts one finger; the event is then left to the page.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !isLocked && super.onTouchEvent(ev);
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }
}
