package utils;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * Bridges ironSource ads and the Cocos script layer. The static methods use s_instance and banner,
 * which are set only by the constructor. Calling them before an ADUtil exists throws
 * NullPointerException.
 */
public class ADUtil {
    private static final String APP_KEY = "YOUR_IRONSOURCE_APP_KEY";
    private AppActivity mActivity;
    private static ADUtil s_instance;
    private final static String TAG = "ADUtil";

    private static IronSourceBannerLayout banner;

    /**
     * Must run once with the game activity before any static method. It initializes the three ad
     * units, registers the listeners, and starts loading the interstitial and the banner.
     */
    public ADUtil(AppActivity currentActivity){
        mActivity = currentActivity;
        s_instance = this;
        IronSource.init(mActivity, APP_KEY, IronSource.AD_UNIT.REWARDED_VIDEO);
        IronSource.init(mActivity, APP_KEY, IronSource.AD_UNIT.INTERSTITIAL);
        IronSource.init(mActivity, APP_KEY, IronSource.AD_UNIT.BANNER);
        IntegrationHelper.validateIntegration(mActivity);
        IronSource.shouldTrackNetworkState(mActivity, true);
        // Listeners are set here, before the loads below, so load and show events reach them.
        IronSource.setRewardedVideoListener(rvListener);
        IronSource.isRewardedVideoAvailable();
        IronSource.setInterstitialListener(chaYeListener);
        IronSource.loadInterstitial();

        IntegrationHelper.validateIntegration(mActivity);

        // Only banner instance. showBanner, hideBanner and bListener all work on this static
        // layout.
        banner = IronSource.createBanner(mActivity, ISBannerSize.BANNER);
        banner.setBannerListener(bListener);

        // Placement "BannerStage". A failed load retries with the same placement in
        // onBannerAdLoadFailed.
        IronSource.loadBanner(banner,"BannerStage");
    }

    /**
     * With no banner view yet, this asks for a new load. Otherwise it shows the existing view
     * again.
     */
    public static void showBanner(){
        Log.e(TAG, "showBanner");
        if(banner.getBannerView() == null){
            IronSource.loadBanner(banner);
        }
        else{
            banner.getBannerView().setVisibility(View.VISIBLE);
        }
    }

    public static void hideBanner(){
        if(banner.getBannerView() != null){
            banner.getBannerView().setVisibility(View.GONE);
        }
    }

    /**
     * Makes onRewardedVideoAdClosed report at most once per playRewardAd call, and rewarded is
     * set by onRewardedVideoAdRewarded. Both are reset at the start of each call.
     */
    private static boolean callBacked = false;
    private static boolean rewarded = false;

    /**
     * Uses the fixed placement "RewardVedioStage". With no video available, the script gets "1" at
     * once and no ad is shown.
     */
    public static void playRewardAd(String placementName){
        callBacked = false;
        rewarded = false;
        if(IronSource.isRewardedVideoAvailable()){
            IronSource.showRewardedVideo("RewardVedioStage");
        }
        else{
            runNativeCallback("1");
        }
        Log.e(TAG,"playRewardAd");
    }

    /**
     * Shows only when an interstitial is already loaded. Otherwise this call just starts a load,
     * so the ad can appear on a later call.
     */
    public static void playChaYe(String placementName){
        if(IronSource.isInterstitialReady()){
            IronSource.showInterstitial("InterstitalStage");
        }
        else{
            IronSource.loadInterstitial();
        }
    }

    private static RewardedVideoListener rvListener = new RewardedVideoListener() {
        /**
         * Called after a rewarded video has changed its availability.
         *
         * @param available The new rewarded video availability. True if available and false otherwise.
         */
        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {

        }

        /**
         * Called after a rewarded video has been viewed completely and the user is eligible for reward.
         *
         * @param placement The reward information.
         */
        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            rewarded = true;
            Log.e(TAG,"onRewardedVideoAdRewarded");
        }

        /**
         * Called after a rewarded video has attempted to show but failed.
         *
         * @param error The reason for the error
         */
        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError error) {
            // A failed show reports "1" to the script.
            runNativeCallback("1");
        }

        /**
         * Called after a rewarded video has opened.
         */
        @Override
        public void onRewardedVideoAdOpened() {

        }

        /**
         * Called after a rewarded video has closed.
         */
        @Override
        public void onRewardedVideoAdClosed() {
            // The script gets "0" when the video closes after the reward, else "1".
            if(!callBacked){
                callBacked = true;
                runNativeCallback(rewarded ? "0" : "1");
            }
            Log.e(TAG,"onRewardedVideoAdClosed");
        }

        /**
         * Invoked when the video ad starts playing.
         */
        @Override
        public void onRewardedVideoAdStarted() {

        }

        /**
         * Invoked when the video ad finishes playing.
         */
        @Override
        public void onRewardedVideoAdEnded() {
            Log.e(TAG,"onRewardedVideoAdEnded");
        }

        /**
         * Invoked when the video ad is clicked.
         */
        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
        }
    };

    private static InterstitialListener chaYeListener = new InterstitialListener() {
        /**
         * Invoked when Interstitial Ad is ready to be shown after load function was called.
         */
        @Override
        public void onInterstitialAdReady() {

        }

        /**
         * invoked when there is no Interstitial Ad available after calling load function.
         */
        @Override
        public void onInterstitialAdLoadFailed(IronSourceError error) {

        }

        /**
         * Invoked when the Interstitial Ad Unit is about to be opened.
         */
        @Override
        public void onInterstitialAdOpened() {

        }

        /**
         * * Invoked when the ad is closed and the user is about to return to the application.
         */
        @Override
        public void onInterstitialAdClosed() {

        }

        /**
         * Invoked when the ad was opened and shows successfully.
         */
        @Override
        public void onInterstitialAdShowSucceeded() {

        }

        /**
         * Invoked when the ad fails to show.
         *
         * @param error - An object which represents the reason of showInterstitial failure.
         */
        @Override
        public void onInterstitialAdShowFailed(IronSourceError error) {

        }

        /**
         * Invoked when the Interstitial is Clicked.
         */
        @Override
        public void onInterstitialAdClicked() {

        }
    };

    private static BannerListener bListener = new BannerListener() {
        @Override
        public void onBannerAdLoaded() {
            // Callbacks may arrive off the UI thread, but Android views may only be added on it.
            s_instance.mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Full width, content height, anchored to the bottom of the activity content.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.BOTTOM;
                    if(banner.getParent() == null){
                        s_instance.mActivity.addContentView(banner, params);
                    }
                }
            });
        }

        @Override
        public void onBannerAdLoadFailed(IronSourceError error) {
            Log.e(TAG, "onBannerAdLoadFailed");
            // Every failure starts another load at once, with no delay or retry limit.
            IronSource.loadBanner(banner,"BannerStage");
        }

        @Override
        public void onBannerAdClicked() {

        }

        @Override
        public void onBannerAdScreenPresented() {

        }

        @Override
        public void onBannerAdScreenDismissed() {

        }

        @Override
        public void onBannerAdLeftApplication() {

        }
    };

    /**
     * Cocos JavaScript is evaluated on the GL thread, so the call is queued there. The result
     * reaches the script as showRewardOver('0') or showRewardOver('1').
     */
    public static void runNativeCallback(final String params) {
        Log.e(TAG, "runNativeCallback---" + params);
        s_instance.mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (params == "0") {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.find('IOSNode').getComponent('IOSComm').showRewardOver('0')");
                } else {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.find('IOSNode').getComponent('IOSComm').showRewardOver('1')");
                }
            }
        });
    }

    /**
     * Forward from the activity's onResume so ironSource tracks the lifecycle.
     */
    public void onResume(){
        IronSource.onResume(mActivity);
    }

    /**
     * Forward from the activity's onPause.
     */
    public void onPause(){
        IronSource.onPause(mActivity);
    }
}
