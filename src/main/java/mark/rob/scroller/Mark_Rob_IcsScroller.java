/*
 * Scroller used on API 14 and later; it reports scroll progress by delegating straight to the
 * inherited mScroller.
 */
package mark.rob.scroller;

import android.annotation.TargetApi;
import android.content.Context;

@TargetApi(14)
public class Mark_Rob_IcsScroller extends Mark_Rob_GingerScroller {
    public Mark_Rob_IcsScroller(Context context) {
        super(context);
    }

    @Override
    public boolean computeScrollOffset() {
        return mScroller.computeScrollOffset();
    }
}
