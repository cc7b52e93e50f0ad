/*
 * Abstract scroller with fling, position and finish-state operations, plus a static factory that
 * picks a concrete subclass by the running Android API level. Callers get an instance from
 * getScroller and use only the abstract methods, so the version checks stay in one place.
 */
package mark.rob.scroller;

import android.content.Context;
import android.os.Build;

public abstract class Mark_Rob_ScrollerProxy {

    /**
     * Below Gingerbread it returns the pre-Gingerbread scroller, below Ice Cream Sandwich the
     * Gingerbread one, and otherwise the ICS one; each call builds a new instance.
     */
    public static Mark_Rob_ScrollerProxy getScroller(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return new Mark_Rob_PreGingerScroller(context);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new Mark_Rob_GingerScroller(context);
        } else {
            return new Mark_Rob_IcsScroller(context);
        }
    }

    public abstract boolean computeScrollOffset();

    public abstract void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY,
            int maxY, int overX, int overY);

    public abstract void forceFinished(boolean finished);

    public abstract int getCurrX();

    public abstract int getCurrY();

    public abstract boolean isFinished();
}
