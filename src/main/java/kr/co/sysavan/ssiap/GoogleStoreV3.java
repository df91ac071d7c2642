/*
 * Runs Google Play in-app billing inside an activity that registers itself with PurchaseManager as
 * its PurchaseUi in onCreate and offers startPurchase, startRestore, startConsume and startQuery.
 * Billing setup begins once in onResume, and purchase, restore and consume report ERROR_ETC until
 * that setup has succeeded. Those three use the activity's shared BillingHelper, keep the local
 * PurchaseDatabase in step with what the store returns and end in PurchaseManager.onStoreResult,
 * while startQuery uses a short-lived helper of its own. Setup state, the stop flag and the
 * progress text survive recreation through the saved Bundle, and a ten-minute timer armed after a
 * stop reports ERROR_TIMEOUT unless the activity finishes first.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import kr.co.sysavan.ssiap.PurchaseManager.ConsumableItem;
import kr.co.sysavan.ssiap.PurchaseManager.ItemDetailsCallback;
import kr.co.sysavan.ssiap.PurchaseManager.ProductDetail;
import kr.co.sysavan.ssiap.PurchaseManager.PurchaseRequest;
import kr.co.sysavan.ssiap.PurchaseManager.PurchaseUi;
import kr.co.sysavan.ssiap.PurchaseManager.ResultCode;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItem;
import kr.co.sysavan.ssiap.PurchaseManager.UiMessages;
import kr.co.sysavan.ssiap.a.PurchaseDatabase;
import kr.co.sysavan.ssiap.b.BillingException;
import kr.co.sysavan.ssiap.billing.BillingHelper;
import kr.co.sysavan.ssiap.billing.BillingResult;
import kr.co.sysavan.ssiap.billing.Inventory;
import kr.co.sysavan.ssiap.b.ItemStatus.ItemState;
import kr.co.sysavan.ssiap.billing.Purchase;
import kr.co.sysavan.ssiap.billing.SkuDetails;
import kr.co.sysavan.sspatcher.LogUtil2;
import kr.co.sysavan.sspatcher.WebLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleStoreV3 extends Activity implements PurchaseUi
{
	private static final String logTag = "GoogleStoreV3";
	/**
	 * Static and bound to the main looper, so posted results and the timeout run on the UI thread
	 * whatever thread posts them.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Request code for the purchase screen; its activity result reaches onActivityResult and is
     * forwarded to the helper.
     */
    static final int purchaseRequestCode = 10001;
	
    BillingHelper iabHelper;
	PurchaseDatabase purchaseStore;

	/**
	 * Set in onStop and saved across recreation; onStart arms the timeout only when it is true, so
	 * the timer starts on a start that follows a stop, not on the first one.
	 */
	boolean wasStopped = false;
	
	/**
	 * Ten minutes in milliseconds, 10 * 60 * 1000 = 600000; the timeout event logs it divided by
	 * 1000, as timeout=600.
	 */
	public static final long timeoutMillis = 10 * 60 * 1000;
	
	/**
	 * Moves from Ready to StartSetup when onResume begins setup, then to Done in the setup
	 * callback; it is saved by ordinal, so reordering the constants changes what a restored Bundle
	 * means.
	 */
	enum SetupState
	{
		Ready,
		StartSetup,
		Done		
	};
	SetupState setupState = SetupState.Ready;
	/**
	 * Meaningful only once setupState is Done; it is false both before setup and after a failed
	 * one.
	 */
	boolean setupSuccess = false;
	
	ProgressController progressHelper;
	
	/**
	 * Posted by onStart after a stop and removed only by cancelTimeout; if it runs, it queues an
	 * err/timeout event, hides progress and reports ERROR_TIMEOUT with no data.
	 */
	Runnable timeoutRunnable = new Runnable() {
        @Override
		public void run()
		{
        	try{
				JSONObject js = new JSONObject();
				js.put("event", "err");
				js.put("type", "timeout");
				js.put("msg1", String.format(Locale.US, "timeout=%d", timeoutMillis/1000) );
				js.put("time",WebLog.getTimestamp());
				WebLog.getInstance().enqueueLog(js.toString());
        	}catch (JSONException e) {
        		LogUtil2.logErrorWithThrowable(logTag, "", e);
			}
        	PurchaseManager.getInstance().hideProgress();
        	PurchaseManager.getInstance().onStoreResult(ResultCode.ERROR_TIMEOUT, null);
		}
	};
	
	/**
	 * Makes cancelTimeout run its body once, though both a finishing onPause and onDestroy call
	 * it, so finishRequest is called a single time.
	 */
	private boolean finished = false;
	
	private void cancelTimeout()
	{
		if (!finished)
		{
			finished = true;
			
			mainHandler.removeCallbacks(timeoutRunnable);
			PurchaseManager.getInstance().finishRequest();
		}
	}

	/**
	 * True only after the setup callback has run with success; onResume never restarts setup once
	 * the state is Done, so a failed setup keeps this false.
	 */
	private boolean isSetupDone()
	{
		return (setupState == SetupState.Done && setupSuccess);
	}

	//-----------------------------------------------------------------------
	
	@Override
	public void startRestore()
	{
		// Posting the error rather than calling onStoreResult directly delivers it on the main
		// thread after startRestore has already returned.
		if (!isSetupDone())
		{
			mainHandler.post(new Runnable() {
                @Override
				public void run() {
					PurchaseManager.getInstance().onStoreResult(ResultCode.ERROR_ETC, null);
				}
			});
			return;
		}
        
		PurchaseManager.getInstance().showProcessing(UiMessages.checkingHistoryMessage);
		
		// Passes false and no id list; inventoryListener then rebuilds the local store from the
		// purchases in the returned inventory.
		iabHelper.queryInventoryAsync(false, null, inventoryListener);
	}

	/**
	 * Fetches localized name, price, currency code and product id for the requested ids through a
	 * separate BillingHelper on the application context, independent of this activity's setup
	 * state, and disposes that helper once the callback has the result.
	 */
	@Override
	public void startQuery(final Context context, final Collection<String> collection,
			final ItemDetailsCallback callback)
	{
		final BillingHelper helper = new BillingHelper(context.getApplicationContext(), PurchaseManager.Config.storeServerUrl, null);
		
		helper.setDebugLogging(LogUtil2.enabled);
		
		final Runnable finishRunnable = new Runnable() {
            @Override
			public void run() {
				// An IllegalArgumentException from dispose is caught and printed so it does not
				// escape the billing callback.
				try {
					helper.dispose();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		};

		helper.startSetup(new BillingHelper.SetupListener() {
            @Override
			public void onSetupFinished(final BillingResult result) {

				LogUtil2.logDebug(logTag, "Setup finished. " + result.isSuccess());
				
				if (!result.isSuccess()) {
					if (callback != null) {
						callback.onDetails(false, null);
						finishRunnable.run();
					}
				} else {
					final ArrayList<String> list = new ArrayList<String>(
							collection);

					helper.queryInventoryAsync(true, 
							list, 
							new BillingHelper.InventoryListener()
							{
		                        @Override
								public void onQueryInventoryFinished(BillingResult innerResult, Inventory inventory)
								{
									// Stays null when the query fails, so the callback gets
									// (false, null); on success it has one entry per id with
									// details, e.g. ids a and b with details only for a give a
									// one-entry map and success true.
									HashMap<String, ProductDetail> map = null;

									LogUtil2.logError(logTag, "onQueryInventoryFinished: " + innerResult.toString());
									
									if (innerResult.isSuccess())
									{
										map = new HashMap<String, ProductDetail>();
										for(String sid : (ArrayList<String>)list)
										{
											SkuDetails skuDet = inventory.getSkuDetails(sid);
											if (skuDet != null)
											{
												LogUtil2.logInfo(logTag, sid + " : " + skuDet.getLocalizedName() + " " + skuDet.getLocalizedPrice());
												
												map.put(sid, 
														new ProductDetail(
																skuDet.getLocalizedName(),
																skuDet.getLocalizedPrice(),
																skuDet.getCurrencyCode(),
																skuDet.getStoreProductId()																	
																));													
											}
											else
											{
												LogUtil2.logError(logTag, sid + " : no info");
											}
										}
									}

									if (callback != null)
									{
										callback.onDetails(innerResult.isSuccess(), map);
									}
									
									finishRunnable.run();
								}
							});
				}
			}
		});
	}

    /**
     * Rebuilds the local purchase store from an inventory: it clears it, saves each purchase with
     * state 0 as PURCHASED, and returns the number of purchases in any state. For three purchases
     * of which one has state 1, two are saved and 3 is returned, so the restore still reports
     * SUCCESS.
     */
    private int grantOwnedItems(Inventory inventory)
    {
    	purchaseStore.clearStore();
    	List<Purchase> purchases = inventory.getAllPurchases();
    	for (Purchase pur : purchases) {
    		LogUtil2.logDebug(logTag, "  - " + pur.getProductId() + " " + pur.getPackageName() + " " + pur.getPurchaseState());
    		if (pur.getPurchaseState() == 0)
    		{
    			purchaseStore.saveItem(pur.getOrderId(), pur.getProductId(), ItemState.PURCHASED, pur.getPurchaseTime(), pur.getDeveloperPayload(),
    					pur.getPurchaseData(), pur.getDataSignature());
    		}
    	}
    	
    	return purchases.size();
    }
    
    @Override
	public void showMessage(String msg)
	{
		progressHelper.show(this, msg);
	}

    /**
     * Receives the restore query from startRestore: a failure queues a failed_to_query_inventory
     * event and reports ERROR_ETC; a success rebuilds the store and reports SUCCESS, or
     * SUCCESS_BUT_NO_PURCHASED_ITEM when the inventory has no purchases.
     */
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory)
        {
            LogUtil2.logDebug(logTag, "Query inventory finished.");

            ResultCode code = ResultCode.ERROR_ETC;
            
            if (result.isFailure()) {
                LogUtil2.logError(logTag, "Failed to query inventory: " + result);

				try{
					JSONObject js = new JSONObject();
					js.put("event", "err");
					js.put("type", "failed_to_query_inventory");						
					js.put("msg1", result.getMessage());
					js.put("msg2", result.getResponseCode());
					js.put("time",WebLog.getTimestamp());
					WebLog.getInstance().enqueueLog(js.toString());
				}catch (JSONException e) {
					LogUtil2.logErrorWithThrowable(logTag, "", e);
				}
            } else {
                LogUtil2.logDebug(logTag, "Query inventory was successful.");
                int cnt = grantOwnedItems(inventory);
                if (cnt == 0) {
                	code = ResultCode.SUCCESS_BUT_NO_PURCHASED_ITEM;
                }
                else
                {
                	code = ResultCode.SUCCESS;
                }
            }
            
            // ERROR_ETC here means only a failed query, so entitlements refresh on both success
            // codes, ahead of the result report.
            if (code != ResultCode.ERROR_ETC)
            {
                PurchaseManager.getInstance().refreshEntitlements();
            }
            
            PurchaseManager.getInstance().onStoreResult(code, null);
       }
    };

    /**
     * Queries the inventory for the items' product ids, consumes every purchase returned, removes
     * each successfully consumed one from the local store, and passes the manager only the items
     * whose order id was consumed.
     */
    @Override
	public void startConsume(final Collection<ConsumableItem> items)
	{
		if (!isSetupDone()) {
			mainHandler.post(new Runnable() {
                @Override
				public void run() {
					PurchaseManager.getInstance().onStoreResult(ResultCode.ERROR_ETC, null);
				}
			});
			return;
		}
        
		PurchaseManager.getInstance().showProcessing(UiMessages.consumeProcessingMessage);
		
		final ArrayList<String> checkList = new ArrayList<String>();
		
		for (ConsumableItem ci : items)
		{
			checkList.add(ci.productId);
		}

		// Nothing to query: consumedResults is emptied before SUCCESS so results from an earlier
		// consume are not reported again.
		if (checkList.isEmpty())
		{
			LogUtil2.logDebug(logTag, "consume -> checkList is empty skip");
			mainHandler.post(new Runnable() {
                @Override
				public void run() {
					PurchaseManager.getInstance().consumedResults.clear();
					PurchaseManager.getInstance().onStoreResult(ResultCode.SUCCESS, null);
				}
			});
		}
		else
		{
			LogUtil2.logDebug(logTag, "consume -> queryInventoryAsync start");
			iabHelper.queryInventoryAsync(true, checkList, new BillingHelper.InventoryListener() {
                @Override
				public void onQueryInventoryFinished(BillingResult result, Inventory inventory)
				{
					LogUtil2.logDebug(logTag, "QueryInventory for consume finished.  result: " + result);
					if (result.isSuccess())
					{
						iabHelper.consumeAsync(inventory.getAllPurchases(), new BillingHelper.ConsumeListener()
							{
                                @Override
								public void onConsumeFinished(List<Purchase> purchases,
										List<BillingResult> results)
								{
									HashSet<String> consumedSet = new HashSet<String>();
									
									// purchases and results are parallel lists, results.get(i)
									// being the outcome for purchases.get(i), so results must be
									// at least as long.
									for (int i = 0; i < purchases.size(); i++)
									{
										Purchase purchase = purchases.get(i);
										BillingResult result = results.get(i);
										LogUtil2.logDebug(logTag, "Consume Result: orderid: " + purchase.getOrderId() + " name:" + purchase.getPackageName() + " result:" + result);
										if (result.isSuccess())
										{
											consumedSet.add(purchase.getOrderId());
											purchaseStore.removeItem(purchase.getOrderId(), purchase.getProductId());
										}
									}

									// 성공한 항목을 매니저로 전달한다.
									PurchaseManager.getInstance().consumedResults.clear();
									// Items are matched by order id; for items X and Y with only
									// X's order consumed, consumedResults holds X, and the result
									// is SUCCESS even when none matched.
									for (ConsumableItem ci : items)
									{
										if (consumedSet.contains(ci.orderId))
										{
											PurchaseManager.getInstance().consumedResults.add(ci);
											
											try{
												final StoreItem item = PurchaseManager.getInstance().getStoreItem(ci.productId);
												
												JSONObject js = new JSONObject();
												js.put("event","cb_btn");
												js.put("tid", ci.orderId);
												js.put("sid", ci.productId);
												if (item != null)
												{
													js.put("uid", item.uid);
												}
												js.put("time",WebLog.getTimestamp());
												WebLog.getInstance().enqueueLog(js.toString());
											}catch (JSONException e) {
												LogUtil2.logErrorWithThrowable(logTag, "", e);
											}
										}
									}
									
									PurchaseManager.getInstance().onStoreResult(ResultCode.SUCCESS, null);
								}
							});
					}
					else
					{
						PurchaseManager.getInstance().onStoreResult(ResultCode.ERROR_ETC, null);
					}
				}
			});
		}
	}

    /**
     * Launches the purchase flow for request.storeItemId once setup has succeeded; the developer
     * payload is a JSON string of uid, store tag and etcData, written back to request.devPayload
     * and passed into the flow.
     */
    @Override
	public void startPurchase(PurchaseRequest request, JSONObject etcData)
    {
    	if (!isSetupDone())
		{
			mainHandler.post(new Runnable() {
                @Override
				public void run() {
					PurchaseManager.getInstance().onStoreResult(ResultCode.ERROR_ETC, null);
				}
			});

			return;
		}
		
        JSONObject js = new JSONObject();
        try {
			js.put("uid", request.uid);
			js.put("store", "googlemarketv3");
			js.put("etcdata", etcData);
        } catch (Exception e) {
        }
        request.devPayload = js.toString();
        
        PurchaseManager.getInstance().showProcessing(UiMessages.processingPurchaseMessage);
        // purchaseListener, also set on the helper in onCreate, is the listener for this flow.
        iabHelper.launchPurchaseFlow(this, request.storeItemId, purchaseRequestCode, purchaseListener, request.devPayload);
    }

    // 구매 프로세스가 끝났을 때 호출된다.
    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        // Maps the outcome to a ResultCode: response codes 1 and -1005 give ERROR_PURCHASE_CANCEL
        // with an lb_btn event, 7 gives ERROR_PURCHASED_ALREADY after recording the owned
        // purchase, other failures give ERROR_ETC, and success saves the purchase and queues an
        // rb_btn event.
        @Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase)
        {
            ResultCode resultCode = ResultCode.ERROR_ETC;

        	LogUtil2.logDebug(logTag, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure())
            {
                LogUtil2.logError(logTag, "Error purchasing: " + result);
               
            	switch (result.getResponseCode())
            	{
            	case 1:
            	case -1005:
					resultCode = ResultCode.ERROR_PURCHASE_CANCEL;

					try{
						JSONObject js = new JSONObject();
						js.put("event", "lb_btn");
						// Relies on a current request being set; its uid goes into the cancel
						// event.
						final PurchaseRequest curr = PurchaseManager.getInstance().getCurrentRequest();
						js.put("uid", curr.uid);
						js.put("time",WebLog.getTimestamp());
						WebLog.getInstance().enqueueLog(js.toString());
					}catch (JSONException e) {
						LogUtil2.logErrorWithThrowable(logTag, "", e);
					}
            		break;
            	case 7: // ITEM_ALREADY_OWNED
            		resultCode = ResultCode.ERROR_PURCHASED_ALREADY;
                    try
					{
                    	ArrayList<String> list = new ArrayList<String>();
                    	String sid = PurchaseManager.getInstance().getCurrentRequest().storeItemId;
						list.add(sid);

						// Blocking query for just the current item id so the already-owned
						// purchase can be recorded locally; a BillingException only prints a trace
						// and the result stays ERROR_PURCHASED_ALREADY.
						Inventory inventory = iabHelper.queryInventory(true, list);
						Purchase p = inventory.getPurchase(sid);
						// Saved only with state 0, the same rule grantOwnedItems applies.
						if (p != null && p.getPurchaseState() == 0)
						{
	            			purchaseStore.saveItem(p.getOrderId(), p.getProductId(), ItemState.PURCHASED, p.getPurchaseTime(), p.getDeveloperPayload(),
	            					p.getPurchaseData(), p.getDataSignature());
						}
					}
					catch (BillingException e)
					{
						e.printStackTrace();
					}
            		break;                
            	default:
            		resultCode = ResultCode.ERROR_ETC;
            		break;
            	}
            }
            else
            {
            	resultCode = ResultCode.SUCCESS;

            	purchaseStore.saveItem(purchase.getOrderId(), purchase.getProductId(), ItemState.PURCHASED, purchase.getPurchaseTime(), purchase.getDeveloperPayload(),
            			purchase.getPurchaseData(), purchase.getDataSignature());

                // The purchase fields are put into the object getCurrentEtcData returns, so every
                // holder of that object sees them; with no current etc data this step is skipped.
                JSONObject js = PurchaseManager.getInstance().getCurrentEtcData();
                if (js != null)
                {
                	try {
						js.put("protocol", "googleplay_v3");
						js.put("store_item_id", purchase.getProductId());
						js.put("tid", purchase.getOrderId());
						js.put("pkg_name", purchase.getPackageName());
						js.put("item_type", purchase.getItemType());
						js.put("token", purchase.getToken());
						js.put("original_json", purchase.getPurchaseData());
						js.put("signature", purchase.getDataSignature());
						js.put("purchase_time", purchase.getPurchaseTime());
					} catch (Exception e) {
						Log.e(logTag, "", e);
					}
                }

                PurchaseRequest curr = PurchaseManager.getInstance().getCurrentRequest();
                
            	// devPayload keeps the JSON from startPurchase; payload now carries the completed
            	// order id.
            	curr.payload = purchase.getOrderId();
            	try{
					JSONObject js2 = new JSONObject();
					js2.put("event","rb_btn");
					js2.put("uid", curr.uid);
					js2.put("tid", purchase.getOrderId());
					js2.put("sid", curr.storeItemId);
					js2.put("time",WebLog.getTimestamp());
					WebLog.getInstance().enqueueLog(js2.toString());
            	}catch (JSONException e) {
            		LogUtil2.logErrorWithThrowable(logTag, "", e);
				}
            }
            
            // Unlike the restore path, the result is reported before entitlements refresh; the
            // refresh is skipped only for ERROR_ETC, so success, cancel and already-owned results
            // all trigger it.
            PurchaseManager.getInstance().onStoreResult(resultCode, null);

            if (resultCode != ResultCode.ERROR_ETC)
            {
                PurchaseManager.getInstance().refreshEntitlements();
            }
        }
    };
    
    @Override
	public void finishUi()
    {
    	finish();
    }
    
    @Override
	public Activity getActivity()
    {
    	return this;
    }
    
	@Override
	public void hideDialog()
	{
		progressHelper.dismiss();
	}

	@Override
	public boolean isShowing()
	{
		return progressHelper.isShowing();
	}
	
    //---------------------------------------------------------------------------------------------------
    
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Results the helper does not handle go to the default handling and are reported to the
    	// manager as ERROR_ETC.
    	LogUtil2.logDebug(logTag, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            PurchaseManager.getInstance().onStoreResult(ResultCode.ERROR_ETC, null);
        }
        else {
        	LogUtil2.logDebug(logTag, "onActivityResult handled by IABUtil.");
        }
    }

	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
		LogUtil2.logInfo(logTag, "onConfigurationChanged " + newConfig.toString());
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
    	LogUtil2.logInfo(logTag, "onCreate " + savedInstanceState);
		
        final Window window = getWindow();
 
        if (window != null)
        {
        	// requestWindowFeature must run before content is added, so this comes before
        	// super.onCreate; the null background leaves the window without a drawable of its own.
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        	
        	window.setBackgroundDrawable(null);
        }

		super.onCreate(savedInstanceState);
		PurchaseManager.getInstance().setUi(this);
		
		// The helper gets the saved Bundle here and writes to the outgoing one in
		// onSaveInstanceState.
		this.iabHelper = new BillingHelper(this, PurchaseManager.Config.storeServerUrl, savedInstanceState);
		this.iabHelper.setPurchaseListener(purchaseListener);
		this.iabHelper.setDebugLogging(LogUtil2.enabled);

		// The cast throws ClassCastException unless the manager's store cache is a
		// PurchaseDatabase.
		purchaseStore = (PurchaseDatabase)PurchaseManager.getInstance().getStoreCache();
	
		this.wasStopped = false;
        
		progressHelper = new ProgressController();
		progressHelper.restoreProgress(this, savedInstanceState);
		
		if (savedInstanceState != null)
		{
			this.wasStopped = savedInstanceState.getBoolean("mFlagOnStop", false);
			
			// values()[ordinal] turns the saved int back into the enum; a missing key gives 0,
			// which is Ready, so onResume starts setup again.
			setupState = SetupState.values()[savedInstanceState.getInt("mSetupState", 0)];
			setupSuccess = savedInstanceState.getBoolean("mSetupSuccess", false);
		}
    }
    
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		LogUtil2.logInfo(logTag, "onDestory");
		if (this.iabHelper != null) this.iabHelper.dispose();
		this.iabHelper = null;
		
		// Runs even when onPause was not finishing; the finished flag keeps finishRequest to a
		// single call.
		cancelTimeout();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		LogUtil2.logInfo(logTag, "onPause " + isFinishing());

		// A pause that is not finishing, such as another activity coming on top, keeps the timer.
		if (isFinishing())
		{
			cancelTimeout();
		}
	}

    //-----------------------------------------------------------------------------

    @Override
    protected void onResume()
    {
	    super.onResume();
		
    	// Setup starts only from Ready, so later resumes and a restored StartSetup or Done state
    	// do not start it again.
    	if (setupState == SetupState.Ready)
    	{
			setupState = SetupState.StartSetup;
			
	        iabHelper.startSetup(new BillingHelper.SetupListener() 
	        {
                @Override
				public void onSetupFinished(BillingResult result) 
	            {
                    LogUtil2.logDebug(logTag, "Setup finished.");

                    setupState = SetupState.Done;
            		PurchaseManager.getInstance().dispatchUiAction();
            		
                    setupSuccess = result.isSuccess();
                    
	                if (!setupSuccess) 
	                {
	                    LogUtil2.logError(logTag, "Problem setting up in-app billing: " + result);
	                    
	    				try{
	    					JSONObject js = new JSONObject();
	    					js.put("event", "err");
	    					js.put("type", "failed_setting up");
	    					js.put("msg1", result.getMessage());
	    					js.put("msg2", result.getResponseCode());
	    					js.put("time",WebLog.getTimestamp());
	    					WebLog.getInstance().enqueueLog(js.toString());
	    				}catch (JSONException e) {
	    					LogUtil2.logErrorWithThrowable(logTag, "", e);
	    				}
	                }
	            }
	        });
    	}
    }

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		LogUtil2.logInfo(logTag, "onSaveInstanceState");
		
		progressHelper.saveState(outState);

		outState.putBoolean("mFlagOnStop", wasStopped);
		outState.putInt("mSetupState", setupState.ordinal());
		outState.putBoolean("mSetupSuccess", setupSuccess);

		iabHelper.saveInstanceState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Each start that follows a stop posts the timer again.
		if (wasStopped)
		{
			LogUtil2.logInfo(logTag, "onStart");
			this.mainHandler.postDelayed(timeoutRunnable, timeoutMillis);
		}
	}

    @Override
	protected void onStop() 
    {
        super.onStop();
        wasStopped = true;
    }
    
}
