/*
 * Runs the store billing flow for PurchaseManager as an activity that serves as its PurchaseUi.
 * Only purchases of countable items are supported; query, restore and consume requests throw
 * IllegalStateException. onCreate registers the activity with PurchaseManager and builds a
 * BillingHelper, and onResume starts billing setup once, dispatching pending UI actions when setup
 * finishes. A purchase first checks the inventory for an unconsumed purchase of the same item and
 * consumes it if found. It then launches the purchase flow, whose listener records, logs and
 * consumes the new purchase before reporting the result.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collection;

import kr.co.sysavan.ssiap.PurchaseManager.ConsumableItem;
import kr.co.sysavan.ssiap.PurchaseManager.ItemType;
import kr.co.sysavan.ssiap.PurchaseManager.PurchaseRequest;
import kr.co.sysavan.ssiap.PurchaseManager.PurchaseUi;
import kr.co.sysavan.ssiap.PurchaseManager.ResultCode;
import kr.co.sysavan.ssiap.PurchaseManager.UiMessages;
import kr.co.sysavan.ssiap.billing.BillingHelper;
import kr.co.sysavan.ssiap.billing.BillingResult;
import kr.co.sysavan.ssiap.billing.Inventory;
import kr.co.sysavan.ssiap.b.ItemStatus.ItemState;
import kr.co.sysavan.ssiap.billing.Purchase;
import kr.co.sysavan.ssiap.a.PurchaseStore;
import kr.co.sysavan.sspatcher.LogUtil2;
import kr.co.sysavan.sspatcher.WebLog;

import org.json.JSONException;
import org.json.JSONObject;


@Deprecated
public class GoogleStoreForComico extends Activity implements PurchaseUi {
	private static final String LOG_TAG = "GoogleStoreCompat";

	/**
	 * 10 * 60 * 1000 = 600000 ms, so timeoutTask fires ten minutes after it is posted.
	 */
	public static final long TIMEOUT_MS = 10 * 60 * 1000;

	/**
	 * Same value as the literal 10001 passed to launchPurchaseFlow in startPurchase.
	 */
	static final int REQUEST_CODE_PURCHASE = 10001;
	
	/**
	 * Bound to the main looper: billing results are posted here, and the timeout is scheduled and
	 * removed through it.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	BillingHelper billingHelper;
	
	PurchaseStore purchaseStore;

	ProgressController controller = new ProgressController();
	
	/**
	 * Set in onStop and saved across recreation. Once it is true, every later onStart schedules
	 * the timeout.
	 */
	boolean flagOnStop = false;
	
	/**
	 * Ordinals are written to the saved-state bundle, so reordering these constants changes what a
	 * restored activity reads.
	 */
	enum SetupState {
		Ready,
		StartSetup,
		Done
	}
	
	SetupState setupState = SetupState.Ready;
	
	/**
	 * Posted by onStart and removed only by closeFlow. When it fires, it hides progress and
	 * reports ERROR_TIMEOUT.
	 */
	Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			PurchaseManager mgr = PurchaseManager.getInstance();
			mgr.hideProgress();
			mgr.onStoreResult(ResultCode.ERROR_TIMEOUT, null);
		}
	};
	
	private boolean finished = false;
	/**
	 * The finished flag makes the timeout removal and finishRequest happen once, even when both
	 * onPause (while finishing) and onDestroy call this.
	 */
	private void closeFlow() {
		if ( !finished ) {
			finished = true;
			mainHandler.removeCallbacks(timeoutTask);
			PurchaseManager.getInstance().finishRequest();
		}
	}

	BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase) {
			LogUtil2.logDebug(LOG_TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// Failures are mapped from the billing response code. Any code not listed becomes
			// ERROR_ETC.
			ResultCode code = ResultCode.ERROR_ETC;
			if (result.isFailure()) {
				LogUtil2.logError(LOG_TAG, "Error purchasing: " + result);
				switch ( result.getResponseCode() ) {
				case 7:
					code = ResultCode.ERROR_PURCHASED_ALREADY;
					LogUtil2.logError(LOG_TAG, "Developer bug!!!!");
					break;
				case 1:
				case -1005:
					code = ResultCode.ERROR_PURCHASE_CANCEL;
					// A cancelled purchase is logged as an lb_btn event with the current request's
					// uid.
					try {
						JSONObject logData = new JSONObject();
						logData.put("event", "lb_btn");
						logData.put("uid", PurchaseManager.getInstance().getCurrentRequest().uid);
						logData.put("time", WebLog.getTimestamp());
						WebLog.getInstance().enqueueLog(logData.toString());
					} catch (JSONException e) {
						LogUtil2.logErrorWithThrowable(LOG_TAG, "", e);
					}
					break;
				default:
					code = ResultCode.ERROR_ETC;
				}
				
				PurchaseManager.getInstance().onStoreResult(code, null);
				
				// Entitlements are refreshed only for the mapped codes, not for ERROR_ETC.
				if ( code != ResultCode.ERROR_ETC ) {
					PurchaseManager.getInstance().refreshEntitlements();
				}
			} else {
				code = ResultCode.SUCCESS;
				
				// The purchase is recorded as PURCHASED in the store cache before it is consumed.
				purchaseStore.addPurchaseAndCount(purchase.getOrderId(), purchase.getProductId(), ItemState.PURCHASED, purchase.getPurchaseTime(), purchase.getDeveloperPayload());

				PurchaseRequest request = PurchaseManager.getInstance().getCurrentRequest();
				// The request's payload is replaced with the order id, which the rb_btn log below
				// also sends as tid.
				request.payload = purchase.getOrderId();

				try {
					JSONObject logData = new JSONObject();
					logData.put("event", "rb_btn");
					logData.put("uid", request.uid);
					logData.put("tid", purchase.getOrderId());
					logData.put("sid", request.storeItemId);
					logData.put("time", WebLog.getTimestamp());
					WebLog.getInstance().enqueueLog(logData.toString());
				} catch (JSONException e) {
					LogUtil2.logErrorWithThrowable(LOG_TAG, "", e);
				}
				
				// The consume result is only logged. SUCCESS is reported and entitlements are
				// refreshed on the main thread whether or not the consume succeeded.
				billingHelper.consume(purchase, new BillingHelper.ConsumeListener() {
					@Override
					public void onConsumeFinished(Purchase purchase, BillingResult result) {
						LogUtil2.logInfo(LOG_TAG, "consume after purchase : " + result.isSuccess());
						
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								PurchaseManager.getInstance().onStoreResult(ResultCode.SUCCESS, null);
								PurchaseManager.getInstance().refreshEntitlements();
							}
						});
					}
				});
			}
		}
	};
	
	@Override
	public void startQuery(Context context, Collection<String> productIds, PurchaseManager.ItemDetailsCallback callback) {
		throw new IllegalStateException("Not supported");
	}
	
	@Override
	public void startRestore() {
		throw new IllegalStateException("Not support restoreAll()");
	}

	@Override
	public void startConsume(Collection<ConsumableItem> items) {
		throw new IllegalStateException("Not support consume()");
	}
	
	@Override
	public void startPurchase(final PurchaseRequest request, JSONObject etcData) {
		// Other item types throw before any progress dialog is shown or billing call is made.
		if ( request.type != ItemType.COUNTABLE_ITEM ){
			throw new IllegalStateException("Only support countable item");
		}

		JSONObject pl = new JSONObject();
		// The developer payload JSON carries uid, a fixed store name and etcData. An exception
		// from put is ignored, which leaves the later keys out of the payload.
		try {
			pl.put("uid", request.uid);
			pl.put("store", "googlemarket");
			pl.put("etcdata", etcData);
		} catch (Exception e) {}
		request.devPayload = pl.toString();
		
		// Progress is shown before the asynchronous query. Each failure branch below reports
		// through onStoreResult.
		PurchaseManager.getInstance().showProcessing(UiMessages.processingPurchaseMessage);
		
		// an unconsumed earlier purchase of the same item is consumed before buying again
		ArrayList<String> skuList = new ArrayList<String>();
		// The store item id is used as the product id for both the inventory query and the purchase.
		skuList.add(request.storeItemId);
		billingHelper.queryInventoryAsync(false, skuList, new BillingHelper.InventoryListener() {
			@Override
			public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
				LogUtil2.logDebug(LOG_TAG, "QueryInventory for consume finished.  result: " + result);
				// The query result is handled on the main thread, where the purchase flow is
				// launched from this activity.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (result.isSuccess()) {
							Purchase inv = inventory.getPurchase(request.storeItemId);
							if ( inv == null ) {
								billingHelper.launchPurchaseFlow(GoogleStoreForComico.this, request.storeItemId, 10001, purchaseListener, request.devPayload);
							} else {
								billingHelper.consume(inv, new BillingHelper.ConsumeListener() {
									@Override
									public void onConsumeFinished(final Purchase purchase, final BillingResult result) {
										// The relaunch waits 200 ms after the consume. A failed
										// consume reports ERROR_ETC instead of buying.
										mainHandler.postDelayed(new Runnable() { 
											@Override
											public void run() {
												if(result.isSuccess()) {
													billingHelper.launchPurchaseFlow(GoogleStoreForComico.this, request.storeItemId, 10001, purchaseListener, request.devPayload);
												} else {
													PurchaseManager.getInstance().onStoreResult(ResultCode.ERROR_ETC, null);
												}
											}
										}, 200);
									}
								});
							}										
						} else {
							PurchaseManager.getInstance().onStoreResult(ResultCode.ERROR_ETC, null);
						}
					}
				});
			}
		});	
	}
	
	@Override
	public void showMessage(String message) {
		controller.show(this, message);
	}

	@Override
	public void hideDialog() {
		controller.dismiss();
	}

	@Override
	public boolean isShowing() {
		return controller.isShowing();
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void finishUi() {
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil2.logDebug(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

	    // A result the billing helper does not handle is passed to the superclass and also
	    // reported as ERROR_ETC.
	    if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
	        super.onActivityResult(requestCode, resultCode, data);	        
	        PurchaseManager.getInstance().onStoreResult(ResultCode.ERROR_ETC, null);
	    } else {
	        LogUtil2.logDebug(LOG_TAG, "onActivityResult handled by IABUtil.");
	    }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
	    super.onConfigurationChanged(newConfig);
		LogUtil2.logInfo(LOG_TAG, "onConfigurationChanged " + newConfig.toString());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil2.logInfo(LOG_TAG, "onCreate " + savedInstanceState);

		// When a window exists, the title bar is removed and the background cleared before
		// super.onCreate.
		Window window = getWindow();
		if ( window != null ) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			window.setBackgroundDrawable(null);
		}
		super.onCreate(savedInstanceState);
		
		PurchaseManager.getInstance().setUi(this);
		
		// Passing the saved bundle lets the helper read back what it wrote in onSaveInstanceState.
		billingHelper = new BillingHelper(this, PurchaseManager.Config.storeServerUrl, savedInstanceState);
		
		billingHelper.setPurchaseListener(purchaseListener);
		
		billingHelper.setDebugLogging(LogUtil2.enabled);
		
		// The store cache must be a PurchaseStore; any other type makes this cast throw
		// ClassCastException.
		purchaseStore = (PurchaseStore) PurchaseManager.getInstance().getStoreCache();

		controller.restoreProgress(this, savedInstanceState);
		
		if ( savedInstanceState != null ) {
			flagOnStop = savedInstanceState.getBoolean("mFlagOnStop", false);
			// Restores the ordinal saved by onSaveInstanceState. A missing key gives 0, which is
			// Ready.
			setupState = SetupState.values()[savedInstanceState.getInt("mSetupState", 0)];
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil2.logInfo(LOG_TAG, "onDestory");

		if (billingHelper != null) billingHelper.dispose();
		billingHelper = null;

		// Finishes the flow here if onPause did not already do so while finishing.
		closeFlow();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil2.logInfo(LOG_TAG, "onPause " + isFinishing());
		if (isFinishing()) {
			closeFlow();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		
		// Setup starts only from Ready. StartSetup and Done, including values restored from saved
		// state, skip it.
		if ( setupState == SetupState.Ready ) {
			setupState = SetupState.StartSetup;
			billingHelper.startSetup(new BillingHelper.SetupListener() {
				@Override
				public void onSetupFinished(BillingResult result) {
					LogUtil2.logDebug(LOG_TAG, "Setup finished.");
					setupState = SetupState.Done;
					// Pending UI actions are dispatched once setup ends, even when setup failed; a
					// failure is only logged.
					PurchaseManager.getInstance().dispatchUiAction();
					if ( !result.isSuccess() ) {
						LogUtil2.logError(LOG_TAG, "Problem setting up in-app billing: " + result);
					}
				}
			});
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		LogUtil2.logInfo(LOG_TAG, "onSaveInstanceState");
		
		// The keys written here match those read back in onCreate.
		controller.saveState(bundle);
	
		bundle.putBoolean("mFlagOnStop", flagOnStop);
		bundle.putInt("mSetupState", setupState.ordinal());
		
		billingHelper.saveInstanceState(bundle);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// returning from a stop arms the timeout for the pending store flow
		if ( flagOnStop ) {
			LogUtil2.logInfo(LOG_TAG, "onStart");
			
			// Each onStart after a stop posts another ten-minute timeout, and only closeFlow
			// removes it.
			mainHandler.postDelayed(timeoutTask, TIMEOUT_MS);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saved in onSaveInstanceState, so a recreated activity still arms the timeout on its next
		// start.
		flagOnStop = true;
	}	
}
