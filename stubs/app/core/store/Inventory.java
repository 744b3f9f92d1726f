// Stand-in for the Google Play In-app Billing v3 helper classes (IAB sample code, not on Maven
// Central), in the package ActivityMyPlan imports: the skus the store described and the purchases
// it reported as owned, each keyed by sku.
package app.core.store;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    public final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    public final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
}
