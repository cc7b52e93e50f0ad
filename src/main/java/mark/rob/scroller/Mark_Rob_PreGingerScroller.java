/*
 * Wraps one android.widget.Scroller behind the same Mark_Rob_ScrollerProxy methods, forwarding
 * each call to the scroller made in the constructor. It is used the same way: fling, then poll
 * computeScrollOffset and read getCurrX and getCurrY each frame.
 */
package mark.rob.scroller;

import android.content.Context;
import android.widget.Scroller;

/**
 * Used below API 9, as chosen by Mark_Rob_ScrollerProxy.getScroller. A plain Scroller has no
 * overscroll, so fling drops overX and overY.
 */
public class Mark_Rob_PreGingerScroller extends Mark_Rob_ScrollerProxy {

    private final Scroller mScroller;

    public Mark_Rob_PreGingerScroller(Context context) {
        mScroller = new Scroller(context);
    }

    @Override
    public boolean computeScrollOffset() {
        // Returns false once the fling has ended.
        return mScroller.computeScrollOffset();
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY,
            int maxY, int overX, int overY) {
        // overX and overY are dropped, so the fling stops hard at min and max with no bounce past
        // the edges.
        mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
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
