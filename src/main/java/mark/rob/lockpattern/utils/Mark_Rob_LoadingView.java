package mark.rob.lockpattern.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

/**
 * A background task that shows the given progress view while it runs. The view appears only
 * when the work takes longer than a short delay, so quick work does not flash it.
 */
public abstract class Mark_Rob_LoadingView<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private static final long DELAY_TIME_TO_SHOW_PROGRESS = 500;

    private final View mViewProgress;

    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            mViewProgress.setVisibility(View.VISIBLE);
        }
    };

    public Mark_Rob_LoadingView(Context context, View viewProgress) {
        mViewProgress = viewProgress;
    }

    @Override
    protected void onPreExecute() {
        if (mViewProgress != null) {
            mViewProgress.postDelayed(mShowProgress, DELAY_TIME_TO_SHOW_PROGRESS);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        hideProgress();
    }

    @Override
    protected void onCancelled() {
        hideProgress();
    }

    private void hideProgress() {
        if (mViewProgress != null) {
            mViewProgress.removeCallbacks(mShowProgress);
            mViewProgress.setVisibility(View.GONE);
        }
    }
}
