// Stand-in for the Google Play In-app Billing v3 helper classes (IAB sample code, not on Maven
// Central), in the package ActivityMyPlan imports: the store's description of one sku, read from
// the JSON the store sends (productId, type, price, title, description).
package app.core.store;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    public final String itemType;
    public final String sku;
    public final String type;
    public final String price;
    public final String title;
    public final String description;
    public final String json;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        this.itemType = itemType;
        this.json = jsonSkuDetails;
        this.sku = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
