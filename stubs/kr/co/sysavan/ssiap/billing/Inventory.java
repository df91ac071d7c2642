// Stand-in for the Google Play in-app billing helper (owned items and item details); Google Play can't be
// reached here, so no item is owned, and the only item details are those a test set (BillingHelper.setItemDetails).
package kr.co.sysavan.ssiap.billing;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    private final List<SkuDetails> details;

    Inventory(List<SkuDetails> details) {
        this.details = details;
    }

    public SkuDetails getSkuDetails(String sku) {
        for (SkuDetails d : details) {
            if (d.getStoreProductId().equals(sku)) return d;
        }
        return null;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>();
    }
}
