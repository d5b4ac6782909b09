package com.ironsource.mediationsdk;

/**
 * Stand-in for ironSource's banner size, in dp.
 */
public class ISBannerSize {
    public static final ISBannerSize BANNER = new ISBannerSize(320, 50);

    final int mWidth;
    final int mHeight;

    ISBannerSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
