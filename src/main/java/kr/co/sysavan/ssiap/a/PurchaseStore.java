/*
 * Keeps purchase history and per-product counts in the history and purchased tables, without the
 * marketPayload and signature columns. addPurchaseAndCount writes an order row through
 * addPurchase, then counts that product's rows in PURCHASED or REFUNDED state and stores the count
 * in purchased, deleting the row when the count is zero. getQuantities reads purchased, and
 * getHistory returns the counted rows with empty market payload and signature. The constructor
 * opens the database at once at version 1.
 */
package kr.co.sysavan.ssiap.a;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kr.co.sysavan.ssiap.PurchaseManager.Entitlement;
import kr.co.sysavan.ssiap.PurchaseManager.PurchaseRecord;
import kr.co.sysavan.ssiap.b.ItemStatus.ItemState;
import kr.co.sysavan.ssiap.storage.StoreStorage;
import kr.co.sysavan.sspatcher.LogUtil2;

@Deprecated
public class PurchaseStore extends StoreStorage {
  final static String COLUMN_ID                = "_id";          // orderId
  final static String COLUMN_STATE             = "state";
  final static String COLUMN_PRODUCT_ID        = "productId";
  final static String COLUMN_PURCHASE_TIME     = "purchaseTime";
  final static String COLUMN_DEVELOPER_PAYLOAD = "developerPayload";

  final static String KEY_ID       = "_id";

  final static String COLUMN_QUANTITY = "quantity";

  private static final String TAG = "DBForGoogleForComico";
  /**
   * This is the same file name as PurchaseDatabase uses, here opened at version 1.
   */
  private static final String DB_NAME = "ssiapforgoogle.db";
  private static final int DB_VERSION = 1;

  private static final String TABLE_HISTORY = "history";
  private static final String TABLE_PURCHASED = "purchased";

  /**
   * The readers use positions: state is index 2 and developerPayload is index 4.
   */
  private static final String[] HISTORY_COLUMNS = {
      COLUMN_ID, 
      COLUMN_PRODUCT_ID, 
      COLUMN_STATE, 
      COLUMN_PURCHASE_TIME,
      COLUMN_DEVELOPER_PAYLOAD,
  };

  private static final String[] PURCHASED_COLUMNS = {
      COLUMN_ID,
      COLUMN_QUANTITY
  };

  private class LegacyDbHelper extends SQLiteOpenHelper {

    public LegacyDbHelper(Context context) {
      super(context, DB_NAME, null, DB_VERSION);
    }

    private void createTables(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE " + TABLE_HISTORY + "(" + 
          COLUMN_ID            + " TEXT PRIMARY KEY, " + 
          COLUMN_STATE         + " INTEGER, " +
          COLUMN_PRODUCT_ID    + " TEXT, " +
          COLUMN_DEVELOPER_PAYLOAD + " TEXT, " +
          COLUMN_PURCHASE_TIME + " INTEGER)");

      db.execSQL("CREATE TABLE " + TABLE_PURCHASED + "(" + 
          COLUMN_ID + " TEXT PRIMARY KEY, " + 
          COLUMN_QUANTITY + " INTEGER)");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // With DB_VERSION at 1, the first branch does nothing; the other branch drops both tables
      // and recreates them, discarding all stored history and counts.
      if (newVersion == 1) {
      }
      else {
        LogUtil2.logWarn(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PURCHASED);
        createTables(db);
      }
    }
  }

  private LegacyDbHelper dbHelper;
  private SQLiteDatabase db;

  public PurchaseStore(Context context) {
    dbHelper = new LegacyDbHelper(context);
    // Opening here runs onCreate or onUpgrade on the calling thread.
    db = dbHelper.getWritableDatabase();
  }

  @Override
  protected void finalize() throws Throwable {
    dbHelper.close();
    super.finalize();
  }


  /**
   * A zero count removes the product's row; otherwise replace inserts or overwrites it.
   */
  private void setQuantity(String productId, int quantity) {
    if (quantity == 0) {
      db.delete(TABLE_PURCHASED, COLUMN_ID + "=?", new String[] {productId});
    }
    else {
      ContentValues cv = new ContentValues();
      cv.put(COLUMN_ID, productId);
      cv.put(COLUMN_QUANTITY, Integer.valueOf(quantity));
      db.replace(TABLE_PURCHASED, null, cv);
    }
  }

  @Override
  public void reset() {
  }

  /**
   * Writes only the history row and leaves purchased untouched; addPurchaseAndCount calls this and
   * then refreshes the count.
   */
  public synchronized void addPurchase(String orderId, String productId, ItemState state,
      long purchaseTime, String developerPayload) {
    ContentValues cv = new ContentValues();

    cv.put(COLUMN_ID, orderId);
    cv.put(COLUMN_PRODUCT_ID, productId);
    // State is stored as its ordinal; replace on the order id means a repeated order overwrites
    // its earlier row.
    cv.put(COLUMN_STATE, state.ordinal());
    cv.put(COLUMN_PURCHASE_TIME, purchaseTime);
    cv.put(COLUMN_DEVELOPER_PAYLOAD, developerPayload);
    db.replace(TABLE_HISTORY, null, cv);
  }

  @Override
  public void updatePayload(PurchaseRecord purchaseRecord) {
    ContentValues values = new ContentValues();
    values.put(COLUMN_DEVELOPER_PAYLOAD, purchaseRecord.purchaseData);
    db.update(TABLE_HISTORY, values, COLUMN_ID + "=?", new String[] {String.valueOf(purchaseRecord.orderId)});
  }

  /**
   * Example: product P has order A PURCHASED, order B REFUNDED and order C CANCELED; the count is
   * 2, which is stored and returned.
   */
  public synchronized int addPurchaseAndCount(String orderId, String productId, ItemState state,
      long purchaseTime, String developerPayload) {
    addPurchase(orderId, productId, state, purchaseTime, developerPayload);

    int count = 0;
    final Cursor c = db.query(TABLE_HISTORY, HISTORY_COLUMNS, 
        COLUMN_PRODUCT_ID + "=?", new String[] {productId}, null, null, null, null);
    // If the query yields no cursor, 0 is returned and purchased is not updated, though the
    // history row is already saved.
    if (c == null) return count;

    try {
      while (c.moveToNext()) {
        final ItemState s = ItemState.fromIndex(c.getInt(2));
        // REFUNDED rows count as owned here, unlike PurchaseDatabase.saveItem, which counts only
        // PURCHASED.
        if (s == ItemState.PURCHASED || s == ItemState.REFUNDED) count++;
      }
      setQuantity(productId, count);
    } finally {
      if (c != null) c.close();
    }

    return count;
  }

  @Override
  public Collection<Entitlement> getQuantities() {
    List<Entitlement> list = new ArrayList<Entitlement>();

    final Cursor c = queryPurchased();

    while (c.moveToNext()) {
      final Entitlement e = new Entitlement(c.getString(0), c.getInt(1), NEVER_EXPIRES);
      list.add(e);
    }

    c.close();

    return list;
  }

  @Override
  public Collection<PurchaseRecord> getHistory() {
    List<PurchaseRecord> list = new ArrayList<PurchaseRecord>();

    final Cursor c = db.query(TABLE_HISTORY, HISTORY_COLUMNS, 
        null, null, null, null, null);

    while (c.moveToNext()) {
      final ItemState s = ItemState.fromIndex(c.getInt(2));
      if (s == ItemState.PURCHASED || s == ItemState.REFUNDED) {
        // The table has no market payload or signature, so records get empty strings in those
        // places.
        list.add(new PurchaseRecord(c.getString(0), c.getString(1), c.getString(4), "", ""));
      }
    }

    c.close();

    return list;
  }

  /**
   * The caller must close the returned cursor.
   */
  public Cursor queryPurchased() {
    return db.query(TABLE_PURCHASED, PURCHASED_COLUMNS, 
        null, null, null, null, null);
  }
}
