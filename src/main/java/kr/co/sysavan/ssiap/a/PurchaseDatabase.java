/*
 * Keeps a local SQLite record of purchases in two tables: history, with one row per order holding
 * its state, product, time, payloads and signature, and purchased, with a count per product.
 * saveItem and removeItem each change history first, then recount that product's PURCHASED rows
 * and write the result to purchased, so purchased always mirrors history. getQuantities reads
 * purchased, while getHistory and getCountablePurchases read history. The constructor opens a
 * writable database at once, creating or upgrading the schema to version 3, and close releases it.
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
import java.util.Locale;

import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.PurchaseManager.ConsumableItem;
import kr.co.sysavan.ssiap.PurchaseManager.Entitlement;
import kr.co.sysavan.ssiap.PurchaseManager.ItemType;
import kr.co.sysavan.ssiap.PurchaseManager.PurchaseRecord;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItem;
import kr.co.sysavan.ssiap.b.ItemStatus.ItemState;
import kr.co.sysavan.ssiap.storage.StoreStorage;
import kr.co.sysavan.sspatcher.LogUtil2;


public class PurchaseDatabase extends StoreStorage {
  /**
   * The _id column is the primary key of both tables: it holds the order id in history and the
   * product id in purchased.
   */
  final static String COLUMN_ID                = "_id";          // orderId
  final static String COLUMN_STATE             = "state";
  final static String COLUMN_PRODUCT_ID        = "productId";
  final static String COLUMN_PURCHASE_TIME     = "purchaseTime";
  final static String COLUMN_DEVELOPER_PAYLOAD = "developerPayload";

  /** 구글인앱 - 마켓에서주는 결과물 */
  final static String COLUMN_MARKET_PAYLOAD = "marketPayload";

  /** 구글인앱 - 마켓에서주는 컨펌용 with marketPayload */
  final static String COLUMN_SIGNATURE      = "signature";

  final static String KEY_ID       = "_id";

  /**
   * In purchased, this column is the number of history rows in PURCHASED state for the product.
   */
  final static String COLUMN_QUANTITY = "quantity";

  private static final String TAG = "DBForGoogleV3";
  private static final String DB_NAME = "ssiapforgoogle.db";
  /**
   * Version 3 matches createTables; onUpgrade brings older files up by adding the columns
   * introduced at versions 2 and 3.
   */
  private static final int DB_VERSION = 3;

  private static final String TABLE_HISTORY = "history";
  private static final String TABLE_PURCHASED = "purchased";

  /**
   * The readers below fetch columns by position: state is index 2, and developerPayload,
   * marketPayload and signature are 4, 5 and 6, so reordering this array breaks them.
   */
  private static final String[] HISTORY_COLUMNS = {
      COLUMN_ID, 
      COLUMN_PRODUCT_ID, 
      COLUMN_STATE, 
      COLUMN_PURCHASE_TIME,
      COLUMN_DEVELOPER_PAYLOAD,
      COLUMN_MARKET_PAYLOAD,
      COLUMN_SIGNATURE
  };

  private static final String[] PURCHASED_COLUMNS = {
      COLUMN_ID,
      COLUMN_QUANTITY
  };

  private class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context) {
      super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Builds the full version-3 schema directly, so a fresh install never runs onUpgrade.
     */
    private void createTables(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE " + TABLE_HISTORY + "(" + 
          COLUMN_ID                + " TEXT PRIMARY KEY, " + 
          COLUMN_STATE             + " INTEGER, " +
          COLUMN_PRODUCT_ID        + " TEXT, " +
          COLUMN_DEVELOPER_PAYLOAD + " TEXT, " +
          COLUMN_MARKET_PAYLOAD    + " TEXT DEFAULT '', " +
          COLUMN_SIGNATURE         + " TEXT DEFAULT '', " +
          COLUMN_PURCHASE_TIME     + " INTEGER)");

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
      // The steps are cumulative: a version-1 file runs both ALTERs and a version-2 file runs only
      // the second; DEFAULT '' gives existing rows empty strings instead of null.
      if (oldVersion < 2) {
        LogUtil2.logDebug(TAG, String.format(Locale.US, "db upgrade %d->%d", oldVersion, 2));
        db.execSQL("ALTER TABLE " + TABLE_HISTORY + " ADD COLUMN " + COLUMN_MARKET_PAYLOAD + " TEXT DEFAULT '' ");
      }

      if (oldVersion < 3) {
        LogUtil2.logDebug(TAG, String.format(Locale.US, "db upgrade %d->%d", oldVersion, 3));
        db.execSQL("ALTER TABLE " + TABLE_HISTORY + " ADD COLUMN " + COLUMN_SIGNATURE + " TEXT DEFAULT '' ");
      }
    }
  }

  private DbHelper dbHelper;
  private SQLiteDatabase db;

  public PurchaseDatabase(Context context) {
    dbHelper = new DbHelper(context);
    // getWritableDatabase runs onCreate or onUpgrade here, on the calling thread, before any other
    // method can use db.
    db = dbHelper.getWritableDatabase();
  }

  @Override
  protected void finalize() throws Throwable {
    dbHelper.close();
    super.finalize();
  }

  @Override
  public void close() {
    dbHelper.close();
  }

  private void deleteHistory(String orderId) {
    db.delete(TABLE_HISTORY, COLUMN_ID + "=?", new String[] {orderId});
  }

  /**
   * A zero count deletes the product's row, so getQuantities never reports zero entries; any other
   * count is inserted or overwritten through replace on the product id.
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

  private void insertHistory(String orderId, String productId, ItemState state,
      long purchaseTime, String developerPayload, String marketPayload, String signature) {
    ContentValues cv = new ContentValues();

    cv.put(COLUMN_ID, orderId);
    cv.put(COLUMN_PRODUCT_ID, productId);
    // State is stored as its enum ordinal, so the order of the ItemState constants fixes the
    // meaning of stored rows.
    cv.put(COLUMN_STATE, state.ordinal());
    cv.put(COLUMN_PURCHASE_TIME, purchaseTime);
    cv.put(COLUMN_DEVELOPER_PAYLOAD, developerPayload);

    cv.put(COLUMN_MARKET_PAYLOAD, marketPayload);
    cv.put(COLUMN_SIGNATURE, signature);

    // replace keys on the order id, so saving the same order again overwrites its row; for
    // example, saving order A as PURCHASED and then as CANCELED leaves one CANCELED row.
    db.replace(TABLE_HISTORY, null, cv);
  }

  /**
   * 구글전용.
   * @param developerPayload 내부용 페이로드
   * @param marketPayload 마켓에서 받은페이로드
   * @param signature 확인용의 서명.
   * @return 해당 상품의 구매완료 건수
   */
  public synchronized int saveItem(String orderId, String productId, ItemState state,
      long purchaseTime, String developerPayload, String marketPayload, String signature) {
    // Example: product P has order A PURCHASED and order B CANCELED; saving order C as PURCHASED
    // makes the count 2, which is stored in purchased and returned.
    insertHistory(orderId, productId, state, purchaseTime, developerPayload, marketPayload,
        signature);

    int count = 0;
    final Cursor c = db.query(TABLE_HISTORY, HISTORY_COLUMNS, 
        COLUMN_PRODUCT_ID + "=?", new String[] {productId}, null, null, null, null);
    // If the query yields no cursor, 0 is returned and purchased is left unchanged, although the
    // history row is already written.
    if (c == null) return count;

    try {
      while (c.moveToNext()) {
        final ItemState s = ItemState.fromIndex(c.getInt(2));
        if (s == ItemState.PURCHASED) count++;
      }
      // Recounting from scratch, rather than adding one, keeps the count right when replace
      // changed the state of an order that already existed.
      setQuantity(productId, count);
    } finally {
      if (c != null) c.close();
    }

    return count;
  }

  @Override
  public void reset() {
  }

  /**
   * After the order row is deleted, the product's PURCHASED rows are recounted; when none remain,
   * setQuantity removes the product from purchased.
   */
  public synchronized void removeItem(String orderId, String productId) {
    deleteHistory(orderId);

    // 갯수 수정
    int count = 0;
    final Cursor c = db.query(TABLE_HISTORY, HISTORY_COLUMNS, 
        COLUMN_PRODUCT_ID + "=?", new String[] {productId}, null, null, null, null);
    if (c == null) return;

    try {
      while (c.moveToNext()) {
        final ItemState s = ItemState.fromIndex(c.getInt(2));
        if (s == ItemState.PURCHASED) count++;
      }
      setQuantity(productId, count);
    } finally {
      if (c != null) c.close();
    }
  }

  @Override
  public void updatePayload(PurchaseRecord purchaseRecord) {
    // Stores purchaseData in the developerPayload column of the row whose id matches the order id;
    // if no row matches, nothing changes.
    ContentValues values = new ContentValues();
    values.put(COLUMN_DEVELOPER_PAYLOAD, purchaseRecord.purchaseData);
    db.update(TABLE_HISTORY, values, COLUMN_ID + "=?", new String[] {String.valueOf(purchaseRecord.orderId)});
  }

  @Override
  public Collection<Entitlement> getQuantities() {
    List<Entitlement> list = new ArrayList<Entitlement>();

    final Cursor c = queryPurchased();

    while (c.moveToNext()) {
      // Column 0 is the product id and column 1 the quantity; every entry gets NEVER_EXPIRES from
      // StoreStorage.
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
      // Only PURCHASED rows become records, built from the order id, product id and the three
      // payload columns; purchaseTime is not passed on.
      if (s == ItemState.PURCHASED) {
        list.add(new PurchaseRecord(c.getString(0), c.getString(1), c.getString(4), 
            c.getString(5), c.getString(6)));
      }
    }

    c.close();

    return list;
  }
  
  @Override
  public ArrayList<ConsumableItem> getCountablePurchases() {
    ArrayList<ConsumableItem> list = new ArrayList<ConsumableItem>();
    for (PurchaseRecord record : getHistory()) {
      // Products not found in the PurchaseManager catalog come back null and are skipped, as are
      // products of any type other than COUNTABLE_ITEM.
      final StoreItem storeItem = PurchaseManager.getInstance().getStoreItem(record.productId);
      if (storeItem != null && storeItem.type == ItemType.COUNTABLE_ITEM) {
        list.add(new ConsumableItem(record));
      }
    }
    return list;
  }

  /**
   * The caller owns the returned cursor and must close it.
   */
  public Cursor queryPurchased() {
    return db.query(TABLE_PURCHASED, PURCHASED_COLUMNS, 
        null, null, null, null, null);
  }

  /**
   * Empties both tables while keeping the schema; afterwards getQuantities and getHistory return
   * empty lists.
   */
  public void clearStore() {
    db.delete(TABLE_HISTORY, null, null);
    db.delete(TABLE_PURCHASED, null, null);
  }
}
