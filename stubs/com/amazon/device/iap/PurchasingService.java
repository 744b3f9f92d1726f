// Stand-in for the Amazon In-App Purchasing SDK (not on Maven Central): the Amazon Appstore of this
// device, kept in memory. Each request returns its RequestId at once; the reply goes later, on the
// main thread, to the listener registered at that time.
// The store starts with no signed-in customer (no Amazon Appstore here), so every request answers
// NOT_SUPPORTED. Only a test's own call fills customer, catalogue or receipts; the stand-in never
// completes a purchase by itself: purchase() of an offered sku that is not owned answers FAILED.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {

    /** The customer signed in to the Appstore; null: none. Set only by a test's own call. */
    public static volatile UserData customer;
    /** What the store sells, keyed by sku. Filled only by a test's own call. */
    public static final Map<String, Product> catalogue = new LinkedHashMap<String, Product>();
    /** The customer's purchases, oldest first. Filled only by a test's own call. */
    public static final List<Receipt> receipts = new ArrayList<Receipt>();
    /** What the app reported for each receipt id. */
    public static final Map<String, FulfillmentResult> fulfillments = new HashMap<String, FulfillmentResult>();

    private static volatile PurchasingListener listener;
    /** How many receipts getPurchaseUpdates(false) has already handed out. */
    private static int receiptsReported;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        PurchasingService.listener = listener;
    }

    public static RequestId getUserData() {
        final RequestId requestId = new RequestId();
        final UserData user = customer;
        reply(new Runnable() {
            @Override
            public void run() {
                listener.onUserDataResponse(new UserDataResponse(requestId,
                        user != null ? UserDataResponse.RequestStatus.SUCCESSFUL : UserDataResponse.RequestStatus.NOT_SUPPORTED, user));
            }
        });
        return requestId;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        final UserData user = customer;
        final Map<String, Product> found = new HashMap<String, Product>();
        final Set<String> unavailable = new HashSet<String>();
        synchronized (catalogue) {
            for (String sku : skus) {
                if (catalogue.containsKey(sku)) {
                    found.put(sku, catalogue.get(sku));
                } else {
                    unavailable.add(sku);
                }
            }
        }
        reply(new Runnable() {
            @Override
            public void run() {
                if (user == null) {
                    listener.onProductDataResponse(new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.NOT_SUPPORTED, null, null));
                } else {
                    listener.onProductDataResponse(new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable));
                }
            }
        });
        return requestId;
    }

    /**
     * reset true hands out all receipts; false only those not handed out before. All come in one
     * reply, so hasMore is false.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        final UserData user = customer;
        final List<Receipt> updates = new ArrayList<Receipt>();
        if (user != null) {
            synchronized (receipts) {
                if (reset) {
                    receiptsReported = 0;
                }
                updates.addAll(receipts.subList(Math.min(receiptsReported, receipts.size()), receipts.size()));
                receiptsReported = receipts.size();
            }
        }
        reply(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                        user != null ? PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL : PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED,
                        user, updates, false));
            }
        });
        return requestId;
    }

    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        final UserData user = customer;
        PurchaseResponse.RequestStatus status;
        if (user == null) {
            status = PurchaseResponse.RequestStatus.NOT_SUPPORTED;
        } else if (!catalogue.containsKey(sku)) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (isOwned(sku)) {
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        } else {
            // There is no Appstore here to take the customer's payment.
            status = PurchaseResponse.RequestStatus.FAILED;
        }
        final PurchaseResponse.RequestStatus replyStatus = status;
        reply(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(new PurchaseResponse(requestId, replyStatus, user, null));
            }
        });
        return requestId;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        synchronized (fulfillments) {
            fulfillments.put(receiptId, result);
        }
    }

    private static boolean isOwned(String sku) {
        synchronized (receipts) {
            for (Receipt receipt : receipts) {
                if (sku.equals(receipt.getSku()) && !receipt.isCanceled()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void reply(final Runnable reply) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    reply.run();
                }
            }
        });
    }
}
