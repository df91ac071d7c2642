/*
 * Abstract base that each store library subclasses to persist purchases; callers read
 * entitlements, history and unconsumed items and write payloads. Only getCountablePurchases and
 * close have defaults.
 */
package kr.co.sysavan.ssiap.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import kr.co.sysavan.ssiap.PurchaseManager.ConsumableItem;
import kr.co.sysavan.ssiap.PurchaseManager.Entitlement;
import kr.co.sysavan.ssiap.PurchaseManager.PurchaseRecord;

/**
 * Local store of purchases, kept by a store library (StoreImpl_Main.createStore).
 */
public abstract class StoreStorage {
  /** Expiry of entitlements that do not end. */
  public static final Date NEVER_EXPIRES = new Date(Long.MAX_VALUE);

  public abstract void reset();

  /** Writes the record's purchaseData as the stored payload of its order. */
  public abstract void updatePayload(PurchaseRecord purchaseRecord);

  /** Owned quantity per product. */
  public abstract Collection<Entitlement> getQuantities();

  /** Stored purchases. */
  public abstract Collection<PurchaseRecord> getHistory();

  /** Purchases still to be consumed; a store without consumable items has none. */
  public ArrayList<ConsumableItem> getCountablePurchases() {
    // A new empty list on each call, so callers may change it without affecting later results.
    return new ArrayList<ConsumableItem>();
  }

  /** Releases what the store holds open. */
  public void close() {
  }
}
