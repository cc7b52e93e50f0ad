/*
 * Stand-in for the AdMob banner view (Google Mobile Ads), which is not built here: an empty view that shows no ad.
 * Only the members the app calls. See README, "Stand-ins".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No banner: the view takes the width it is given and no height. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
    }

    /** Serves no ad: the view stays empty. */
    public void loadAd(AdRequest request) {
    }
}
