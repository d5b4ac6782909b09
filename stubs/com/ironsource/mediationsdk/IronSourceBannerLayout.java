package com.ironsource.mediationsdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.sdk.BannerListener;

/**
 * Stand-in for ironSource's banner layout: a loaded ad is a plain grey placeholder view of the
 * banner's size.
 */
public class IronSourceBannerLayout extends FrameLayout {
    private final ISBannerSize mSize;
    BannerListener mListener;
    boolean mLoading;
    private View mBannerView;

    IronSourceBannerLayout(Activity activity, ISBannerSize size) {
        super(activity);
        mSize = size;
    }

    public void setBannerListener(BannerListener listener) {
        mListener = listener;
    }

    /** The loaded ad's view; null until an ad has loaded. */
    public View getBannerView() {
        return mBannerView;
    }

    void fill() {
        float density = getResources().getDisplayMetrics().density;
        removeAllViews();
        mBannerView = new View(getContext());
        mBannerView.setBackgroundColor(Color.LTGRAY);
        addView(mBannerView, new LayoutParams(Math.round(mSize.mWidth * density),
                Math.round(mSize.mHeight * density), Gravity.CENTER_HORIZONTAL));
        mListener.onBannerAdLoaded();
    }
}
