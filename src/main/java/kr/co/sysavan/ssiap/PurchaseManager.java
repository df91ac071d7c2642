/*
 * Coordinates in-app purchases, restores, consumption and product-detail queries for one store
 * type, handing the store work to a StoreLibrary loaded by reflection and to a PurchaseUi that
 * registers itself through setUi. Callers run initialize, register items, then call purchase,
 * restoreAll or consumeItems; each of these re-posts itself to the main handler every 200 ms while
 * another request is active or when called off the main thread. Requests wait as pairs in
 * pendingRequests: startNextRequest takes the head, sets requestType, and either dispatches to the
 * attached ui or starts the store activity. The store reports back through onStoreResult, which
 * chains queued requests, runs the single stored callback and shows a result dialog. Ownership is
 * rebuilt in refreshEntitlements by merging restored records from preferences, storage quantities
 * and pending entitlements, dropping expired ones, and deriving purchasedKeys from the registered
 * items.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kr.co.sysavan.ssiap.storage.StoreStorage;

import kr.co.sysavan.sspatcher.AppProperties;
import kr.co.sysavan.sspatcher.LogUtil2;
import kr.co.sysavan.sspatcher.WebLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 굿즈를 관리하는 매니저<br>
 * 
 * 
 * 작업내용<br>
 * 1. 앱의 startup 지점에 매니저를 초기화 : initialize <br>
 * 2. 전체 아이템 등록 : registerItems<br>
 * 3. 구매로직을 호출 : purchase <br>
 * 4. 구매 완료 콜백 처리 <br>
 * 5. 아이템 리스트 질의 <br>
 * <br>
 * 굿즈별 아이템 타입 2가지<br>
 *  1. 단일 영구 아이템 <br>
 *  2. 소모성 아이템<br>
 * 
 * configulation 설명
 * -------------------------------------------------------
 * 1. restoreBeforePurchase
 * default = true
 * 복구 기록이 없으면 구매 전에 복구를 먼저 진행
 * 복구가 성공하면 restoreHistory 값을 설정한 뒤 결제 로직 진행
 * 복구 기록이 있으면 바로 결제 로직 진행
 * hasRestoreHistory() 이용해서 확인
 * ----------
 * 2. confirmBeforePurchase
 *   default = true
 *  켜져 있으면 결제 전에 확인 다이얼로그를 띄워서 한번 더 확인
 * -------------------------
 * 
 */
public class PurchaseManager {
	
	/**
	 * 스토어 별 설정 값<br>
	 */
	public static class Config {
		@Deprecated
		public static final String publicKeyOne =
		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhojf3kL5Vw4QXbzXHiCAoXKXm183yMouzXM5+xT9TKQBNynRQSoc07rFm4cGkucmfkxEhx8MjzlzqeDurjiYMDXzlN5umh6uIW4CU0AXYPf5bwOUzeO2bPBqWTj64piuDV/O1MqirT7ae9ezAhxlO1lGAPlV06wvYc2il76DbPD99hzulvpJYGMFziX3zI4wxUtbEe9GrBw872395Tvbl51q7xb1zDnMFHO3PFOf2FxUGyv75JyYOZ4r369dafhILzo7GvZQvz/pqlFickpOr9RsOEqoNjOH5EdyF4dXLoZZ4yM2llGTqYVpMiyPE0bcPEy50+FHW5z4ZufcVsjgjQIDAQAB";
		@Deprecated
		public static final String publicKeyTwo =
		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhe2JYF3KGFkjtCovoAuxLRx26fxV61i88EPKDRIPwnTO6BzpJNLxMJir/cDq1Sk4fzLdLvA8ImkAqPrmFlfA7MQ+nCP2LuqUI/MGfoPKrKw56MfOwhZfH26+GbpnHh92ZvivcdnzYcmz5RWz9ErDoi2EYUBx/jd00fDhqpPsFPxTAaBV9NmIEWRruy7fgCJAvqnQFiAzrXuEQ/2AvhTPhm+62VwKWUA3z776pen7a6dYvN0oaY7j2VT/le8tZAXnLaylsVUGca2eWoyr8/zPxOE+MFG76RcHKneqGeS4fAwrCqrGhopvUdJxGW3twu4X7jFoaf1BSwo8UIk2z9xKewIDAQAB";
		@Deprecated
		public static final String publicKeyThree =
		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsd9HHoT3tFNFzWP4wFHeWNIm3pUPO8BtpxE94uNm82cUedF272rlQ16T7J5QvMBOjyhX8u0JTi+aohlJV9znikwPoY79EWqiPT9eGKHiKAuJWTGX2NbYrJjptYRJ5IEJTPV76nHbu+qwuxKbqT2hQwEUfC03iAyQXkTC/CetTjYU2EE3v/9L/FJfnUboNm+ILISrGxopUqM08LyiPwigPFSyU9oiJS6XG/tRodOEE9psI5J7mBXXNpiGUDzTrlKVLq1Z269Wc+u/XSrKIur8G3evP49Pn5FyruS1sxyEUlMPt1xuqVgHfnoHnrkFl5LPnSp232hUqOCugp6vZ+yoOwIDAQAB";
		
		/** 스토어별 App ID */
		public static String storeAppId = null;
		/** 스토어별 User ID */  
		public static String storeUserId = null;
		/** 스토어별 Secret 값 */
		public static String storeSecret = null;
		
		public static String nstorePurchaseListKey = "nstore_purchase_list";
		
		/** 복구 기록이 없으면 구매 전에 복구를 먼저 진행 */
		public static boolean restoreBeforePurchase = true;
		
		@Deprecated
		public static boolean legacyPaidUserReport = false;
		
		public static boolean debugMode = false;
		
		public static boolean useTestStore = false;
		
		public static boolean skipVerification = false;
		
		public static boolean forceRestore = false; 
		
		public static String storeServerUrl = null;

		/** 결제 전에 확인 다이얼로그를 띄울지 여부 */
		public static boolean confirmBeforePurchase = true;
		
		/** paid_user 앱 속성을 저장할지 여부 */
		public static boolean reportPaidUser = true;
		
		public static String serverHost = null;
		
		public static String serverPath = null;
		
	}
	
	/** 아이템 타입에 대한 구분*/
	public static enum ItemType {
		/** 단일 영구 아이템 */
		SINGLE_PERMANENCY_ITEM,
		/** 소모성 아이템 */
		COUNTABLE_ITEM,
	}

	/** 스토어 종류 */
	public static enum StoreType {
		SKTStore,
		SamsungStore,
		AmazonStore,
		GoogleStoreV3,
		NStore,
		Xiaomi,
		Alipay
	}

	/** 콜백 함수로 전달되는 결과 값 */
	public static enum ResultCode {
		/**
		 * SUCCESS_BUT_NO_PURCHASED_ITEM counts as success when onStoreResult decides whether to
		 * save restore history and continue the queue. For the result message it is treated as a
		 * failure and shows restoreFailMessage.
		 */
		SUCCESS
		,SUCCESS_BUT_NO_PURCHASED_ITEM
		,ERROR_SYSTEM_ERROR
		,ERROR_MAINTENANCE
		,ERROR_TIMEOUT
		,ERROR_PURCHASE_CANCEL
		,ERROR_ETC
		,ERROR_PURCHASED_ALREADY
	}
	
	/** UI message strings. unset ones are loaded from resources on initialize */
	public static class UiMessages {
		/**
		 * Each message still null is filled from string resources by loadUiStrings during the
		 * first initialize, so values assigned before that call are kept. Text shown through
		 * showProcessing or showConfirmDialog has {itemname} and {itemprice} replaced from the
		 * current request.
		 */
		public static String checkingHistoryMessage = null;
		public static String processingPurchaseMessage = null;
		public static String completePurchaseMessage = null;
		public static String canceledPurchaseMessage = null;
		public static String alreadyPurchasedMessage = null;
		public static String restoreSuccessMessage = null;
		public static String restoreFailMessage = null;
		public static String networkFailMessage = null;
		public static String maintenanceFailMessage = null;
		public static String etcFailMessage = null;
		public static String confirmPurchaseMessage = null;
		public static String consumeProcessingMessage = null;
	}

	/** 아이템 레코드 */
	public static class PurchaseRecord {
		public String orderId;
		public String productId;
		public String purchaseData;
		public String dataSignature;
		public String developerPayload;
		
		public PurchaseRecord(String orderId, String productId,
				String purchaseData, String dataSignature,
				String developerPayload) {
			super();
			this.orderId = orderId;
			this.productId = productId;
			this.purchaseData = purchaseData;
			this.dataSignature = dataSignature;
			this.developerPayload = developerPayload;
		}
	}

	/** 소모성 아이템 레코드 */
	public static class ConsumableItem extends PurchaseRecord {
		public ConsumableItem(String orderId, String productId, String purchaseData, String dataSignature, String developerPayload) {
			super(orderId, productId, purchaseData, dataSignature, developerPayload);
		}

		/**
		 * Copies the five fields of an existing record, so a plain PurchaseRecord can be passed
		 * where a consumable is expected.
		 */
		public ConsumableItem(PurchaseRecord base) {
			super(base.orderId, base.productId, base.purchaseData, base.dataSignature, base.developerPayload);
		}
	}

	/** 만료 시각이 있는 구매 권한 */
	public static class Entitlement {
		/**
		 * refreshEntitlements keeps an entitlement only while expiresAt is later than the current
		 * time. Pending entitlements are always created with quantity 1 and
		 * StoreStorage.NEVER_EXPIRES.
		 */
		public String productId;
		public int quantity;
		public Date expiresAt;
		public Entitlement(String productId, int quantity, Date expiresAt) {
			super();
			this.productId = productId;
			this.quantity = quantity;
			this.expiresAt = expiresAt;
		}
	}

	/** 아이템 세부 정보 조회 이후 반환 받는 정보 <br>
	 * localized된 아이템의 이름과 가격을 가져온다.  
	 **/
	public static class ProductDetail {
		/**
		 * When a detail query succeeds, queryItemDetails copies localizedName and localizedPrice
		 * onto the registered StoreItem stored under the same key. registerItem does the same for
		 * items registered after the query.
		 */
		public final String localizedName;
		public final String localizedPrice;
		public final String currencyCode;
		public final String storeProductId;
		
		public ProductDetail(String localizedName, String localizedPrice,
				String currencyCode, String storeProductId) {
			super();
			this.localizedName = localizedName;
			this.localizedPrice = localizedPrice;
			this.currencyCode = currencyCode;
			this.storeProductId = storeProductId;
		}
	}

	/** 등록/구매 할 아이템의 기본 구조 */
	public static class StoreItem {
		/**
		 * storeItemId keys itemsById exactly, while uid keys itemsByUid only after upper-casing
		 * with Locale.US. purchasedKeys stores uid as given, so containsPurchasedKey is
		 * case-sensitive.
		 */
		final public String storeItemId;
		final public String uid;			// shopitem_uid
		final public String name;			// shopitem_name
		final public String price;			// shopitem_price
		final public ItemType type;		
		
		/**
		 * When the item is entitled, every extra uid is added to purchasedKeys. Without a direct
		 * entitlement or a uid match, isPurchased reports the item as purchased only if all of
		 * these uids are purchased keys.
		 */
		public ArrayList<String> extraUids = new ArrayList<String>();
		
		/**
		 * Starts empty and is overwritten from ProductDetail by queryItemDetails or registerItem.
		 */
		public String localizedName = "";	// localized shopitem_name
		public String localizedPrice = "";	// localized shopitem_price
		
		public StoreItem(String storeItemId, String uid, String name, String price, ItemType type) {
			super();
			this.storeItemId = storeItemId;
			this.uid = uid;
			this.name = name;
			this.price = price;
			this.type = type;
		}
	}

	/** 결제 요청을 위한 정보  */
	public static class PurchaseRequest extends StoreItem {
		public String payload = null;
		public String devPayload = null;
		
		/**
		 * Only the five constructor fields are copied from the base item. The request gets its own
		 * empty extraUids and empty localized strings, so placeholders use name and price, not the
		 * localized values.
		 */
		public PurchaseRequest(StoreItem base) {
			super(base.storeItemId, base.uid, base.name, base.price, base.type);
		}
	}
	
	/**
	 * 아이템 구매/리스토어 이후 콜백함수 
	 */
	public static interface PurchaseCallback {
		/**
		 * @param result 결과코드
		 * @return 결과 메시지를 표시하려면 true, else false
		 */
		boolean onResult(ResultCode result);
	}
	
	/**
	 * 아이템 소비 콜백 함수
	 */
	public static interface ConsumeCallback {
		
		/**
		 * @param success - 소비가 성공이면 true , else false
		 * @param successes - 소비 처리된 아이템 정보
		 * @param failures - 소비를 요청했던 아이템 정보
		 * @return 결과 메시지를 표시하려면 true, else false
		 */
		boolean onConsume(boolean success, Collection<ConsumableItem> successes, Collection<ConsumableItem> failures);
	}

	/**
	 * 아이템의 상세 정보 알림을 위한 콜백함수 
	 */
	public static interface ItemDetailsCallback {
		/**
		 * @param success
		 * @param details - key : storeItemId, value : product detail
		 */
		void onDetails(boolean success, Map<String, ProductDetail> details);
	}

	/**
	 * 아이템의 상태 알림을 위한 콜백함수 <br>
	 * 
	 * @see PurchaseManager#setStateListener(StateListener)
	 */
	public static interface StateListener {
		/**
		 * Called at the end of every refreshEntitlements, after entitlementsById and purchasedKeys
		 * have been rebuilt and before the purchase state is saved.
		 */
		void onChanged();
	}

	/**
	 * appId and storedUid are read from preferences by loadRestoredRecords. uid and itemId stay
	 * null until refreshEntitlements first finds a registered item with a matching uid.
	 */
	public static class RestoredRecord {
		public String appId;
		public String storedUid;
		public String uid;
		public String itemId;
		
		@Override
		public boolean equals(Object o) {
			// After an identity check, two records are equal when appId and storedUid match
			// ignoring case; any non-RestoredRecord argument is unequal.
			boolean result = super.equals(o);
			if (!result) {
				if (o != null) {
					if (o instanceof RestoredRecord) {
						RestoredRecord rec = (RestoredRecord) o;
						result = appId.equalsIgnoreCase(rec.appId) && 
								storedUid.equalsIgnoreCase(rec.storedUid);
					}
				}
			}
			return result;
		}
		@Override
		public int hashCode() {
			// Hashes storedUid with its case kept.
			return storedUid.hashCode();
		}
	}
	
	
	static final String LOG_TAG = "PurchaseManager";
	protected static final String PREFS_NAME = "ssiap";
	/**
	 * Boolean flag read by readRestoreHistory and written by saveRestoreHistory. It defaults to
	 * false until a restore succeeds.
	 */
	protected static final String KEY_RESTORE_HISTORY 	= "restoreHistory";
	protected static final String KEY_RESTORE_FROM_SERVER 	= "restoreFromSSServerHistory";
	protected static final String KEY_PURCHASED_LIST 	= "purchasedList";
	/**
	 * Preference holding a JSON array of objects with "appid" and "stored_uid" strings, parsed by
	 * loadRestoredRecords.
	 */
	protected static final String KEY_RESTORE_ITEMS = "restoreItemsFromSSServer";

	// format for UI messages
	protected static final String PLACEHOLDER_ITEM_NAME = "{itemname}";
	/**
	 * replacePlaceholders substitutes both tokens with the current request's name and price, or
	 * with empty strings while no request exists. For example, "Buy {itemname} for {itemprice}?"
	 * with name "Gold" and price "1.99" becomes "Buy Gold for 1.99?".
	 */
	protected static final String PLACEHOLDER_ITEM_PRICE = "{itemprice}";
	
	// singleton
	private static PurchaseManager instance = null;
	
	/**
	 * Static, so one library object is shared by every instance and is not reset by destroy. It is
	 * created on the first loadStoreLibrary call.
	 */
	private static StoreLibrary storeLibraryCache = null;
	
	/**
	 * Keyed by storeItemId; a later registration with the same id replaces the earlier item.
	 */
	private HashMap<String, StoreItem> itemsById = new HashMap<String, StoreItem>();
	/**
	 * Keyed by upper-cased uid so that restored storedUid values, upper-cased the same way, can be
	 * matched in refreshEntitlements.
	 */
	private HashMap<String, StoreItem> itemsByUid = new HashMap<String, StoreItem>();

	/**
	 * Set by purchaseWithPayload and read by replacePlaceholders, the confirmation dialog and
	 * ui.startPurchase.
	 */
	private PurchaseRequest currentRequest = null;
	/**
	 * Copy of the records passed to the latest consumeItems call. It goes to ui.startConsume and
	 * is handed back as the third argument of onConsume.
	 */
	Collection<ConsumableItem> consumeItems = null;
	/**
	 * A new empty list for each consume call, handed to onConsume as the successes argument.
	 */
	Collection<ConsumableItem> consumedResults = null;
	
	/**
	 * Developer payload of the latest purchase, passed unchanged to ui.startPurchase.
	 */
	private JSONObject currentPayload = null;
	private JSONObject currentEtcData = null;

	/**
	 * Weak, so the manager does not keep an activity alive. startNextRequest builds its Intent
	 * from this activity and starts the store activity from it when no ui is attached.
	 */
	private WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
	/**
	 * Attached by the store UI through setUi and detached in finishRequest. Progress, messages and
	 * dialogs are no-ops while it is null.
	 */
	private PurchaseUi ui = null;
	
	/**
	 * Non-expired union of owned and pending entitlements. isPurchased and rebuildPurchasedKeys
	 * read it.
	 */
	private HashMap<String, Entitlement> entitlementsById = new HashMap<String, Entitlement>();
	/**
	 * Never cleared by refreshEntitlements, so entries survive every refresh. They also override
	 * an owned entry with the same id in the merge.
	 */
	private HashMap<String, Entitlement> pendingEntitlements = new HashMap<String, Entitlement>();
	/**
	 * Rebuilt on each refresh from restored records and storage quantities. It feeds
	 * getPurchasedItemIds and the saved purchase state, without pending entries or the expiry
	 * filter.
	 */
	private HashMap<String, Entitlement> ownedEntitlements = new HashMap<String, Entitlement>();
	/**
	 * The uid and extra uids of every entitled item that is also registered.
	 */
	private HashSet<String> purchasedKeys = new HashSet<String>();
	private Handler mainHandler = null;								// for Main-Thread

	// state control
	private RequestType requestType = RequestType.None;
	private Object requestPayload = null;
	/**
	 * Stops dispatchUiAction from posting the same request twice. startNextRequest resets it
	 * before dispatching, and finishRequest resets it again.
	 */
	private boolean busy = false;									// whether the UI action was dispatched

	// local resource
	private Application application = null;
	private StoreType storeType = null;
	
	// stored purchase data
	private StoreStorage storeCache = null;
	
	// result callbacks
	private PurchaseCallback resultCallback = null;
	/**
	 * Kept apart from resultCallback. onStoreResult calls only the one matching requestType and
	 * then nulls it, so each callback fires at most once.
	 */
	private ConsumeCallback consumeCallback = null;
	
	/**
	 * FIFO queue of requests. A purchase can put a restore ahead of itself, and onStoreResult
	 * continues the queue only after a successful restore. Any other result clears the queue, and
	 * finishRequest requires it to be empty.
	 */
	private ArrayList<Pair<RequestType, Object>> pendingRequests = new ArrayList<Pair<RequestType,Object>>();
	
	// for restore server
	private HashSet<RestoredRecord> restoredRecords = new HashSet<PurchaseManager.RestoredRecord>();
	
	/**
	 * Cache of successful detail results by storeItemId, so items registered after a query still
	 * receive localized text.
	 */
	private HashMap<String, ProductDetail> productDetails = new HashMap<String, ProductDetail>();

	private StateListener stateListener = null;

	/**
	 * Used as the dialog callback in onStoreResult, so closing the result dialog also finishes the
	 * ui.
	 */
	final Runnable dismissTask = new Runnable() {
		@Override
		public void run() {
			dismissDialog();
		}
	};
			
	/**
	 * Private constructor to make it singleton
	 */
	private PurchaseManager (Application _application, StoreType _storeType) {
		application = _application;	// application context
		storeType = _storeType;		// storetype
		// Bound to the main looper, so retries and UI actions posted from any thread run on the
		// main thread.
		mainHandler = new Handler(Looper.getMainLooper());
		
		// Storage must exist before refreshEntitlements, which reads storeCache.getQuantities. At
		// this point no items are registered and restoredRecords is still empty, so only stored
		// quantities are owned and purchasedKeys comes out empty.
		storeCache = loadStoreLibrary().createStore(application);
		refreshEntitlements();
	}

	/**
	 * 
	 * PurchaseManager에서 사용되는 자원 정보 모두 해제.
	 * 
	 */
	private void releaseResources() {
		// Does not reset the static instance, so getInstance returns this object even after
		// destroy.
		activityRef.clear();
		if (storeCache != null) {
			storeCache.close();
		}
	}
	
	@Deprecated
	private void loadRestoredRecords() {
		// Cleared first so that reloading does not add duplicates. Reading through
		// instance.application needs the singleton, which initialize assigns before calling this
		// method.
		restoredRecords.clear();
		SharedPreferences sp = instance.application
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key yields "[]", which leaves no restored records.
		String data = sp.getString(KEY_RESTORE_ITEMS, "[]");
		// A malformed element stops parsing at that point: earlier elements stay loaded and later
		// ones are skipped.
		try {
			JSONArray array = new JSONArray(data);
			for (int index = 0; index < array.length(); index++) {
				RestoredRecord rec = new RestoredRecord();
				JSONObject json = array.getJSONObject(index);
				rec.appId = json.getString("appid");
				rec.storedUid = json.getString("stored_uid");
				restoredRecords.add(rec);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "", e);
		}
	}

	/**
	 * 마켓으로부터의 복구 요청을 대기열에 추가
	 */
	private void queueRestoreAll() {
		// Appends to the tail of the queue. purchaseWithPayload calls this before adding the
		// Purchase entry, so the restore runs first.
		pendingRequests.add(new Pair<PurchaseManager.RequestType, Object>(RequestType.RestoreAllFromMarket, null));
	}

	/**
	 * myLooper is null on a thread without a looper, and that case also compares unequal,
	 * returning false.
	 */
	private static boolean isMainThread() {
		return Looper.getMainLooper().equals(Looper.myLooper());
	}
	
	//----------------------------------------------------------------------------------------
	// Public static methods
	//----------------------------------------------------------------------------------------
	
	/**
	 * 
	 * PurchaseManager가 동작하는 엔진(StoreImpl_Main)을 로드한다.
	 * 
	 * @return
	 */
	private StoreLibrary loadStoreLibrary() {
		// Lazily loads a fixed class name by reflection, so a store-specific module providing that
		// class must be packaged with the app. The result is cached statically.
		if (storeLibraryCache == null) {
			Class<?> clazz = null;
			String className = null;
			try {
				clazz = Class.forName("kr.co.sysavan.ssiap.StoreImpl_Main");
				if (clazz != null) {
					className = clazz.getName();
				}
			} catch (ClassNotFoundException ignored) { }
	
			// Reached only when the class lookup failed; the exception asks for a store-specific
			// library to be added.
			if (className == null) {
				throw new IllegalStateException("Import sub ssiap_??? library");
			}
			try {
				// Requires a public no-argument constructor. Any reflection or cast failure is
				// wrapped in IllegalStateException.
				Constructor<?> ctor = Class.forName(className).getConstructor();
				storeLibraryCache = (StoreLibrary) ctor.newInstance();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return storeLibraryCache;
	}
	
	/**
	 * 값이 있을 경우에 etcdata라는 key값으로 developerPayload JSON에 저장한다.
	 * 
	 * @param developerPayload
	 * @param etcData
	 * @return a new JSON string written with etcData
	 */
	public static String withEtcData(final String developerPayload, final JSONObject etcData) {
		// A null payload is returned as null, and text that does not parse as a JSON object is
		// returned unchanged after logging. Otherwise "etcdata" is set or replaced. For example,
		// {"a":1} with etcData {"x":2} becomes an object holding both "a" and "etcdata". In
		// org.json, putting a null etcData removes the key.
		String result = developerPayload;
		if (developerPayload != null) {
			try {
				JSONObject obj = new JSONObject(developerPayload);
				obj.put("etcdata", etcData);
				result = obj.toString();
			} catch (Exception e) {
				LogUtil2.logErrorWithThrowable(LOG_TAG, "setEtcDataToDeveloperPayload - parsing error", e);				
			}
		}
		return result;
	}

	/**
	 * @return instance of management
	 */
	public static PurchaseManager getInstance() {
		// Null until the first initialize call.
		return instance;
	}

	/**
	 * @param developerPayload
	 * @return a etcData from JSON string
	 */
	public static JSONObject getEtcData(final String developerPayload) {
		// Returns null when the payload is null, is not a JSON object, or has no object under
		// "etcdata"; the last two cases throw inside the try and are only logged.
		JSONObject result = null;
		if (developerPayload != null) {
			try {
				JSONObject obj = new JSONObject(developerPayload);
				result = obj.getJSONObject("etcdata");
			} catch (Exception e) {
				LogUtil2.logErrorWithThrowable(LOG_TAG, "getEtcData - parsing error", e);
			}
		}
		return result;
	}

	

	/**
	 * load UI strings
	 * 
	 * @param app
	 */
	private static void loadUiStrings(final Application app) {
		// Only null entries are filled, so messages an app assigns before initialize override the
		// resources.
		if (UiMessages.checkingHistoryMessage == null) {
			UiMessages.checkingHistoryMessage = app.getString(R.string.ssiap_check_bought_history);
		}
		if (UiMessages.processingPurchaseMessage == null) {
			UiMessages.processingPurchaseMessage = app.getString(R.string.ssiap_processing_purchase);
		}
		if (UiMessages.completePurchaseMessage == null) {
			UiMessages.completePurchaseMessage = app.getString(R.string.ssiap_complete_purchase);
		}
		if (UiMessages.canceledPurchaseMessage == null) {
			UiMessages.canceledPurchaseMessage = app.getString(R.string.ssiap_canceled_purchase);
		}
		if (UiMessages.alreadyPurchasedMessage == null) {
			UiMessages.alreadyPurchasedMessage = app.getString(R.string.ssiap_already_purchased);
		}
		if (UiMessages.restoreSuccessMessage == null) {
			UiMessages.restoreSuccessMessage = app.getString(R.string.ssiap_succ_restore);
		}
		if (UiMessages.restoreFailMessage == null) {
			UiMessages.restoreFailMessage = app.getString(R.string.ssiap_fail_restore);
		}
		if (UiMessages.networkFailMessage == null) {
			UiMessages.networkFailMessage = app.getString(R.string.ssiap_fail_network);
		}
		if (UiMessages.maintenanceFailMessage == null) {
			UiMessages.maintenanceFailMessage = app.getString(R.string.ssiap_fail_maintenance);
		}
		if (UiMessages.etcFailMessage == null) {
			UiMessages.etcFailMessage = app.getString(R.string.ssiap_fail_etc);
		}
		if (UiMessages.confirmPurchaseMessage == null) {
			UiMessages.confirmPurchaseMessage= app.getString(R.string.ssiap_confirm_purchase);
		}
		if (UiMessages.consumeProcessingMessage == null) {
			UiMessages.consumeProcessingMessage = app.getString(R.string.ssiap_processing_consume);
		}
	}
	
	/**
	 * 
	 * Store에 맞게 설정해주는 초기화의 시작 거점이다.
	 * 라이브러리의 초기화를 명시적으로 호출하여 각 스토어에 맞는 리소스를 load하며, 
	 * 지정한 store type이 아닐 경우 에러를 일으킨다.
	 * 
	 * 
	 * @param app Application instance
	 * @param storeType
	 */
	public static void initialize(final Application app, final StoreType storeType) {	
		// Only the first call constructs the singleton. Later calls reuse it, but still run
		// initStore and compare the library type against the storeType passed in that call.
		if (PurchaseManager.instance == null) {
			PurchaseManager.instance = new PurchaseManager(app, storeType);
			loadUiStrings(app);
			// Restored records are loaded after the constructor's refresh, so they only affect
			// ownership from the next refreshEntitlements.
			instance.loadRestoredRecords();
		}
		StoreLibrary li = instance.loadStoreLibrary();
		li.initStore(app);
		// Throws after the singleton and library are already set up, so the instance stays in
		// place even when the types differ.
		if (li.getStoreType() != storeType) {
			throw new IllegalStateException(String.format(
					"Invalid library! ssiap::initialize %s != %s", 
					storeType.name(), li.getStoreType().name()));
		}
	}
	

	/**
	 * releases resources of the instance
	 */
	public static void destroy() {
		if (instance != null) {
			instance.releaseResources();
		}
	}
	
	/**
	 * 구매한 아이템 id 목록을 앱 속성으로 저장.
	 */
	protected void savePurchaseState() {
		// Writes the owned item ids as a JSON array, without pending entries or the expiry filter.
		// For example, owned {"gold"} stores ["gold"] and, when reportPaidUser is on, "paid"; an
		// empty set stores [] and "free". Failures are logged only.
		try {
			JSONArray jsonItemIds = new JSONArray(getPurchasedItemIds()); 
			AppProperties.setAppProperty(application, "purchased_item_ids", jsonItemIds.toString());
			if (Config.reportPaidUser) {
				AppProperties.setAppProperty(application, "paid_user", 
						jsonItemIds.length() > 0 ? "paid" : "free");
			}
		} catch (Exception e) {
			LogUtil2.logErrorWithThrowable(LOG_TAG, "", e);
		}
	}
	

	/**
	 * activity of purchasing
	 * @param activity
	 */
	public void setActivity(final Activity activity) {
		// Must be set before a request starts while no ui is attached, because startNextRequest
		// then starts the store activity from this activity.
		activityRef = new WeakReference<Activity>(activity);
	}
	
	/**
	 * 
	 * 아이템 디테일 정보를 얻어오는 함수 
	 * @param context Activity or View context
	 * @param productIds
	 * @param callback
	 */
	public void queryItemDetails(final Context context, final Collection<String> productIds,
			final ItemDetailsCallback callback) {
		// Off the main thread the call is re-posted after 200 ms through queryItemDetailsFor,
		// which uses the application context instead of the context passed in.
		if (isMainThread()) {// must be called in Main Thread
			// stores the details and updates localized name and price of registered items
			ItemDetailsCallback cb = new ItemDetailsCallback() {
				@Override
				public void onDetails(boolean success, Map<String, ProductDetail> details) {
					if (success) {
						// Results are cached by key, and registered items with the same
						// storeItemId get their localized name and price before the caller's
						// callback runs.
						productDetails.putAll(details);
						for (String key : details.keySet()) {
							StoreItem item = itemsById.get(key);
							ProductDetail pd = details.get(key);
							if (item != null && pd != null) {
								item.localizedName = pd.localizedName;
								item.localizedPrice = pd.localizedPrice;
							}
						}
					}
					if (callback != null) {
						callback.onDetails(success, details);							
					}
				}
			};
			
			try {
				// Creates a separate PurchaseUi instance from the store class through its
				// no-argument constructor, only for this query. It is independent of the ui
				// attached by setUi.
				Class<?> cls = loadStoreLibrary().getStoreClass(application);
				PurchaseUi activityUi = (PurchaseUi) cls.newInstance();
				activityUi.startQuery(context, productIds, cb);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Not supported yet");
				if (callback != null) {
					callback.onDetails(false, null);
				}
			}
		} else {
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					queryItemDetailsFor(productIds, callback);
				}
			}, 200);
		}
	}
	
	/**
	 * 메시지 확인 다이얼로그를 보여주는 메소드
	 * @param originMsg 메시지 
	 * @param callback 콜백 함수
	 */
	public void showConfirmDialog(final String originMsg, final Runnable callback) {
		// Does nothing while no ui is attached, and the callback then never runs. Confirming and
		// cancelling both run the same callback.
		String message = replacePlaceholders(originMsg);
		if (ui != null) {
			Activity activity = ui.getActivity();
			new AlertDialog.Builder(activity)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (callback != null) {
						callback.run();
					}
				}
			})
			.setTitle(activity.getString(R.string.ssiap_popup_title_confirm))
			.setMessage(message)
			.setPositiveButton(activity.getString(R.string.ssiap_btn_confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (callback != null) {
						callback.run();
					}
				}
			}).show();
		}
	}
	

	/**
	 * Purchase an item
	 * @param storeItemId 
	 * @param callback result callback
	 * @param developerPayload payload
	 */
	public void purchase(final String storeItemId, final PurchaseCallback callback, final JSONObject developerPayload) {
		// Delegates with no etc data.
		purchaseWithPayload(storeItemId, callback, developerPayload, null);
	}
	
	
	/**
	 * Purchase an item with an payload
	 * @param pid 
	 * @param callback result callback
	 * @param developerPayload payload for a developer
	 * @param payload otherwise assigned information
	 */
	public void purchaseWithPayload(final String pid, final PurchaseCallback callback, final JSONObject developerPayload, final JSONObject payload) {
		// Throws immediately for an unregistered id, before any retry or queueing.
		StoreItem si = itemsById.get(pid);
		if (si == null) {
			throw new IllegalStateException("not registered store item");
		}
		// Retries every 200 ms with no limit until the manager is idle and the call is on the main
		// thread.
		if (isBusy() || !isMainThread()) {
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					purchaseWithPayload(pid, callback, developerPayload, payload);
				}
			}, 200);
		} else {
			LogUtil2.logInfo(LOG_TAG, "purchaseItem() pid: " + pid);
			
			// Overwrites any earlier callback and request; only this purchase's callback is
			// reported by onStoreResult.
			resultCallback = callback;
			currentRequest = new PurchaseRequest(si);
			currentPayload = developerPayload;
			currentEtcData = payload;
			String checkingHistoryMessage = UiMessages.processingPurchaseMessage;
			// Shown after currentRequest is set, so {itemname} and {itemprice} resolve to this
			// item.
			showProcessing(checkingHistoryMessage);
			// On a fresh install with restoreBeforePurchase on, the queue becomes
			// [RestoreAllFromMarket, Purchase]. After a successful restore, onStoreResult saves
			// the history flag and starts the purchase.
			if (!hasRestoreHistory() && Config.restoreBeforePurchase) {
				queueRestoreAll(); // 구매 이전에 restore가 설정된 앱의 경우에 복구부터 시작한다.
			}
			pendingRequests.add(new Pair<PurchaseManager.RequestType, Object>(RequestType.Purchase, null));
			startNextRequest();
		}
	}

	/**
	 * Register all items
	 * @param specs
	 */
	public void registerItems(final Collection<StoreItem> specs) {
		// Skips null items and null or empty ids; a uid must be non-null because it is
		// upper-cased. Unlike registerItem, cached product details are not applied here.
		// Entitlements are not recomputed either, so restored records matching these uids count
		// only after the next refreshEntitlements.
		for (StoreItem spec : specs) {
			if (spec != null && spec.storeItemId != null) {
				if (!spec.storeItemId.equals("")) {
					itemsById.put(spec.storeItemId, spec);
					itemsByUid.put(spec.uid.toUpperCase(Locale.US), spec);
					LogUtil2.logDebug(LOG_TAG, "Register store_item_id: " + spec.storeItemId + " item_uid: " + spec.uid);
					for (int i = 0; i < spec.extraUids.size(); i++) {		
						LogUtil2.logDebug(LOG_TAG, "   - item_uid: " + spec.extraUids.get(i));
					}
				}
			}
		}
		rebuildPurchasedKeys();
	}
	
	/**
	 * consume purchased items
	 * @param records
	 * @param callback
	 */
	public void consumeItems(final Collection<ConsumableItem> records, final ConsumeCallback callback) {
		// Same 200 ms retry rule as purchases. The records are copied, so later changes to the
		// caller's collection do not affect this request.
		if (isBusy() || !isMainThread()) {
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					consumeItems(records, callback);
				}
			}, 200);
		} else {
			LogUtil2.logInfo(LOG_TAG, "consumeItems cnt:" + records.size());
			this.consumeCallback = callback;
			this.consumeItems = new ArrayList<ConsumableItem>(records);
			this.consumedResults = new ArrayList <ConsumableItem>();
			pendingRequests.add(new Pair<PurchaseManager.RequestType, Object>(RequestType.Consume, null));
			startNextRequest();
		}
	}
	
	/**
	 * 
	 * 주어진 아이템들의 상세 정보를 application context로 조회한다.
	 * 
	 * @param productIds actual store's product ids
	 * @param callback
	 */
	public void queryItemDetailsFor(final Collection<String> productIds, final ItemDetailsCallback callback) {
		// Always uses the application context, so dialogs tied to an activity cannot come from
		// this path.
		queryItemDetails(application.getApplicationContext(), productIds, callback);
	}

	/**
	 * 구매/복구 그리고 상태 변경 확인을 위한 등록하는  콜백 리스너  
	 * @param callback
	 */
	public void setStateListener(final StateListener callback) {
		this.stateListener = callback;
	}
	
	/**
	 * Called by the store UI when it is ready. While a ui is attached, startNextRequest dispatches
	 * to it instead of launching a new activity.
	 */
	protected void setUi(final PurchaseUi ui) {
		this.ui = ui;
	}

	public void queryAllItemDetails(final ItemDetailsCallback callback) {
		// Uses every registered storeItemId as the product id list.
		queryItemDetailsFor(itemsById.keySet(), callback);
	}

	public void restoreAll(final PurchaseCallback callback) {
		// Unlike a purchase, this shows no processing message before the restore starts.
		if (isBusy() || !isMainThread()) {
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					restoreAll(callback);
				}
			}, 200);
		} else {
			this.resultCallback = callback;
			this.queueRestoreAll();
			startNextRequest();
		}
	}
	

	@Deprecated
	public void addStoredRecord(PurchaseRecord record) {
		// Passes the record straight to storage without refreshing entitlements.
		storeCache.updatePayload(record);
	}
	
	protected void onStoreResult(ResultCode code, String message) {
		LogUtil2.logDebug(LOG_TAG, "onStoreActivityProcessing(): " + code);
		// Stays true when no callback is set, so result messages are shown by default.
		boolean callback = true;
		switch (requestType) {
			case Purchase:
			case Consume:
				hideProgress();
				break;
			case RestoreAllFromMarket:
				// A successful restore with more requests queued saves history and starts the next
				// request without running callbacks. The queued purchase's callback then reports
				// the final result.
				if (ResultCode.SUCCESS == code||ResultCode.SUCCESS_BUT_NO_PURCHASED_ITEM == code) {
					saveRestoreHistory(true);
					if (pendingRequests.size() > 0) {
						startNextRequest();
						return;
					}
				}
				// A failed restore falls through to the queue clear below, which drops a queued
				// purchase. The callback then receives the restore's failure code.
				hideProgress();
				break;
			// Results arriving while idle are ignored entirely.
			case None:
				return ;
			default:
				throw new IllegalStateException("not implemented for request type" + requestType);
		}
		// call callback
		pendingRequests.clear();
		// Only SUCCESS counts as success for consumption; the lists passed are consumedResults and
		// the requested items.
		if (requestType == RequestType.Consume) {
			if (consumeCallback != null) {
				callback = consumeCallback.onConsume(
						ResultCode.SUCCESS == code, consumedResults, consumeItems);
				consumeCallback = null;
			}
		} else {
			if (resultCallback != null) {		
				callback = resultCallback.onResult(code);
				resultCallback = null;
			}				
		}
		
		// A callback returning false skips both the message dialog and dismissDialog.
		if (!callback) {
			return;
		}
		
		// show message
		if (code == ResultCode.SUCCESS) {
			if (requestType == RequestType.Purchase) {
				if (message == null) {
					message = UiMessages.completePurchaseMessage;
				}
			} else if (requestType == RequestType.RestoreAllFromMarket) {
				if (message == null) {
					message = UiMessages.restoreSuccessMessage;
				}
			} else if (requestType == RequestType.Consume) {

			} else {
				throw new IllegalStateException("No implemented! bug");
			}
		} else {
			String alert = null;
			switch (code) {
			case ERROR_PURCHASE_CANCEL:
				alert = UiMessages.canceledPurchaseMessage; break;
			case ERROR_PURCHASED_ALREADY:
				// Entitlements are reloaded before the message, so isPurchased reflects the
				// store's view afterwards.
				this.refreshEntitlements();
				alert = UiMessages.alreadyPurchasedMessage; break;
			case ERROR_TIMEOUT:
				alert = UiMessages.networkFailMessage; break;
			case ERROR_MAINTENANCE:
				alert = UiMessages.maintenanceFailMessage; break;
			case SUCCESS_BUT_NO_PURCHASED_ITEM:
				alert = UiMessages.restoreFailMessage; break;
			case ERROR_ETC: default:
				alert = UiMessages.etcFailMessage; break;
			}
			if (message == null) {
				message = alert;
			}
		}

		// A null or empty message closes the ui without showing a dialog.
		if (message != null && message.length() > 0) {
			showConfirmDialog(message, dismissTask);
		} else {
			dismissDialog();
		}
	}

	/**
	 * 아이템 하나를 등록한다. 조회된 상세 정보가 있으면 localized 이름과 가격을 설정한다.
	 * @param spec
	 */
	public void registerItem(final StoreItem spec) {
		// Same null and empty-id filtering as registerItems. Cached details from an earlier query
		// are applied before storing, and keys are rebuilt after each item.
		if (spec != null && spec.storeItemId != null) {
			if (!spec.storeItemId.equals("")) {
				ProductDetail pd = productDetails.get(spec.storeItemId);
				if (pd != null) {
					spec.localizedName = pd.localizedName;
					spec.localizedPrice = pd.localizedPrice;					
				}
				itemsById.put(spec.storeItemId, spec);
				itemsByUid.put(spec.uid.toUpperCase(Locale.US), spec);
				LogUtil2.logDebug(LOG_TAG, "Register store_item_id: " + spec.storeItemId + " uid: " + spec.uid + " name: " + spec.name + " price: " + spec.price + " type: " + spec.type);
				for (int i = 0; i < spec.extraUids.size(); i++) {		
					LogUtil2.logDebug(LOG_TAG, "   - item_uid: " + spec.extraUids.get(i));
				}

				rebuildPurchasedKeys();
			}
		}
	}
	
	/**
	 * 
	 * 복구 작업을 여부를 preference에 설정한다.
	 *  
	 * @param has
	 */
	public void saveRestoreHistory(final boolean has) {
		SharedPreferences sp = instance.application
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean(KEY_RESTORE_HISTORY, has);
		// commit writes synchronously, so hasRestoreHistory sees the new value as soon as this
		// returns.
		e.commit();		
	}
	
	/**
	 * Does nothing while no ui is attached.
	 */
	protected void showProcessing(final String message) {
		String message2 = replacePlaceholders(message);
		if (ui != null) {
			ui.showMessage(message2);
		}
	}

	/**
	 * add pending entitlements
	 * @param spids
	 */
	public void addPendingEntitlements(final Collection<String> spids) {
		// Each id becomes a never-expiring entitlement with quantity 1, and a repeated id replaces
		// the earlier entry. Entitlements are refreshed once after the whole batch.
		for (String spid : spids) {
			Entitlement ent = new Entitlement(spid, 1, StoreStorage.NEVER_EXPIRES);
			pendingEntitlements.put(spid, ent);
		}
		refreshEntitlements();
	}

	//-------------------------------------------------------------
	// getters
	//-------------------------------------------------------------
	/**
	 * @return instance of store type
	 */
	public StoreType getStoreType() {
		return this.storeType;
	}
	
	/**
	 * @param pid
	 * @return a store item of pid
	 */
	public StoreItem getStoreItem(final String pid) {
		return this.itemsById.get(pid);
	}
	
	/**
	 * @return store cache
	 */
	public StoreStorage getStoreCache() {
		return this.storeCache;
	}
	
	/**
	 * @param pid
	 * @return product detail of pid
	 */
	public ProductDetail getProductDetail(final String pid) {
		return this.productDetails.get(pid);
	}

	public boolean hasRestoreHistory() {
		return readRestoreHistory();
	}
	/** 
	 * get whether item purchased or not
	 * @param pid
	 * @return true if purchased, else false
	 */
	public boolean isPurchased(final String pid) {
		// Checks three ways in order: a live entitlement, the item's uid as a purchased key, then
		// all extra uids as keys. With extraUids ["A","B"] and only "A" purchased, count is 1 of
		// 2, giving false; an empty list gives count 0, also false. The id must be registered,
		// because the item is dereferenced.
		boolean result = entitlementsById.containsKey(pid);
		if (!result) {
			StoreItem si = itemsById.get(pid); 
			if (containsPurchasedKey(si.uid)) {
				result = true;
			} else {
				int count = 0;
				for (String uid : si.extraUids) {
					if (containsPurchasedKey(uid)) {
						count++;
					}
				}
				if (count > 0) {
					if (count == si.extraUids.size()) {
						result = true;
					}
				}
			}
		}
		return result;
	}
	
	public boolean readRestoreHistory() {
		SharedPreferences sp = instance.application
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to false when no restore has ever succeeded.
		return sp.getBoolean(KEY_RESTORE_HISTORY, false);
	}

	/**
	 * 구매된 키를 포함하고 있는가?
	 * @param key
	 * @return 구매된 key를 포함하고 있다면 true else false
	 */
	public boolean containsPurchasedKey(final String key) {
		// Exact, case-sensitive match against uids as they were registered.
		return purchasedKeys.contains(key);
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases the activity reference and closes storage when the instance is collected.
		releaseResources();
		super.finalize();
	}


	/**
	 * add a pending entitlement
	 * @param spid
	 */
	public void addPendingEntitlement(final String spid) {
		// Same as addPendingEntitlements for a single id, with a full refresh afterwards.
		Entitlement ent = new Entitlement(spid, 1, StoreStorage.NEVER_EXPIRES);
		pendingEntitlements.put(spid, ent);
		refreshEntitlements();
	}
	
	protected boolean isUiShowing() {
		return ui != null ? ui.isShowing() : false;
	}

	protected void hideProgress() {
		if (ui != null) {
			ui.hideDialog();
		}
	}

	/**
	 * Purchase an item
	 * @param pid
	 */
	public void purchaseById(final String pid) {
		// No callback is set, so onStoreResult always shows the result message.
		purchase(pid, null, null);
	}
	
	//-------------------------------------------------------------
	// Internal - callback
	//-------------------------------------------------------------
	protected String replacePlaceholders(String message2) {
		// The message must be non-null, because it is copied before substitution.
		String newMessage = new String(message2);
		String name = "", price = "";
		if (currentRequest != null) {
			name = currentRequest.name;
			price = currentRequest.price;
		}
		newMessage = newMessage.replace(PLACEHOLDER_ITEM_NAME, name);
		newMessage = newMessage.replace(PLACEHOLDER_ITEM_PRICE, price);
		return newMessage;
	}

	public void clearItems() {
		// Only registrations are removed; entitlements stay, but purchasedKeys ends up empty
		// because no item is registered.
		itemsById.clear();
		itemsByUid.clear();
		rebuildPurchasedKeys();
	}
	
	//-------------------------------------------------------------
	// Public Query
	//-------------------------------------------------------------
	/**
	 * get all purchased keys
	 * @return a Set instance of purchased keys
	 */
	public Set<String> getPurchasedKeys() {
		// Returns a copy, so callers cannot change the internal set.
		return new HashSet<String> (purchasedKeys);
	}

	/**
	 * get all entitlement ids
	 * @return a copied Set instance of entitlement ids
	 */
	public Set<String> getEntitlementIds() {
		return new HashSet<String>(entitlementsById.keySet());
	}

	public Set<Entitlement> getEntitlements() {
		return new HashSet<Entitlement>(entitlementsById.values());
	}
	
	@Deprecated
	public Collection<PurchaseRecord> getStoredRecords() {
		return storeCache.getHistory();
	}
	
	public Set<String> getPurchasedItemIds() {
		// Owned ids only: pending entitlements and the expiry filter are not applied here.
		return new HashSet<String>(ownedEntitlements.keySet());
	}
	
	//-------------------------------------------------------------
	// Internal
	//-------------------------------------------------------------
	protected void refreshEntitlements() {
		entitlementsById.clear();
		ownedEntitlements.clear();
		Collection<Entitlement> list = storeCache.getQuantities();

		// A restored record counts only when its upper-cased storedUid matches a registered uid,
		// and only single permanent items become owned. Unmatched records are logged and kept for
		// later refreshes.
		for (RestoredRecord rec : restoredRecords) {
			String storedUid = rec.storedUid.toUpperCase(Locale.US);
			StoreItem item = itemsByUid.get(storedUid);
			if (item == null) {
				Log.e(LOG_TAG, "storedUID : " + storedUid + " is not registered.");
			} else {
				// uid and itemId are filled once from the first matching item and kept.
				// Re-registering that uid under another storeItemId does not update the record.
				if (rec.uid == null) {
					rec.uid = item.uid;
					rec.itemId = item.storeItemId;
				}
				if (item.type == ItemType.SINGLE_PERMANENCY_ITEM) {
					Entitlement ent = new Entitlement(rec.itemId, 1, StoreStorage.NEVER_EXPIRES);
					ownedEntitlements.put(ent.productId, ent);
				}
			}
		}
		
		// Storage quantities are added after restored records, so they replace an entry with the
		// same product id.
		for (Entitlement ent : list) {
			ownedEntitlements.put(ent.productId, ent);
		}
		
		HashMap<String, Entitlement> merged = new HashMap<String, Entitlement>();
		merged.putAll(ownedEntitlements);
		// Pending entries go in last and win over owned entries with the same id.
		merged.putAll(pendingEntitlements);
		Date now = new Date();
		
		for (Entitlement ent : merged.values()) {
			// Only entitlements that expire later than now go into entitlementsById.
			if (ent.expiresAt.after(now)) {
				entitlementsById.put(ent.productId, ent);
			}
		}
		// Keys are rebuilt before the listener runs, so listeners see the updated ownership and
		// purchased keys.
		rebuildPurchasedKeys();
		if (stateListener != null) {
			stateListener.onChanged();
		}
		
		savePurchaseState();
	}
	
	protected void rebuildPurchasedKeys() {
		purchasedKeys.clear();
		// Entitlements without a registered item add no keys.
		for (String productId : getEntitlementIds()) {
			StoreItem si = itemsById.get(productId);
			if (si != null) {
				if (si.uid != null) {
					purchasedKeys.add(si.uid);
				}
				purchasedKeys.addAll(si.extraUids);
			}
		}
	}
	
	protected boolean isBusy() {
		// Depends only on requestType, which stays set until finishRequest returns it to None.
		return requestType != RequestType.None;
	}
	
	protected RequestType getRequestType() {
		return requestType;
	}

	/**
	 * 대기 중인 다음 요청을 시작한다.
	 */
	protected void startNextRequest() {
		// The queue must not be empty here, otherwise get(0) throws.
		Pair<RequestType, Object> n = pendingRequests.get(0);
		pendingRequests.remove(0);
		StoreLibrary li = loadStoreLibrary();
		
		Intent intent = new Intent(activityRef.get(), li.getStoreClass(application));
		requestType = n.first;
		requestPayload = n.second;
		// if ui is not created, startActivity
		busy = false;
		if (ui != null) {
			dispatchUiAction();
		} else {
			// Without an attached ui, the activity set through setActivity is required.
			// overridePendingTransition(0, 0) suppresses the transition animation.
			activityRef.get().startActivity(intent);
			activityRef.get().overridePendingTransition(0, 0);
		}
	}

	public void restoreSilently() {
		// With no callback, onStoreResult still shows the success or failure dialog.
		restoreAll((PurchaseCallback) null);
	}
	
	protected void dispatchUiAction() {
		// Posts at most once per request; busy blocks repeats until startNextRequest or
		// finishRequest clears it.
		if (requestType != RequestType.None && !busy) {
			busy = true;
			mainHandler.post(new Runnable() {
				public void run() {
					switch (requestType) {
					case Purchase:
						hideProgress();
						 // unconsumeble 일 경우에 이미 구매한 경우에
						if ( (currentRequest.type != ItemType.COUNTABLE_ITEM)  && isPurchased(currentRequest.storeItemId)) { 
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									PurchaseManager.this.
									onStoreResult(ResultCode.ERROR_PURCHASED_ALREADY, null); 
								}
							});
						} else {
							if (Config.confirmBeforePurchase) {
								final String message = replacePlaceholders(UiMessages.confirmPurchaseMessage);
								new AlertDialog.Builder(ui.getActivity())
								.setTitle(R.string.ssiap_popup_title_confirm)
								.setMessage(message)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										// Logs a pay_btn_cancel event with the item uid and time,
										// then closes the ui. onStoreResult is not called here, so
										// the purchase callback is not invoked.
										try {
											JSONObject params = new JSONObject();
											params.put("event", "pay_btn_cancel");
											params.put("uid", currentRequest.uid);
											params.put("time", WebLog.getTimestamp());
											WebLog.getInstance().enqueueLog(params.toString());
										} catch (JSONException ignored) {
											LogUtil2.logErrorWithThrowable(LOG_TAG, "", ignored);
										}
										dismissDialog();
									}
								})
								.setNegativeButton(R.string.ssiap_btn_no, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The No button takes the same path as cancelling.
										try {
											JSONObject params = new JSONObject();
											params.put("event", "pay_btn_cancel");
											params.put("uid", currentRequest.uid);
											params.put("time", WebLog.getTimestamp());
											WebLog.getInstance().enqueueLog(params.toString());
										}catch (JSONException ignored) {
											LogUtil2.logErrorWithThrowable(LOG_TAG, "", ignored);
										}
										dismissDialog();
									}
								}).setPositiveButton(R.string.ssiap_btn_yes, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Logs pay_btn_ok before handing the request and developer
										// payload to the store UI.
										try {
											JSONObject params = new JSONObject();
					                        params.put("event", "pay_btn_ok");
					                        params.put("uid", currentRequest.uid);
					                        params.put("time", WebLog.getTimestamp());
					                        WebLog.getInstance().enqueueLog(params.toString());
										} catch (JSONException e) {
											LogUtil2.logErrorWithThrowable(LOG_TAG,"",e);
										}
			
										ui.startPurchase(currentRequest, currentPayload);
									}
								}).show();								
							} else {
								// With confirmation turned off, the purchase starts immediately.
								ui.startPurchase(currentRequest, currentPayload);
							}
						}
						break;
					case Consume:
						ui.startConsume(consumeItems);
						break;
					case RestoreAllFromMarket:
						ui.startRestore();
						break;
					default:
						break;
					}
				}
			});
		}
	}

	protected void finishRequest() {
		// Throws if requests are still queued. hideProgress runs before ui is cleared, since it
		// needs the ui to close the dialog.
		if (pendingRequests.size() > 0) {
			throw new IllegalStateException("bug");
		}
		requestType = RequestType.None;
		hideProgress();
		busy = false;
		ui = null;
	}

	//-----------------------------------------------------------------
	// State
	//-----------------------------------------------------------------
	protected static enum RequestType {
		/**
		 * Idle state; isBusy is false only here.
		 */
		None,
		Purchase,
		RestoreAllFromMarket,
		Consume,
	}
	
	public void dismissDialog() {
		// Reads ui when the post runs, so a ui detached before then is not finished.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (ui != null) {
					ui.finishUi();
				}
			}
		});
	}

	public PurchaseRequest getCurrentRequest() {
		return currentRequest;
	}

	public JSONObject getCurrentEtcData() {
		return currentEtcData;
	}

	public ArrayList<ConsumableItem> getConsumableItems() {
		// Returns countable purchases straight from storage, not from the entitlement maps.
		return storeCache.getCountablePurchases();
	}
	
	//-------------------------------------------------------------
	// UI
	//-------------------------------------------------------------
	protected interface PurchaseUi {
		/**
		 * isShowing backs isUiShowing, hideDialog closes progress and showMessage shows processing
		 * text. The start methods run requests, finishUi is reached through dismissDialog, and
		 * getActivity supplies the owner of every dialog built here.
		 */
		boolean isShowing();
		void hideDialog();
		void showMessage(String message);
		void startPurchase(PurchaseRequest request, JSONObject developerPayload);
		void startConsume(Collection<ConsumableItem> items);
		void startRestore();
		void startQuery(Context context, Collection<String> productIds, ItemDetailsCallback callback);
		void finishUi();
		Activity getActivity();
	}
}
