// Stand-in for the Google Play in-app billing helper (owned items and item details); Google Play can't be
// reached here, so no item is owned and no item's details are known.
package kr.co.sysavan.ssiap.billing;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>();
    }
}
