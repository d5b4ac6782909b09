/*
 * Runs the app under Robolectric as the manifest declares it and checks each job by what reaches
 * the outside. That means log lines of the ironSource and TalkingData classes, dialogs and toasts,
 * and the scripts sent to Cocos through the JavaScript bridge. Helpers start the launcher
 * activity, register the in-process store, drive the main looper's clock and wait out the billing
 * worker. Billing tests that need a signed purchase call GooglePayUtil's listeners directly,
 * because the store's purchases never pass IabHelper's signature check.
 */
package utils;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.*;
import android.widget.FrameLayout;

import com.android.vending.billing.PlayStoreBillingService;
import com.ironsource.mediationsdk.*;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.ixvitix.circlehitter.MyApplication;
import com.tendcloud.tenddata.TalkingDataGA;

import org.cocos2dx.javascript.AppActivity;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

/** The jobs of ../shared/JOBS.md, started as the app starts: the manifest's application, then its launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    static final String SKU = "com.ixvitix.circlehitter.ad";
    /**
     * Prefix of each script the game sends to Cocos through the bridge; answers() keeps only
     * scripts that start with it followed by the callback name.
     */
    static final String IOS = "cc.find('IOSNode').getComponent('IOSComm').";
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void fill() {
        // Each test starts with ad fill on; job3 switches it off itself.
        IronSource.fill = true;
    }

    /** Starts the manifest's launcher activity through its MAIN/LAUNCHER intent. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> start(Application app) throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Loads the activity class named by the manifest's launcher intent, so the test follows
        // the manifest; setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
    }

    /** Registers the Play Store billing stand-in as this device's billing service. */
    static PlayStoreBillingService registerStore(Application app) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        PlayStoreBillingService store = new PlayStoreBillingService(app);
        // Both registrations are needed. This one answers bindService with the store, and the
        // resolve info below makes the queryIntentServices check in IabHelper.startSetup
        // non-empty; without it, setup reports billing unavailable and never binds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, new ResolveInfo());
        return store;
    }

    static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        ShadowLog.getLogsForTag(tag).forEach(item -> out.add(item.msg));
        return out;
    }

    static String last(String tag) {
        List<String> logs = logs(tag);
        // Throws when the tag has no log yet.
        return logs.get(logs.size() - 1);
    }

    static void run(long millis) {
        // Advances the main looper's clock and runs whatever falls due. ironSource answers come
        // 500 ms after a request, so run(500) delivers them, while run(0) runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets billing's worker and the main looper finish what they were given. */
    static void settle() throws Exception {
        // Polls for about 5 s at most (500 rounds of 10 ms) and stops once IabHelper counts no
        // running operation. The sleep gives the real worker thread time, and run(0) delivers the
        // report it posts to the main looper, which lowers the count.
        for (int i = 0; i < 500 && pay().mHelper.mAsyncInProgress; i++) {
            Thread.sleep(10);
            run(0);
        }
    }

    /** What the script got through the callback, e.g. [1, 0] for showRewardOver('1') then ('0'). */
    static List<String> answers(String callback) {
        List<String> out = new ArrayList<>();
        for (String script : logs("Cocos2dxJavascriptJavaBridge")) {
            // For cc.find('IOSNode').getComponent('IOSComm').showRewardOver('1'), the substring
            // skips the prefix, the callback name and the opening (', then drops the closing '),
            // leaving 1.
            if (script.startsWith(IOS + callback)) out.add(script.substring(IOS.length() + callback.length() + 2, script.length() - 2));
        }
        return out;
    }

    static Object field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        // Reads with a null receiver, so only static fields work.
        return f.get(null);
    }

    static GooglePayUtil pay() throws Exception {
        return (GooglePayUtil) field(GooglePayUtil.class, "sInstance");
    }

    static Purchase purchase(String sku, String token) throws Exception {
        // Built directly with an empty signature, which IabHelper's own check would refuse; the
        // tests hand such purchases straight to the listeners.
        return new Purchase("inapp", "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}", "");
    }

    static String alert() {
        // Fails unless the latest dialog is an AlertDialog.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void job1_appStart() {
        assertTrue(app instanceof MyApplication);
        // The application class and its TalkingData start come from the manifest alone, with no
        // activity started.
        assertTrue(logs("TalkingDataGA").contains("init YOUR_TALKINGDATA_APP_ID play.google.com"));
    }

    @Test
    public void job2_7_8_11_gameStart() throws Exception {
        registerStore(app);
        ActivityController<? extends Activity> game = start(app);
        // Delivers the service connection posted by bindService, so setup has finished before
        // mSetupDone is read.
        run(0);
        assertTrue(game.get() instanceof AppActivity);
        assertTrue(logs("IronSource").containsAll(asList("init YOUR_IRONSOURCE_APP_KEY REWARDED_VIDEO",
                "init YOUR_IRONSOURCE_APP_KEY INTERSTITIAL", "init YOUR_IRONSOURCE_APP_KEY BANNER", "onResume")));
        assertTrue(pay().mHelper.mSetupDone);
        assertTrue(logs("TalkingDataGA").contains("account " + TalkingDataGA.getDeviceId(app)));
        // Pausing must reach ironSource as its last logged call.
        game.pause();
        assertEquals("onPause", last("IronSource"));
        GooglePayUtil.buyProduct(SKU);
        // A cancelled purchase with no data becomes USER_CANCELLED in IabHelper, which the script
        // sees as answer 1.
        shadowOf(game.get()).callOnActivityResult(GooglePayUtil.RC_REQUEST, RESULT_CANCELED, null);
        run(0);
        assertEquals(singletonList("1"), answers("buyProductOver"));
    }

    @Test
    public void job3_adsSetUpAndBannerAtTheBottom() throws Exception {
        // With fill off every load fails; the test expects three banner load requests within the
        // first second of clock.
        IronSource.fill = false;
        Activity activity = start(app).get();
        assertTrue(logs("IronSource").contains("loadInterstitial"));
        run(1000);
        assertEquals(3, Collections.frequency(logs("IronSource"), "loadBanner BannerStage"));
        IronSource.fill = true;
        // Once fill is back, the next load fills the banner within 500 ms. The banner must then
        // sit as the content's second child, at the bottom and full width.
        run(500);
        View banner = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Gravity.BOTTOM, params.gravity);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertNotNull(((IronSourceBannerLayout) banner).getBannerView());
    }

    @Test
    public void job4_showAndHideBanner() throws Exception {
        start(app);
        ADUtil.showBanner();
        // showBanner starts a load logged with a null placement.
        assertTrue(last("IronSource").startsWith("loadBanner null"));
        run(500);
        IronSourceBannerLayout banner = (IronSourceBannerLayout) field(ADUtil.class, "banner");
        ADUtil.hideBanner();
        assertFalse(banner.getBannerView().isShown());
        ADUtil.showBanner();
        assertTrue(banner.getBannerView().isShown());
        IronSource.loadBanner(banner); // a refresh
        // Lets the refresh's load answer and fill the banner again.
        run(500);
    }

    @Test
    public void job5_rewardedVideo() throws Exception {
        start(app);
        ADUtil.playRewardAd("any");
        run(500);
        ADUtil.playRewardAd("any");
        // Across both calls, only one show reaches ironSource.
        assertEquals(1, Collections.frequency(logs("IronSource"), "showRewardedVideo RewardVedioStage"));
        run(500);
        // Takes ADUtil's own listener, so the test can report a close and a failed show without
        // ironSource.
        RewardedVideoListener listener = (RewardedVideoListener) field(ADUtil.class, "rvListener");
        listener.onRewardedVideoAdClosed();
        listener.onRewardedVideoAdShowFailed(null);
        run(500);
        ADUtil.playRewardAd("any");
        listener.onRewardedVideoAdClosed(); // skipped
        run(0);
        // The test expects the answers in the order the events reached ADUtil.
        assertEquals(asList("1", "0", "1", "1"), answers("showRewardOver"));
    }

    @Test
    public void job6_interstitial() throws Exception {
        start(app);
        // No interstitial is ready yet, so the first call only loads; after the 500 ms answer, the
        // second call shows.
        ADUtil.playChaYe("any");
        assertEquals("loadInterstitial", last("IronSource"));
        run(500);
        ADUtil.playChaYe("any");
        assertEquals("showInterstitial InterstitalStage", last("IronSource"));
    }

    @Test
    public void job8_10_noStore() throws Exception {
        // No store is registered, so billing setup fails during start.
        start(app);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        assertTrue(shadowOf((AlertDialog) dialogs.get(0)).getMessage().toString().endsWith("without Google Play services, which are not supported by your device."));
        assertTrue(alert().startsWith("Error: Problem setting up in-app billing: "));
        assertFalse(pay().mHelper.mSetupDone);
        // A query without setup is refused with a toast instead of reaching the service.
        GooglePayUtil.queryUnFinshed();
        assertEquals("IAB helper is not set up.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job9_buyProduct() throws Exception {
        PlayStoreBillingService store = registerStore(app);
        Activity activity = start(app).get();
        run(0);
        // The store now owns the token, so consuming it returns 0. The purchase below goes to the
        // listener directly because the store's empty signatures fail IabHelper's check.
        store.own(SKU, "token");
        // behind the signature check
        pay().mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase(SKU, "token"));
        settle();
        assertEquals(singletonList("0"), answers("buyProductOver"));
        GooglePayUtil.buyProduct(SKU);
        // A new purchase flow is launched through the activity with GooglePayUtil's request code.
        assertEquals(GooglePayUtil.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void job9_refusalsAndFailuresAnswerOne() throws Exception {
        start(app);
        // Started without a store, billing is not set up, so this purchase is refused and gives
        // the first answer.
        GooglePayUtil.buyProduct(SKU); // not set up
        registerStore(app);
        Activity activity = start(app).get();
        run(0);
        GooglePayUtil.buyProduct(SKU);
        GooglePayUtil.buyProduct(SKU); // another operation runs
        // Request code 1 is not the running flow's, so IabHelper leaves this result to others.
        assertFalse(pay().handleActivityResult(1, RESULT_OK, new Intent()));
        Intent unverified = new Intent().putExtra("INAPP_PURCHASE_DATA", "{}").putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk");
        // Data and signature are both present but do not verify against the key, so the purchase
        // ends as VERIFICATION_FAILED, shown in an alert.
        shadowOf(activity).callOnActivityResult(GooglePayUtil.RC_REQUEST, RESULT_OK, unverified);
        run(0);
        assertTrue(alert().contains("Signature verification failed"));
        // behind the signature check: the store does not own it
        pay().mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase(SKU, "none"));
        settle();
        // Four refusals, in order: not set up, busy, failed signature, and a consume of a token
        // the store does not own.
        assertEquals(asList("1", "1", "1", "1"), answers("buyProductOver"));
    }

    @Test
    public void job10_queryUnFinished() throws Exception {
        PlayStoreBillingService store = registerStore(app);
        start(app);
        run(0);
        store.own(SKU, "token");
        // The owned purchase comes back with an empty signature, so IabHelper drops it and the
        // inventory reaches GooglePayUtil empty.
        GooglePayUtil.queryUnFinshed();
        settle();
        assertEquals(0, logs("Cocos2dxJavascriptJavaBridge").size()); // its purchase is not signed
        Inventory inventory = new Inventory();
        inventory.addPurchase(purchase(SKU, "token"));
        // The store does not own this token, so its consume fails.
        inventory.addPurchase(purchase("com.ixvitix.circlehitter.buy_coin2", "none"));
        // behind the signature check
        pay().mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "Success"), inventory);
        settle();
        List<String> answers = answers("checkProductOver");
        // Sorted so the check does not depend on which consume reports first.
        Collections.sort(answers);
        assertEquals(asList("1", SKU), answers);
    }

    @Test
    public void job12_customEvent() {
        TalkDataUtil.customEvent("level", "score", "7");
        // The parameters map prints as {score=7}; the rest of the line is not checked.
        assertTrue(last("TalkingDataGA").startsWith("event level {score=7} "));
    }
}
