/*
 * Describes the Google Play V3 store to the purchase layer: the activity class to launch, which is
 * UnifiedStore when StoreClassResolver finds it and GoogleStoreV3 otherwise, the store type, and a
 * PurchaseDatabase on the application context as purchase storage; initStore does nothing.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;

import kr.co.sysavan.ssiap.PurchaseManager.StoreType;
import kr.co.sysavan.ssiap.storage.StoreStorage;
import kr.co.sysavan.ssiap.a.PurchaseDatabase;

public class StoreImpl_Main extends Activity implements StoreLibrary
{
	@Override
	public Class<?> getStoreClass(Context context)
	{
		// UnifiedStore 클래스가 존재하면 해당 클래스를 사용한다.
		final Class<?> unifiedClass = StoreClassResolver.findUnifiedStoreClass(context);
		if (unifiedClass != null) return unifiedClass;

		return GoogleStoreV3.class;
	}
	
	@Override
	public StoreType getStoreType()
	{
		return StoreType.GoogleStoreV3;
	}

	@Override
	public StoreStorage createStore(Context context)
	{
		final PurchaseDatabase impl = new PurchaseDatabase(context.getApplicationContext());
		return impl;
	}

	@Override
	public void initStore(Context context)
	{
    }
	
}
