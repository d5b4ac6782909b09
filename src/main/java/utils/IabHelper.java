/*
 * Wraps the store's billing service behind a fixed call order: startSetup must have connected the
 * service before any other call, since each one uses mService. A purchase is split across two
 * calls: launchPurchaseFlow starts the store's screen, and handleActivityResult, fed by the
 * activity, finishes it. Query and consume both go through async. All three kinds of operation
 * share mAsyncCount, and mAsyncInProgress mirrors it. Every purchase the helper reports as bought
 * or owned has first passed verifyPurchase.
 */
package utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * In-app billing (API version 3, item type "inapp") through the Play Store's billing service.
 * Each purchase's signature is checked against the app's public key: one that fails the check
 * fails the purchase flow and is never reported as owned. Query and consume run on a worker
 * thread and report on the main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    /**
     * Package-visible so IabResult.isSuccess can compare against it; a response bundle without a
     * code also counts as this value.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    /**
     * The codes the helper makes up itself are negative, so they stay apart from the service's own
     * codes, which start at 0.
     */
    private static final int REMOTE_EXCEPTION = -1001;
    private static final int BAD_RESPONSE = -1002;
    private static final int VERIFICATION_FAILED = -1003;
    private static final int USER_CANCELLED = -1005;
    private static final int UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final String INAPP = "inapp";

    /** True once the billing service is bound and supports in-app items. */
    boolean mSetupDone;
    /** True while a purchase flow, query or consume is running. */
    boolean mAsyncInProgress;
    /**
     * Raised when an operation starts and lowered when it reports. For example, a purchase flow
     * plus a query gives 2; the query's report lowers it to 1, and mAsyncInProgress stays true
     * until the flow's result arrives.
     */
    private int mAsyncCount;
    private boolean mDebugLog;
    private final Context mContext;
    private final String mSignatureBase64;
    private IInAppBillingService mService;
    /**
     * Request code of the last flow started, or 0 before any flow, which is why
     * handleActivityResult also checks mPurchaseListener.
     */
    private int mRequestCode;
    /**
     * Non-null only between a started purchase screen and its result.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * A single thread, so queries and consumes run one at a time in the order they were given.
     */
    private final Executor mWorker = Executors.newSingleThreadExecutor();
    private final Handler mMain = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }

    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }

    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }

    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    public IabHelper(Context context, String base64PublicKey) {
        // Only the application context is kept, even when an activity is passed in.
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the Play Store's billing service. Where none resolves, the listener gets a failure at
     * once; otherwise it gets the result once the service is connected.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // Without a resolving service, bindService would never connect, so failing here still
        // gives the listener an answer at once.
        if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }
        mContext.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (mDebugLog) Log.d(TAG, "Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // Asks about API 3 and item type inapp; only an answer of 0 sets mSetupDone,
                    // and any other code reaches the listener as its failure.
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), INAPP);
                    mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                    result = new IabResult(response, mSetupDone ? "Setup successful." : "Error checking for billing v3 support.");
                } catch (RemoteException e) {
                    result = new IabResult(REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A later reconnect runs onServiceConnected again, which repeats the support check
                // and calls the listener again.
                mSetupDone = false;
                mService = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Starts the store's purchase screen. Its result must be handed to handleActivityResult, which
     * reports to the listener; until then mAsyncInProgress stays set.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            // extraData is passed to the service as the developer payload.
            Bundle buyIntent = mService.getBuyIntent(3, mContext.getPackageName(), sku, INAPP, extraData);
            int response = getResponseCode(buyIntent);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            // The listener and request code are stored only after the screen has started, so a
            // failure above leaves no flow waiting and the count unchanged.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mAsyncInProgress = ++mAsyncCount > 0;
        } catch (IntentSender.SendIntentException | RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(REMOTE_EXCEPTION, "Failed to start purchase flow: " + e), null);
        }
    }

    /** Returns false when the result is not the running purchase flow's; otherwise reports it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Claims a result only when it carries the flow's request code while the flow's listener
        // still waits; AppActivity passes anything else to its base class.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before reporting, so a second delivery of the same result returns false; the
        // decrement balances the increment in launchPurchaseFlow.
        mPurchaseListener = null;
        mAsyncInProgress = --mAsyncCount > 0;
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        // With no data the response is BAD_RESPONSE, while an intent without extras counts as 0.
        // For example, RESULT_OK with new Intent() passes this check and then fails verification
        // on the missing purchase data.
        int response = data == null ? BAD_RESPONSE : getResponseCode(data.getExtras());
        Purchase purchase = null;
        IabResult result;
        // The checks run in this order, so the activity's result code wins: RESULT_CANCELED gives
        // USER_CANCELLED even when the data carries an error code.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (!verifyPurchase(purchaseData, signature)) {
            result = new IabResult(VERIFICATION_FAILED, "Signature verification failed.");
        } else {
            try {
                // Parsing happens only after a good signature; JSON that verifies but does not
                // parse ends as BAD_RESPONSE with no purchase.
                purchase = new Purchase(INAPP, purchaseData, signature);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        async(() -> {
            // Passes a null continuation token, which asks for the first page of owned items.
            Bundle owned = mService.getPurchases(3, mContext.getPackageName(), INAPP, null);
            int response = getResponseCode(owned);
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The loop runs only on an OK response. Entries whose signature fails are left out, so
            // the inventory can hold fewer purchases than the service lists.
            for (int i = 0; response == BILLING_RESPONSE_RESULT_OK && i < data.size(); i++) {
                if (verifyPurchase(data.get(i), signatures.get(i))) {
                    inventory.addPurchase(new Purchase(INAPP, data.get(i), signatures.get(i)));
                }
            }
            // The listener gets the service's code. If the work throws, async reports
            // REMOTE_EXCEPTION instead, and the inventory holds whatever was added before the
            // throw.
            return new IabResult(response, "Refresh of owned items.");
        }, result -> listener.onQueryInventoryFinished(result, inventory));
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // The service's answer code becomes the result as is, so consuming a token the service
        // does not know reports that service's failure code.
        async(() -> new IabResult(mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken()),
                "Consume of sku " + purchase.getSku()), result -> listener.onConsumeFinished(purchase, result));
    }

    private interface Report { void report(IabResult result); }

    /**
     * Runs the work on the worker thread, then ends the operation and reports on the main thread.
     * Several may run at once; each reports to its own listener.
     */
    private void async(final Callable<IabResult> work, final Report report) {
        // Raised on the calling thread before the work is queued, so mAsyncInProgress is already
        // true when this method returns.
        mAsyncInProgress = ++mAsyncCount > 0;
        mWorker.execute(() -> {
            IabResult result;
            try {
                result = work.call();
            } catch (Exception e) {
                result = new IabResult(REMOTE_EXCEPTION, "Billing service failed: " + e);
            }
            final IabResult done = result;
            mMain.post(() -> {
                // Lowered on the main thread just before the listener runs, so the listener
                // already sees its own operation as ended.
                mAsyncInProgress = --mAsyncCount > 0;
                report.report(done);
            });
        });
    }

    private static int getResponseCode(Bundle bundle) {
        // A missing bundle, or a missing or non-numeric code, counts as OK: getResponseCode(null)
        // returns 0.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    /** RSA (SHA1withRSA) check of the purchase JSON's signature against the app's public key. */
    private boolean verifyPurchase(String signedData, String signature) {
        // Empty data or an empty signature always fails, which is how purchases carrying "" as
        // their signature are refused.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // The key is decoded and rebuilt from its X.509 form on every check.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
