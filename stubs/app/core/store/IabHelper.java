// Stand-in for the Google Play In-app Billing v3 helper (IabHelper of the IAB sample code, not on
// Maven Central), in the package ActivityMyPlan imports. ActivityMyPlan binds the billing service
// (IabServiceConnection) and reads purchase results itself; this class keeps the helper's state
// and answers inventory queries and purchase requests from playStore.
// playStore starts empty: nothing offered, nothing owned. Only a test's own call fills it, and the
// stand-in never completes a purchase by itself: the Play purchase screen's answer, which comes to
// the asking activity's onActivityResult, is "cancelled" unless a test's own call set nextPurchase.
package app.core.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

public class IabHelper {
    private static final String TAG = "IabHelper";

    /** What the Play store holds for this device's account: skus offered and purchases owned. */
    public static final Inventory playStore = new Inventory();
    /**
     * The Play purchase screen's answer to the next purchase: {signed purchase JSON, base64 signature}, taken
     * once; null: the customer cancels. Set only by a test's own call.
     */
    public static volatile String[] nextPurchase;

    public final Context context;
    public final String signatureBase64;
    public volatile boolean setupDone;
    public volatile boolean disposed;
    public IabServiceConnection serviceConnection;

    public int requestCode;
    public OnPurchaseFinishedListener purchaseListener;
    public String purchasingItemType;

    private boolean asyncInProgress;
    private String asyncOperation = "";

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabException extends Exception {
        public IabException(String message) {
            super(message);
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    public void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private synchronized void flagStartAsync(String operation) throws IabException {
        if (asyncInProgress) {
            throw new IabException("Can't start async operation (" + operation + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    public synchronized void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    public void logError(String message) {
        Log.e(TAG, "In-app billing error: " + message);
    }

    /**
     * Reports the skus and purchases of playStore on the main thread: all owned purchases, and
     * with querySkuDetails the details of the listed skus that the store offers.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                synchronized (playStore) {
                    inventory.purchases.putAll(playStore.purchases);
                    if (querySkuDetails) {
                        addDetails(inventory, moreItemSkus);
                        addDetails(inventory, moreSubsSkus);
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        if (!disposed && listener != null) {
                            listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
                        }
                    }
                });
            }
        }).start();
    }

    private static void addDetails(Inventory inventory, List<String> skus) {
        if (skus == null) {
            return;
        }
        for (String sku : skus) {
            SkuDetails details = playStore.skuDetails.get(sku);
            if (details != null) {
                inventory.skuDetails.put(sku, details);
            }
        }
    }

    /**
     * Refuses a sku the store does not offer (4) or one already owned with nothing to replace (7).
     * Otherwise the Play purchase screen's answer comes to the activity's onActivityResult with
     * requestCode: nextPurchase when a test set one, else "cancelled" (there is no Play store app here).
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus, int requestCode, OnPurchaseFinishedListener listener, String extraData) throws IabException {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        int response;
        synchronized (playStore) {
            if (!playStore.skuDetails.containsKey(sku)) {
                response = 4;
            } else if (playStore.purchases.containsKey(sku) && (oldSkus == null || oldSkus.isEmpty())) {
                response = 7;
            } else {
                response = 0;
            }
        }
        if (response != 0) {
            logError("Unable to buy item, Error response: " + getResponseDesc(response));
            flagEndAsync();
            if (listener != null) {
                listener.onPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            }
            return;
        }
        this.requestCode = requestCode;
        this.purchaseListener = listener;
        this.purchasingItemType = itemType;
        final String[] answer = nextPurchase;
        nextPurchase = null;
        final Intent data = new Intent().putExtra("RESPONSE_CODE", answer != null ? 0 : 1);
        if (answer != null) {
            data.putExtra("INAPP_PURCHASE_DATA", answer[0]).putExtra("INAPP_DATA_SIGNATURE", answer[1]);
        }
        final Activity asker = activity;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliverResult(asker, requestCode, answer != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            }
        });
    }

    // The purchase screen's answer reaches the asking activity's onActivityResult, as it would after
    // startIntentSenderForResult.
    private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to deliver the purchase result", e);
        }
    }

    public void dispose() throws IabException {
        synchronized (this) {
            if (asyncInProgress) {
                throw new IabException("Can't dispose because an async operation (" + asyncOperation + ") is in progress.");
            }
        }
        setupDone = false;
        if (serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException notBound) {
                // the billing service was never bound
            }
        }
        disposed = true;
        serviceConnection = null;
        purchaseListener = null;
    }

    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "0:OK";
            case 1: return "1:User Canceled";
            case 2: return "2:Service Unavailable";
            case 3: return "3:Billing Unavailable";
            case 4: return "4:Item unavailable";
            case 5: return "5:Developer Error";
            case 6: return "6:Error";
            case 7: return "7:Item Already Owned";
            case 8: return "8:Item not owned";
            case -1001: return "-1001:Remote exception during initialization";
            case -1002: return "-1002:Bad response received";
            case -1003: return "-1003:Purchase signature verification failed";
            case -1004: return "-1004:Send intent failed";
            case -1005: return "-1005:User cancelled";
            case -1006: return "-1006:Unknown purchase response";
            case -1007: return "-1007:Missing token";
            case -1008: return "-1008:Unknown error";
            default: return code + ":Unknown";
        }
    }
}
