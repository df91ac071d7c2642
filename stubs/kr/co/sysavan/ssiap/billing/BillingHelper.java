// Stand-in for the Google Play in-app billing helper: Google Play's billing service can't be reached here.
// It answers unpaid: setup succeeds, every query lists nothing owned, a purchase flow fails with
// BILLING_UNAVAILABLE and consuming fails. Only a test's own call changes an answer: answerNextPurchase sets what
// Play's buy screen answers to the next purchase flow (a response code, or Play's signed purchase data, which is
// reported only when its signature verifies against the public key given to the constructor), and setItemDetails
// sets the item details that queries return.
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
import java.util.Arrays;
import java.util.List;

import kr.co.sysavan.ssiap.b.BillingException;

public class BillingHelper {
    private static final String TAG = "BillingHelper";
    private static final int BILLING_UNAVAILABLE = 3;

    private static int nextResponse = BILLING_UNAVAILABLE;
    private static String nextPurchaseData, nextSignature;
    private static List<SkuDetails> itemDetails = new ArrayList<SkuDetails>();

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

    /** Test use only: Play's answer to the next purchase flow, a response code or (code 0) its signed purchase data. */
    public static void answerNextPurchase(int responseCode, String purchaseData, String signature) {
        nextResponse = responseCode;
        nextPurchaseData = purchaseData;
        nextSignature = signature;
    }

    /** Test use only: the item details that queries return from now on. */
    public static void setItemDetails(SkuDetails... details) {
        itemDetails = Arrays.asList(details);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String publicKey;
    private boolean debug;
    private boolean disposed;

    public BillingHelper(Context context, String base64PublicKey, Bundle savedState) {
        publicKey = base64PublicKey;
    }

    public void setDebugLogging(boolean enable) {
        debug = enable;
    }

    /** The listener given to launchPurchaseFlow gets the answer. */
    public void setPurchaseListener(PurchaseListener listener) {
    }

    /** No buy screen is open across a restart, so there is nothing to keep. */
    public void saveInstanceState(Bundle outState) {
    }

    public void dispose() {
        disposed = true;
    }

    public void startSetup(final SetupListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onSetupFinished(new BillingResult(0, "Setup successful."));
            }
        });
    }

    /**
     * Both arguments are ignored in this stub: every item detail set by setItemDetails comes back,
     * even when querySkuDetails is false or an id was not asked for, unlike Play, which gives
     * details only for the ids it is asked about.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws BillingException {
        return new Inventory(itemDetails);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final InventoryListener listener) {
        final Inventory inventory = new Inventory(itemDetails);
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new BillingResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** Answers at once, as Play's buy screen would: unpaid, or what a test set with answerNextPurchase. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final PurchaseListener listener,
            String developerPayload) {
        // The activity, request code and developer payload go unused in this stub, unlike Play,
        // which hands the payload back inside the purchase data; here the purchase data, and so
        // getDeveloperPayload, is only what answerNextPurchase set.
        BillingResult result;
        Purchase purchase = null;
        if (nextResponse != 0) {
            result = new BillingResult(nextResponse, "Unable to buy item " + sku);
        } else if (!verify(nextPurchaseData, nextSignature)) {
            result = new BillingResult(-1003, "Signature verification failed for sku " + sku);
        } else {
            try {
                purchase = new Purchase("inapp", nextPurchaseData, nextSignature);
                result = new BillingResult(0, "Success");
            } catch (Exception e) {
                result = new BillingResult(-1002, "Failed to parse purchase data.");
            }
        }
        if (debug) Log.d(TAG, "launchPurchaseFlow " + sku + ": " + result);
        answerNextPurchase(BILLING_UNAVAILABLE, null, null);
        final BillingResult answer = result;
        final Purchase bought = purchase;
        post(new Runnable() {
            public void run() {
                listener.onPurchaseFinished(answer, bought);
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

    /** No buy screen is started for a result, so no result is this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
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
