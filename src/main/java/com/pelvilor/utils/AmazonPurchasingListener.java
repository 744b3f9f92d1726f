/*
 * Receives the Amazon IAP service's asynchronous responses and routes them. User and product data
 * update the AmazonPurchaseManager, receipts go through its verifyReceipt, and outcomes are
 * reported to the PurchaseEventListener. In each handler the manager is updated before the event
 * listener is told, so the listener can read an already refreshed currentUser or productGroups.
 * Purchase updates are paged: while the service reports more, the next page is requested and
 * arrives in another onPurchaseUpdatesResponse.
 */
package com.pelvilor.utils;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Map;

public final class AmazonPurchasingListener implements PurchasingListener {
    public interface PurchaseEventListener {
        void onUserDataSuccess();
        void onUserDataFailure();
        void onProductDataSuccess();
        void onProductDataFailure();
        void onPurchaseUpdatesFailure();
        void onInvalidSku();
        void onAlreadyPurchased();

    }

    /**
     * Receives the outcomes that concern the screen. Purchase verification itself goes through the
     * manager's PurchaseCallback instead.
     */
    private PurchaseEventListener listener;
    private final AmazonPurchaseManager manager;

    public AmazonPurchasingListener(final AmazonPurchaseManager manager,  PurchaseEventListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onUserDataResponse(final UserDataResponse response) {
        new StringBuilder("AMAZON onGetUserDataResponse: requestId (").append(response.getRequestId())
                .append(") userIdRequestStatus: ").append(response.getRequestStatus()).append(")");
        final UserDataResponse.RequestStatus status = response.getRequestStatus();

        switch (status) {
            case SUCCESSFUL:
                new StringBuilder("AMAZON onUserDataResponse: get user id (")
                        .append(response.getUserData().getUserId()).append(", marketplace (")
                        .append(response.getUserData().getMarketplace()).append(") ");
                manager.setCurrentUser(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                listener.onUserDataSuccess();
                break;
            case FAILED:
            case NOT_SUPPORTED:
                new StringBuilder("AMAZON onUserDataResponse failed, status code is ").append(status);
                // Passing null clears any stored user, so a failed lookup never leaves an earlier
                // user in place.
                manager.setCurrentUser(null, null);
                listener.onUserDataFailure();
                break;
        }
    }

    @Override
    public final void onProductDataResponse(final ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        new StringBuilder("AMAZON onProductDataResponse: RequestStatus (").append(status).append(")");

        switch (status) {
            case SUCCESSFUL:

                final Map<String, Product> products = response.getProductData();

               for (Map.Entry<String, Product> entry : products.entrySet()) {
                    new StringBuilder("AMAZON onProductDataResponse: Key Found = ").append(entry.getKey());
                }

                new StringBuilder("AMAZON onProductDataResponse: ProductMap = ").append(products);
                // Grouping writes into manager.productGroups, and the returned map is that same
                // object, so it is not kept here.
                manager.groupProducts(products);
                listener.onProductDataSuccess();
                break;
            case FAILED:
            case NOT_SUPPORTED:
                listener.onProductDataFailure();
                break;
        }
    }

    @Override
    public final void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        new StringBuilder("AMAZON onPurchaseUpdatesResponse: requestId (").append(response.getRequestId())
                .append(") purchaseUpdatesResponseStatus (").append(response.getRequestStatus())
                .append(") userId (").append(response.getUserData().getUserId()).append(")");

        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();

        switch (status) {
            case SUCCESSFUL:
                // Updates the stored user even when this batch holds no receipts.
                manager.setCurrentUser(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                for (final Receipt receipt : response.getReceipts()) {
                    response.getRequestId().toString();
                    manager.verifyReceipt(receipt, response.getUserData());
                }

                if (response.hasMore()) {
                    // Passing false asks for updates that continue after this batch instead of the
                    // full history again. The next page comes back through this same method.
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;
            case FAILED:
            case NOT_SUPPORTED:
                // A failure is reported, but the stored user is left unchanged, unlike in
                // onUserDataResponse.
                listener.onPurchaseUpdatesFailure();
                break;
        }
    }

    @Override
    public final void onPurchaseResponse(final PurchaseResponse response) {
        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();


        new StringBuilder("AMAZON onPurchaseResponse: requestId (").append(requestId)
                .append(") userId (").append(userId)
                .append(") purchaseRequestStatus (").append(status).append(")");

        switch (status) {
            case SUCCESSFUL:
                final Receipt receipt = response.getReceipt();
                new StringBuilder("AMAZON onPurchaseResponse: receipt json:").append(receipt.toJSON());

                response.getRequestId().toString();
                // A successful purchase takes the same verification path as a receipt from
                // purchase updates.
                manager.verifyReceipt(receipt, response.getUserData());
                break;
            case INVALID_SKU:
                listener.onInvalidSku();
                break;
            // These failure statuses produce no listener callback, so the UI hears only of invalid
            // SKUs and existing purchases.
            case FAILED:
            case NOT_SUPPORTED:
                final String unavailableSku = response.getReceipt().getSku();
                break;
            case ALREADY_PURCHASED:
                listener.onAlreadyPurchased();
                break;

        }
    }
}
