/*
 * A pull-to-refresh header that shows its still image while the user pulls and swaps it for a
 * progress indicator once refreshing starts. The other state callbacks only write to the log, so
 * the view stays as the most recent of those two calls left it.
 */
package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.bririrex.qinmi.R;

public class AnimLoadingLayout extends LoadingLayout {

    static final int ROTATION_ANIMATION_DURATION = 1200;

    public AnimLoadingLayout(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
        super(context, mode, scrollDirection, attrs);
    }

    @Override
    public void onLoadingDrawableSet(Drawable imageDrawable) {

    }

    @Override
    protected void onPullImpl(float scaleOfLayout) {
        // This runs on every pull step, so the image comes back on the first pull after a refresh.
        mHeaderImage.setVisibility(View.VISIBLE);
        mHeaderProgress.setVisibility(View.GONE);
        Log.d("refresh","on pull");
    }

    @Override
    protected void refreshingImpl() {
        Log.d("refresh","refreshing...");
        mHeaderImage.setVisibility(View.GONE);
        mHeaderProgress.setVisibility(View.VISIBLE);
    }

    @Override
    protected void resetImpl() {
        Log.d("refresh", "reset");
    }

    @Override
    protected void pullToRefreshImpl() {
        Log.d("refresh","pull to refresh...");
    }

    @Override
    protected void releaseToRefreshImpl() {
        Log.d("refresh","release to refresh");
    }

    @Override
    protected int getDefaultDrawableResId() {
        Log.d("refresh","get default");
        // Supplies the still image as the header's default drawable.
        return R.drawable.loading_still;
    }
}
