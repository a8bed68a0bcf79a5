/*
 * Wraps the billing service's binder in a callback API for setup, owned-purchase queries, the
 * purchase flow and consuming. startSetup binds and, once the service connects, stores it in
 * mService; the other calls use mService, so they need a setup that has connected. At most one of
 * query, purchase and consume runs at a time: flagStartAsync sets mAsyncOperation and throws
 * IabAsyncInProgressException if it is already set, and flagEndAsync clears it. Query and consume
 * make their binder calls on a new thread and post the answer to the main looper. The purchase
 * flow keeps its listener and request code until the result comes back through
 * handleActivityResult.
 */
package game.free.vegas.slots.casino.phonato.com.androidplugin.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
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

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (API version 3) for InappActivity: setup,
 * owned purchases, the purchase flow and consuming. Every purchase is verified against the app's
 * public key before anyone hears of it.
 */
public class IabHelper {
    /**
     * The public codes end up in IabResult, whose isSuccess compares with 0. The two non-negative
     * codes are ones the service itself returns. The negative codes are produced in this class for
     * failures that have no service answer: a remote exception, a missing list, a failed
     * signature, an intent that could not be sent, or a cancelled flow.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final String TAG = "IabHelper";
    /**
     * Passed as the first argument to every service call below.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Bundle and intent-extra keys under which the service returns its response code, buy intent,
     * purchase data, signatures and paging token.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * The application context from the constructor. Binding, unbinding and package names all go
     * through it, so no activity is held.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Results of the background calls are posted here, so flagEndAsync and the listeners run on
     * the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    /**
     * True only after isBillingSupported answered 0. dispose resets it.
     */
    private boolean mSetupDone;
    /**
     * Set by dispose and never cleared. onServiceConnected and the posted callbacks check it, so
     * no listener is called after dispose.
     */
    private boolean mDisposed;
    /**
     * The name of the running operation, or null. flagStartAsync puts it in the exception message.
     */
    private String mAsyncOperation;
    /**
     * Null until onServiceConnected runs, and again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Set only when a buy intent has been launched. handleActivityResult matches the incoming
     * request code and the non-null listener against these two fields, then clears the listener.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Unlike the other listeners, the purchase comes before the result here.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * The key is kept as Base64 text and decoded again in each verifyPurchase call.
     */
    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean isAsyncInProgress() {
        return mAsyncOperation != null;
    }

    /**
     * Binds to the store's billing service and checks that it supports in-app items.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The explicit package limits the bind to the store's service. queryIntentServices checks
        // first that the intent resolves at all, so a device without it gets the unavailable code
        // synchronously, and no connection is made.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services == null || services.isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }
        // Setup reports asynchronously through this callback once the bind succeeds. A disconnect
        // only nulls mService.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // Any code but 0, including -1001 from a RemoteException, leaves mSetupDone
                    // false, and that code is passed to the listener as is.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "In-app billing is not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // When bindService returns false, the connection is dropped and the listener hears the
        // unavailable code right away. Otherwise the answer comes through onServiceConnected.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service could not be bound."));
        }
    }

    /**
     * Fetches the owned in-app purchases on a background thread and answers on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Throws before any thread starts if another operation holds the flag.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Filled on the worker thread and handed to the main thread only after
                // queryPurchases returns, even a partly filled one on error.
                final Inventory inventory = new Inventory();
                IabResult queried;
                try {
                    queried = queryPurchases(inventory);
                } catch (RemoteException e) {
                    queried = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                }
                final IabResult result = queried;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared even after dispose, and only the listener call is
                        // skipped.
                        flagEndAsync();
                        if (!mDisposed) listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Pages through getPurchases. Each bundle holds a data list and a signature list paired by
     * index, plus an optional continuation token that is sent back to get the next page. For
     * example, a first page with three purchases and token "t", then a page with one purchase and
     * no token, yields four purchases and the OK result.
     */
    private IabResult queryPurchases(Inventory inventory) throws RemoteException {
        String continuationToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = getResponseCode(owned);
            ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // A 0 code with a missing list becomes -1002, while a non-zero code is passed on as
            // is. Purchases from earlier pages stay in the inventory.
            if (response != BILLING_RESPONSE_RESULT_OK || dataList == null || signatureList == null) {
                return new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response, "Error refreshing inventory.");
            }
            for (int i = 0; i < dataList.size(); i++) {
                // An unverified purchase is only skipped, and the query can still end with the OK
                // result.
                if (!verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    logDebug("Owned purchase left out, its signature does not verify: " + dataList.get(i));
                    continue;
                }
                try {
                    // Inventory is keyed by SKU, so a later purchase of the same SKU replaces an
                    // earlier one.
                    inventory.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
                } catch (JSONException e) {
                    // One malformed purchase ends the whole query with -1002.
                    return new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + dataList.get(i));
                }
            }
            // getString gives null when there is no token. TextUtils.isEmpty is true for null and
            // for "", so either ends the loop.
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Asks the store for a buy intent and starts it; the answer arrives in handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // The flag is set before the binder call, so each failing path below must clear it before
        // telling the listener.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // Both are stored before the intent is started, so handleActivityResult can
                // recognise the answer. On this path the flag stays set until then.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // A non-zero service code is passed to the listener unchanged.
            failure = new IabResult(response, "Unable to buy item " + sku + ".");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the purchase intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase flow.");
        }
        logDebug(failure.toString());
        // Cleared before the listener runs, so the listener may start another operation.
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the purchase flow's result. Returns false for any request code but the flow's own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code, or no pending flow, returns false without touching the flag, so
        // the caller can handle the result itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Listener and flag are cleared before any callback, so the listener can start
        // consumeAsync without an IabAsyncInProgressException.
        mPurchaseListener = null;
        flagEndAsync();
        IabResult failure;
        if (data == null) {
            failure = new IabResult(IABHELPER_BAD_RESPONSE, "No data in the purchase result.");
        } else {
            // getResponseCode treats a missing code as 0.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            // For example, RESULT_CANCELED with code 0 gives -1005, and RESULT_OK with code 1
            // passes 1 on.
            if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
                failure = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_USER_CANCELLED : response,
                        "Purchase not completed, result code " + resultCode + ".");
            } else if (!verifyPurchase(purchaseData, signature)) {
                failure = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    // On success the listener is called inside the try block, and the method
                    // returns before the shared failure report below.
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), new Purchase(purchaseData, signature));
                    return true;
                } catch (JSONException e) {
                    failure = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data.");
                }
            }
        }
        logDebug(failure.toString());
        listener.onIabPurchaseFinished(failure, null);
        return true;
    }

    /**
     * Consumes a purchase on a background thread, so that its item can be bought again, and
     * answers on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        // The purchase's token identifies what is consumed. A service code of 0 means it was
        // consumed, and any other code is passed to the listener as is.
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult consumed;
                try {
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    consumed = new IabResult(response, "Consuming " + purchase.getSku() + ".");
                } catch (RemoteException e) {
                    consumed = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku() + ".");
                }
                final IabResult result = consumed;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        if (!mDisposed) listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * Listeners of operations still in flight are not called afterwards, because the posted
     * callbacks check mDisposed. Unbinding happens only when bindService had accepted the
     * connection.
     */
    public void dispose() {
        mDisposed = true;
        mSetupDone = false;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * RSA with SHA1 over the purchase JSON, the signature Base64 encoded, as the billing API signs.
     */
    boolean verifyPurchase(String signedData, String signature) {
        // A null or empty value returns false without touching the key.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) return false;
        try {
            // The key is decoded as an X.509-encoded RSA public key on every call. Bad Base64
            // throws IllegalArgumentException, which is caught below.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(Charset.forName("UTF-8")));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logDebug("Signature verification failed: " + e);
            return false;
        }
    }

    /**
     * A missing bundle or a missing code counts as 0. Any Number type is accepted, so an Integer
     * and a Long both work.
     */
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }

    /**
     * For example, starting consume during a query throws "Can't start consume while refresh
     * inventory is in progress."
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " while " + mAsyncOperation + " is in progress.");
        }
        mAsyncOperation = operation;
    }

    private void flagEndAsync() {
        mAsyncOperation = null;
    }

    private void logDebug(String message) {
        if (mDebugLog) Log.d(TAG, message);
    }
}
