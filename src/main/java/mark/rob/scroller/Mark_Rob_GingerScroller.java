/*
 * Wraps one android.widget.OverScroller behind the Mark_Rob_ScrollerProxy methods, forwarding
 * every argument unchanged. A caller starts a fling, then each frame calls computeScrollOffset and
 * reads getCurrX and getCurrY until isFinished turns true.
 */
package mark.rob.scroller;

import android.annotation.TargetApi;
import android.content.Context;
import android.widget.OverScroller;

/**
 * Used from API 9 to 13, as chosen by Mark_Rob_ScrollerProxy.getScroller. Every call goes to an
 * OverScroller.
 */
@TargetApi(9)
public class Mark_Rob_GingerScroller extends Mark_Rob_ScrollerProxy {

    /**
     * Protected, so a subclass works on this same scroller instance.
     */
    protected final OverScroller mScroller;

    public Mark_Rob_GingerScroller(Context context) {
        mScroller = new OverScroller(context);
    }

    @Override
    public boolean computeScrollOffset() {
        // Returns true while the fling is still running, and moves getCurrX and getCurrY to the
        // current time.
        return mScroller.computeScrollOffset();
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY,
            int maxY, int overX, int overY) {
        // overX and overY let the fling pass min and max by that many pixels before springing
        // back.
        mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
    }

    @Override
    public void forceFinished(boolean finished) {
        mScroller.forceFinished(finished);
    }

    @Override
    public int getCurrX() {
        return mScroller.getCurrX();
    }

    @Override
    public int getCurrY() {
        return mScroller.getCurrY();
    }

    @Override
    public boolean isFinished() {
        return mScroller.isFinished();
    }
}
