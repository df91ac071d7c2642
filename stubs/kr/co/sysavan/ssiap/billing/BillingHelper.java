// Stand-in for the Google Play in-app billing helper: Google Play's billing service can't be reached here.
// It answers unpaid: setup succeeds, every query lists nothing owned, a purchase flow fails with
// BILLING_UNAVAILABLE and consuming fails. A purchase is reported only from a result that a test delivers
// itself to handleActivityResult for the pending request (restored from the saved state), and only when
// Play's signature of the purchase data verifies against the public key given to the constructor.
package kr.co.sysavan.ssiap.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.ssiap.b.BillingException;

public class BillingHelper {
    private static final String TAG = "BillingHelper";
    private static final String STATE_REQUEST_CODE = "billing_request_code";
    private static final int BILLING_UNAVAILABLE = 3;

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    /** consume answers the one-purchase method, consumeAsync the list method. */
    public interface ConsumeListener {
        default void onConsumeFinished(Purchase purchase, BillingResult result) {
        }

        default void onConsumeFinished(List<Purchase> purchases, List<BillingResult> results) {
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String publicKey;
    private PurchaseListener purchaseListener;
    private int requestCode;
    private boolean debug;
    private boolean disposed;

    public BillingHelper(Context context, String base64PublicKey, Bundle savedState) {
        publicKey = base64PublicKey;
        if (savedState != null) {
            requestCode = savedState.getInt(STATE_REQUEST_CODE, 0);
        }
    }

    public void setDebugLogging(boolean enable) {
        debug = enable;
    }

    public void setPurchaseListener(PurchaseListener listener) {
        purchaseListener = listener;
    }

    public void saveInstanceState(Bundle outState) {
        outState.putInt(STATE_REQUEST_CODE, requestCode);
    }

    public void dispose() {
        disposed = true;
        purchaseListener = null;
    }

    public void startSetup(final SetupListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onSetupFinished(new BillingResult(0, "Setup successful."));
            }
        });
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws BillingException {
        return new Inventory();
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final InventoryListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new BillingResult(0, "Inventory refresh successful."), new Inventory());
            }
        });
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final PurchaseListener listener,
            String developerPayload) {
        if (debug) Log.d(TAG, "launchPurchaseFlow " + sku + ": billing service unavailable");
        post(new Runnable() {
            public void run() {
                listener.onPurchaseFinished(new BillingResult(BILLING_UNAVAILABLE, "Unable to buy item " + sku), null);
            }
        });
    }

    public void consume(final Purchase purchase, final ConsumeListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, unavailable(purchase));
            }
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final ConsumeListener listener) {
        post(new Runnable() {
            public void run() {
                List<BillingResult> results = new ArrayList<BillingResult>();
                for (Purchase p : purchases) {
                    results.add(unavailable(p));
                }
                listener.onConsumeFinished(purchases, results);
            }
        });
    }

    /** Handles the buy screen's answer for the pending request; false for any other request code. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 || requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        this.requestCode = 0;
        BillingResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new BillingResult(-1002, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new BillingResult(-1005, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || data.getIntExtra("RESPONSE_CODE", 0) != 0) {
            int response = data.getIntExtra("RESPONSE_CODE", 0);
            result = new BillingResult(response != 0 ? response : -1006, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (!verify(purchaseData, signature)) {
                result = new BillingResult(-1003, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase("inapp", purchaseData, signature);
                    result = new BillingResult(0, "Success");
                } catch (Exception e) {
                    result = new BillingResult(-1002, "Failed to parse purchase data.");
                }
            }
        }
        purchaseListener.onPurchaseFinished(result, purchase);
        return true;
    }

    /** Checks Play's RSA (SHA1withRSA) signature of the purchase data with the app's public key. */
    private boolean verify(String purchaseData, String signature) {
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(purchaseData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed", e);
            return false;
        }
    }

    private static BillingResult unavailable(Purchase purchase) {
        return new BillingResult(BILLING_UNAVAILABLE, "Error consuming " + purchase.getProductId());
    }

    private void post(final Runnable r) {
        handler.post(new Runnable() {
            public void run() {
                if (!disposed) r.run();
            }
        });
    }
}
