/*
 * Keeps the Amazon in-app purchasing state: the signed-in user, and the product catalogue grouped
 * for display. Product data is sorted by SKU key and split into numbered lists of ProductOption
 * held in productGroups, which callers read after grouping. Receipts are filtered here, and only
 * non-canceled subscription receipts are handed to the PurchaseCallback for verification.
 */
package com.pelvilor.utils;

import android.app.Activity;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.pelvilor.manythingviewer.Classes.ProductOption;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class AmazonPurchaseManager {

    private final Activity activity;
    /**
     * Keyed by the leading digit of each SKU key. A TreeMap, so groups iterate in ascending order.
     * groupProducts fills it and never clears it.
     */
    public Map<Integer, List<ProductOption>> productGroups = new TreeMap<>();
    public AmazonUser currentUser;
    public PurchaseCallback callback;

    public interface PurchaseCallback {
        void verifyPurchase(final String sku, final Receipt receipt, final UserData userData);
        void onReset();
    }

    public AmazonPurchaseManager(final Activity activity,  PurchaseCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }


    /**
     * A null userId clears the user. A non-null id equal to the current one keeps the existing
     * object, so a changed marketplace for the same id is not recorded. Any other id replaces the
     * user.
     */
    public final void setCurrentUser(final String userId, final String marketplace) {
        // If there is no new user data that would change the existing user data,
        // do nothing and return.
        if (userId == null) {
            if (currentUser == null) {
                return;
            }

            currentUser = null;
            return;
        }

        if (currentUser != null && userId.equals(currentUser.userId)) {
            return;
        }

        currentUser = new AmazonUser(userId, marketplace);

    }

    /**
     * Precondition: every key has at least three underscore-separated parts, the first a single
     * digit from 1 to 9 and the second numeric, e.g. "2_12_x". That key sorts by 2 then 12, lands
     * in group 2, and yields plan "12", the text between the first two underscores. A later call
     * with the same leading digit replaces that group's list, while groups for other digits stay.
     */
    public final Map<Integer, List<ProductOption>> groupProducts(final Map<String, Product> productMap) {
        int index = 0;
        List<ProductOption> group = null;
        // Orders keys by their first underscore-separated number, then by the second one.
        TreeMap<String, Product> sortedProductMap = new TreeMap<String, Product>(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                String[] parts1 = lhs.toString().split("_");
                String[] parts2 = rhs.toString().split("_");
                float number1 = Float.valueOf(parts1[0]);
                float number2 = Float.valueOf(parts2[0]);
                float subNumber1 = Float.valueOf(parts1[1]);
                float subNumber2 = Float.valueOf(parts2[1]);
                if (number1 > number2) {
                    return 1;
                } else if (number1 < number2) {
                    return -1;
                } else if (number1 == number2) {
                    return subNumber1 > subNumber2 ? 1 : -1;
                }
                return 0;
            }
        });
        sortedProductMap.putAll(productMap);

        // A new group starts whenever the leading digit of the key changes.
        for (String SKU : sortedProductMap.keySet()) {
            int number = Character.getNumericValue(SKU.charAt(0));
            // Relies on the sorted order: keys sharing a leading digit are adjacent, so each
            // digit's list is created once per call.
            if (number != index) {
                index = number;
                group = new ArrayList<>();
                productGroups.put(index, group);
            }
            Product product = productMap.get(SKU);
            // Starts at index 2 because the first part is taken to be one character plus its
            // underscore.
            String plan = SKU.substring(2, SKU.indexOf('_', 2));
            String amazon_sku = product.getSku();
            String price = product.getPrice();
            group.add(new ProductOption(plan, price, amazon_sku));
            String.format("Product: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", product.getTitle(),
                    product.getProductType(), product.getSku(), product.getPrice(), product.getDescription());
        }
        return productGroups;
    }

    /**
     * Only SUBSCRIPTION receipts that are not canceled reach callback.verifyPurchase with their
     * SKU. Other product types and canceled subscriptions are dropped without any callback.
     */
    public final void verifyReceipt(final Receipt receipt, final UserData userData) {
        switch (receipt.getProductType()) {
            case SUBSCRIPTION:
                try {
                    if (!receipt.isCanceled()) {
                        new StringBuilder("AMAZON Verifying receipt: ").append(receipt.getSku())
                                .append("\n with receipt details: ").append(receipt.toJSON())
                                .append("\n and user data: ").append(userData.toJSON());
                        String productID = receipt.getSku();
                        callback.verifyPurchase(productID, receipt, userData);
                    }
                } catch (Throwable e) {
                    // Failures while verifying are ignored.
                }
                break;
            default:
                break;
        }
    }

}
