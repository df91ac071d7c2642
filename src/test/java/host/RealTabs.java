/*
 * Robolectric shadows that replace its own tab-related shadows with empty ones, so the platform's
 * TabActivity, ActivityGroup and TabHost code runs as on a phone. Only
 * LocalActivityManager.startActivity is reimplemented: each tab id gets one activity, built and
 * resumed through Robolectric. Its window is then returned for the tab host to show.
 */
package host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's tabs: Robolectric's own shadows of TabActivity, ActivityGroup and TabHost stand in for the platform's
 * tab code, so these shadows let the platform's code run instead (registered in robolectric.properties), and a
 * tab's activity is started the way Robolectric starts activities, as a phone's LocalActivityManager would.
 */
public class RealTabs {
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		/**
		 * Keyed by tab id, so switching back to a tab reuses its activity instead of creating a
		 * second one.
		 */
		private final Map<String, Activity> started = new HashMap<>();

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			Activity activity = started.get(id);
			if (activity == null) {
				// The tab's intent must name an explicit component whose class is an Activity;
				// otherwise this throws.
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				// The activity is taken through create, start, postCreate and resume, so it is
				// fully running when its window is embedded.
				activity = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().get();
				started.put(id, activity);
			}
			return activity.getWindow();
		}
	}
}
