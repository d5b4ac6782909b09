/*
 * Answers ad requests without any network, through static listeners and ready flags. A show clears
 * its ready flag at once, so a second show before the next load answers fails.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

/**
 * Stand-in for the ironSource mediation SDK: there is no ad network, so it serves plain
 * placeholder ads. Its answers come on the main thread 500 ms later, as a network's would. It logs
 * what it is asked under the tag "IronSource".
 */
public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, BANNER }

    /** Only a test's own call may switch fill off: loads then fail and no video becomes available. */
    public static boolean fill = true;
    private static final Handler sMain = new Handler(Looper.getMainLooper());
    private static RewardedVideoListener sVideo;
    private static InterstitialListener sInterstitial;
    private static boolean sVideoAvailable;
    private static boolean sInterstitialReady;

    static void later(String request, Runnable answer) {
        Log.i("IronSource", request);
        // A fixed 500 ms delay; the real SDK answers whenever its network load ends.
        sMain.postDelayed(answer, 500);
    }

    public static void init(Activity activity, String appKey, AD_UNIT adUnit) {
        Log.i("IronSource", "init " + appKey + " " + adUnit);
        if (adUnit == AD_UNIT.REWARDED_VIDEO) {
            sVideoAvailable = false;
            loadVideo();
        } else if (adUnit == AD_UNIT.INTERSTITIAL) {
            sInterstitialReady = false;
        }
    }

    private static void loadVideo() {
        sMain.postDelayed(() -> {
            if (fill) {
                sVideoAvailable = true;
                sVideo.onRewardedVideoAvailabilityChanged(true);
            }
        }, 500);
    }

    /**
     * Only logs in this stub; the real call makes the SDK track changes in network state.
     */
    public static void shouldTrackNetworkState(Context context, boolean track) {
        Log.i("IronSource", "shouldTrackNetworkState " + track);
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        sVideo = listener;
    }

    public static boolean isRewardedVideoAvailable() {
        return sVideoAvailable;
    }

    public static void showRewardedVideo(String placementName) {
        boolean available = sVideoAvailable;
        sVideoAvailable = false;
        later("showRewardedVideo " + placementName, () -> {
            if (!available) {
                sVideo.onRewardedVideoAdShowFailed(new IronSourceError(509, "No ads to show"));
                return;
            }
            sVideo.onRewardedVideoAdOpened();
            sVideo.onRewardedVideoAdStarted();
            sVideo.onRewardedVideoAdEnded();
            sVideo.onRewardedVideoAdRewarded(new Placement(placementName));
            sVideo.onRewardedVideoAdClosed();
            loadVideo();
        });
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        sInterstitial = listener;
    }

    public static void loadInterstitial() {
        later("loadInterstitial", () -> {
            sInterstitialReady = fill;
            if (fill) {
                sInterstitial.onInterstitialAdReady();
            } else {
                sInterstitial.onInterstitialAdLoadFailed(new IronSourceError(509, "No fill"));
            }
        });
    }

    public static boolean isInterstitialReady() {
        return sInterstitialReady;
    }

    public static void showInterstitial(String placementName) {
        boolean ready = sInterstitialReady;
        sInterstitialReady = false;
        later("showInterstitial " + placementName, () -> {
            if (!ready) {
                sInterstitial.onInterstitialAdShowFailed(new IronSourceError(509, "No ads to show"));
                return;
            }
            sInterstitial.onInterstitialAdOpened();
            sInterstitial.onInterstitialAdShowSucceeded();
            sInterstitial.onInterstitialAdClosed();
        });
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
        loadBanner(banner, null);
    }

    /** A load while one is on its way for the same banner is not started again. */
    public static void loadBanner(IronSourceBannerLayout banner, String placementName) {
        if (banner.mLoading) {
            Log.i("IronSource", "loadBanner " + placementName + ": already loading");
            return;
        }
        banner.mLoading = true;
        later("loadBanner " + placementName, () -> {
            banner.mLoading = false;
            if (fill) {
                banner.fill();
            } else {
                banner.mListener.onBannerAdLoadFailed(new IronSourceError(606, "No fill"));
            }
        });
    }

    /**
     * Only logs in this stub, whereas the real SDK's onResume and onPause pass the activity's
     * lifecycle to the SDK.
     */
    public static void onResume(Activity activity) {
        Log.i("IronSource", "onResume");
    }

    public static void onPause(Activity activity) {
        Log.i("IronSource", "onPause");
    }
}
