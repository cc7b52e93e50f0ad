/*
 * Plays the scale_btn animation on a view each time it gets a touch event, including down, move
 * and up. Returning false leaves the event unconsumed, so the view's own touch and click handling
 * still runs.
 */
package mark.rob.calculator.applock;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

public class Mark_Rob_BtnTouchListener implements View.OnTouchListener {
    Context context = null;

    public Mark_Rob_BtnTouchListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Animation anim = AnimationUtils.loadAnimation(context,
                R.anim.scale_btn);
        v.startAnimation(anim);
        return false;
    }

}
