/*
 * Google Play in-app billing for a Cocos2d-x JavaScript game, built on an IabHelper. The
 * constructor stores the activity in the static sInstance, and onCreate creates the helper and
 * starts its setup. A purchase then runs buyProduct, buyGoogPlayProduct, the purchase flow,
 * mPurchaseFinishedListener, consumeAsync and mConsumeFinishedListener. Each outcome reaches the
 * script as buyProductOver('0') or ('1'). queryUnFinshed consumes still-owned known SKUs and
 * reports each one through checkProductOver. The host activity must construct this class, call
 * onCreate, and forward onActivityResult to handleActivityResult for purchases to finish.
 */
package utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayUtil {
    public static final String TAG = "Google pay";

    /**
     * Handed to the IabHelper constructor in onCreate.
     */
    private static String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAltKDFnyjXTsJfDaSCrSPePzydFSm9dN1KvkX+00Ewh4cUUDgDlhmtTLRdyRndWcVo5C2S1KGLC1O4S+SFBAkwzG6joNqWY3hImAAgulSfxprc2KhO3G8d7cb6FpJiydRGCSzI3iQYHSH0FeY6juNat19M70DozLfTAbHukBsz2WTT1dSjU0gC1LB6x854/Yyu23XlcHChFawix8fXTM2NhYco+xOAHXX4Q76wB/DSKhtvsA9Y2GLC+0XKNaHlDmrJLYRoCzxkLod5KVUJY6oW4ayM8cikB7OLxBiQ4QO5+2cwC0NxAs3Nzh2YQY5nu8xjxXXDrkGmL+sns9b3oL2eQIDAQAB";
    /**
     * Shared request code for the purchase flow and the Play Services error dialog;
     * handleActivityResult passes the code on to the helper.
     */
    static final int RC_REQUEST = 10001;
    /**
     * Passed to enableDebugLogging when the helper is created.
     */
    static boolean isDebug = false;
    IabHelper mHelper;
    private Activity mActivity;
    /**
     * Static entry points reach the activity and helper through this field, so an instance must be
     * constructed first; the most recent construction wins.
     */
    private static GooglePayUtil sInstance;
    /**
     * Keys are the product ids queryUnFinshed looks for in the inventory. Values are prices, which
     * the consume listeners multiply by 100 (1.99 gives 199.0). This double-brace map is an
     * anonymous HashMap subclass, so iteration order is not the order of the puts.
     */
    private static final Map<String, Double> SKU_PRICES = new HashMap<String, Double>() {
        {
            put("com.ixvitix.circlehitter.ad", 0.99);
            put("com.ixvitix.circlehitter.time_coin", 0.99);
            put("com.ixvitix.circlehitter.buy_coin2", 0.99);
            put("com.ixvitix.circlehitter.buy_coin3", 1.99);
            put("com.ixvitix.circlehitter.buy_coin4", 2.99);
            put("com.ixvitix.circlehitter_buy_weapon", 2.99);
        }
    };

    /**
     * Only records the activity; billing needs onCreate before any purchase or query.
     */
    public GooglePayUtil(Activity activity){
        mActivity = activity;
        sInstance = this;
    }

    /**
     * The Play Services check runs first, and setup is started whatever that check returns.
     */
    public void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
        mHelper.enableDebugLogging(isDebug);
        checkPlayServices();
        Log.e(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.e(TAG, "Setup finished.");
                // A failed setup leaves mSetupDone unset, so later purchases report "1" and
                // queries show a toast.
                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }
                if (mHelper == null) return;
                Log.e(TAG, "Setup successful. ");
            }
        });
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A resolvable error shows the Play Services
     * dialog under RC_REQUEST, and any other error finishes the activity; both of those return
     * false.
     */
    private static boolean checkPlayServices() {
        // check the device for Play Services APK.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(sInstance.mActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                GoogleApiAvailability.getInstance().getErrorDialog(sInstance.mActivity, resultCode, RC_REQUEST).show();
            } else {
                Log.e(TAG, "This device is not supported. 不支持谷歌服务");
                sInstance.mActivity.finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Logs the message and shows it in a dialog whose single OK button just closes it.
     */
    void complain(String message) {
        Log.e(TAG, "**** Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.e(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * The work is posted to the UI thread, and with setup unfinished the script gets "1" right
     * away. The payload is the current epoch time in milliseconds as a decimal string.
     */
    public void buyGoogPlayProduct(final String product_id){
        Log.e(TAG, "buyGoogPlayProduct");
        sInstance.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (!mHelper.mSetupDone) {
                    runNativeCallback("1");
                    Log.e(TAG, "IAB helper is not set up.");
                    return;
                }
                String payload = "" + System.currentTimeMillis();
                Log.e(TAG, "Purchase going: " + product_id);
                mHelper.launchPurchaseFlow(mActivity, product_id, RC_REQUEST,
                        mPurchaseFinishedListener, payload);
            }
        });
    }

    /**
     * Without finished setup this shows a toast and makes no checkProductOver call; otherwise the
     * inventory is fetched asynchronously into mGotInventoryListener.
     */
    public static void queryUnFinshed() {
        sInstance.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (!sInstance.mHelper.mSetupDone) {
                    Toast.makeText(sInstance.mActivity, "IAB helper is not set up.", Toast.LENGTH_LONG).show();
                    return;
                }
                sInstance.mHelper.queryInventoryAsync(sInstance.mGotInventoryListener);
            }
        });
    }

    /**
     * For each SKU in SKU_PRICES that the inventory still holds, a separate consume starts. Three
     * owned SKUs therefore give up to three checkProductOver calls, in HashMap order.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.e(TAG, "Query inventory finished.");

            if (mHelper == null) return;

            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Purchase purchase = null;
            // consume every known SKU still owned
            for (Map.Entry<String, Double> skuConf : SKU_PRICES.entrySet()) {
                purchase = inventory.getPurchase(skuConf.getKey());
                if (purchase != null) {
                    mHelper.consumeAsync(purchase, mLeftoverConsumeFinishedListener);
                }
            }
        }
    };

    /**
     * If the helper already has an async operation running, this reports "1" at once instead of
     * starting a second flow. It reads mHelper, so onCreate must have run.
     */
    public static void buyProduct(String product_id) {
        Log.e(TAG, "buyProduct ====>" + product_id);

        if (sInstance.mHelper.mAsyncInProgress) {
            runNativeCallback("1");
        } else {
            sInstance.buyGoogPlayProduct(product_id);
        }
    }

    /**
     * A successful consume sends the SKU id itself to checkProductOver; a missing helper or a
     * failed consume sends "1".
     */
    IabHelper.OnConsumeFinishedListener mLeftoverConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.e(TAG, "Consumption finished: " + result);
            if (mHelper == null) {
                runGlobCallback("1");
            }
            else if (result.isSuccess()) {
                Log.e(TAG, "Consumption successful. Provisioning.");
                double money = SKU_PRICES.get(purchase.getSku()) * 100;
                runGlobCallback(purchase.getSku());
            }
            else {
                runGlobCallback("1");
                complain("Error while consuming: " + result);
            }
        }
    };

    /**
     * The bridge call is queued onto the GL thread. "1" maps to checkProductOver('1'), and any
     * other value is passed as an escaped string literal.
     */
    public static void runGlobCallback(final String params){
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                if (params == "1") {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.find('IOSNode').getComponent('IOSComm').checkProductOver('1')");
                } else {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.find('IOSNode').getComponent('IOSComm').checkProductOver(" + jsStringLiteral(params) + ")");
                }
            }
        });
    }

    private static String jsStringLiteral(String value) {
        // The two extra slots hold the quotes; each escape adds five more chars, so the builder
        // grows past this.
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('\'');
        for (char c : value.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_') {
                sb.append(c);
            } else {
                // Four hex digits always suffice, since a Java char is at most 0xffff.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * A failed purchase reports "1" and shows an error. A successful one is consumed at once, so
     * the consumable can be bought again.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.e(TAG, "购买完成Purchase finished: " + result + ", purchase: " + purchase);
            if (mHelper == null){
                runNativeCallback("1");
            }
            else if (result.isFailure()) {
                runNativeCallback("1");
                complain("Error purchasing: " + result);
                return;
            }else{
                Log.e(TAG, "Purchase successful.");
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };
    /**
     * On success, the purchase's item type, original JSON and signature are put into param, and
     * the script gets "0". A missing helper or a failed consume gives "1".
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.e(TAG, "Consumption finished: " + result);
            if (mHelper == null){
                runNativeCallback("1");
            }
            else if (result.isSuccess()) {
                Log.e(TAG, "Consumption successful. Provisioning.");
                JSONObject param = new JSONObject();
                // A JSONException is only printed, and success is still reported below.
                try {
                    param.put("itemType", purchase.getItemType());
                    param.put("originalJson", purchase.getOriginalJson());
                    param.put("signature", purchase.getSignature());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                double money = SKU_PRICES.get(purchase.getSku()) * 100;
                runNativeCallback("0");
            }
            else {
                runNativeCallback("1");
                complain("Error while consuming: " + result);
            }
        }
    };

    /**
     * The bridge call runs on the GL thread, and the script sees just two outcomes: "0" maps to
     * buyProductOver('0'), and everything else maps to ('1').
     */
    public static void runNativeCallback(final String params) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                Log.e("lua",params);
                if (params == "0") {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.find('IOSNode').getComponent('IOSComm').buyProductOver('0')");
                } else {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.find('IOSNode').getComponent('IOSComm').buyProductOver('1')");
                }
            }
        });
    }


    /**
     * The result codes are logged, then the request goes to the helper and its return value is
     * passed back unchanged.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        Log.e(TAG, "充值结果状态返回requestCode = "+requestCode+ " resultCode = "+resultCode);
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
