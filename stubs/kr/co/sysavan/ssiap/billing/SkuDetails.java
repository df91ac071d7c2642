// Stand-in for the Google Play in-app billing helper (an item's details in Play's catalogue); Google Play can't be
// reached here, so only a test makes one (BillingHelper.setItemDetails).
package kr.co.sysavan.ssiap.billing;

public class SkuDetails {
    private final String productId, name, price, currency;

    public SkuDetails(String productId, String name, String price, String currency) {
        this.productId = productId;
        this.name = name;
        this.price = price;
        this.currency = currency;
    }

    public String getLocalizedName() {
        return name;
    }

    public String getLocalizedPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currency;
    }

    public String getStoreProductId() {
        return productId;
    }
}
