package com.pelvilor.manythingviewer.Classes;

/**
 * One purchasable subscription of a camera-count group on the plan screen: its plan (the days of
 * cloud recording, "30" of sku "2_30_sub"), the store's price text, and the store sku.
 */
public final class ProductOption {
    public final String plan;
    public final String price;
    public final String sku;

    public ProductOption(String plan, String price, String sku) {
        this.plan = plan;
        this.price = price;
        this.sku = sku;
    }
}
