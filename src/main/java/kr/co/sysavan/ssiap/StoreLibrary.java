/*
 * PurchaseManager reaches the engine only through these four calls, which give the store type, the
 * store Activity class, a storage object, and a setup step.
 */
package kr.co.sysavan.ssiap;

import android.content.Context;

import kr.co.sysavan.ssiap.PurchaseManager.StoreType;
import kr.co.sysavan.ssiap.storage.StoreStorage;

/**
 * The store engine PurchaseManager loads by class name (StoreImpl_Main): the store it sells
 * through, the Activity that runs the store UI, and the local purchase storage.
 */
public interface StoreLibrary
{
	Class<?> getStoreClass(Context context);

	StoreType getStoreType();

	StoreStorage createStore(Context context);

	void initStore(Context context);
}
