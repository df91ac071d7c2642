// Stand-in for the Google Play in-app billing helper (an item's details in Play's catalogue); Google Play can't be reached here.
package kr.co.sysavan.ssiap.billing;

public interface SkuDetails {
    String getLocalizedName();

    String getLocalizedPrice();

    String getCurrencyCode();

    String getStoreProductId();
}
