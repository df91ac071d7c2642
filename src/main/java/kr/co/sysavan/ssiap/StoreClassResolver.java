/*
 * Returns the UnifiedStore class only when exactly one activity in the app resolves for an intent
 * naming it and the class then loads; in every other case, including a load failure, the result is
 * null.
 */
package kr.co.sysavan.ssiap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

class StoreClassResolver
{
	static Class<?> findUnifiedStoreClass(Context context)
	{
		String unifiedClassName = "kr.co.sysavan.ssiap.UnifiedStore";

		Intent intent = new Intent();
		intent.setClassName(context, unifiedClassName);
		PackageManager pm = context.getPackageManager();

		if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 1)
		{
			try
			{
				Class<?> clazz = Class.forName(unifiedClassName);
				return clazz;
			}
			catch (Exception e)
			{
			}
		}

		return null;
	}

}
