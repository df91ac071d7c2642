/*
 * Keeps badge counts fetched from the server and shows them on every registered BadgeView whose
 * key matches. Views register under a key, and register and the sync callback both call
 * scheduleRefresh. That posts one refreshTask, which hides all views and then shows those with a
 * non-zero count. Keys are lowercased everywhere, so view keys and server keys match regardless of
 * case.
 */
package kr.co.sysavan.comico.control;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.HashMap;

import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comico.R;
import kr.co.sysavan.comico.widget.WeakSet;
import kr.co.sysavan.sspatcher.ExecutorHolder;
import kr.co.sysavan.sspatcher.LogUtil2;

import org.json.JSONArray;
import org.json.JSONObject;

public class BadgeManager
{
static final String TAG = "BadgeManager";
    
    /**
     * Stays null until init runs, so getInstance and the keyed BadgeView constructor need init to
     * have been called first.
     */
    private static BadgeManager instance = null;
    
    /**
     * Views are held weakly, so a view that is no longer referenced elsewhere drops out without
     * being unregistered.
     */
    HashMap<String, WeakSet<BadgeView>> viewsByKey = new HashMap<String, WeakSet<BadgeView>>();
    WeakSet<BadgeView> allViews = new WeakSet<BadgeView>();
    
    /**
     * Maps a lowercased key to its count as text. Entries are only added or overwritten, never
     * removed.
     */
    HashMap<String, String> numbers = new HashMap<String, String>();

    FileDownloadTask syncTask = null;
    
    
    private BadgeManager()
    {
        // A Handler built with no Looper argument binds to the constructing thread's Looper, so
        // refreshTask runs on that thread.
        handler = new Handler();
    }
    
    public static BadgeManager getInstance()
    {
        return instance;
    }

    public static void init(Application app)
    {
        instance = new BadgeManager();

        // Throws when not called on the main thread, so view updates posted through the handler
        // run on the UI thread.
        if (!ComicoUtils.isMainThread())
        {
            throw new IllegalStateException("");
        }
    }

    public String getBadgeText(String name)
    {
        // Lowercasing makes lookups case-insensitive, for example "Mail" with numbers holding
        // "mail"→"3" returns "3".
        name = name.toLowerCase();
        String num = numbers.get(name);
        // A missing key and "0" both give "", and refreshTask reads "" as hidden.
        if (num == null || "0".equals(num))
        {
            return "";
        }
        return num;
    }
    
    public void register(String name, BadgeView v)
    {
        name = name.toLowerCase();
        if (!viewsByKey.containsKey(name))
        {
            viewsByKey.put(name, new WeakSet<BadgeView>());
        }
        viewsByKey.get(name).add(v);
        allViews.add(v);
        
        // Scheduling a refresh here lets a new view show the current count at once.
        scheduleRefresh();
    }

    public void syncBadgeNumbers()
    {
        // Only one request runs at a time, and syncTask is cleared in onFinished so a later call
        // can start again.
        if (syncTask != null)
        {
            LogUtil2.logDebug(TAG, "syncBadgeNumbers is processing now. so rejected");
            return;
        }

        syncTask = new FileDownloadTask();
        syncTask.configure(AppConfig.getBadgeNumberUrl(), 5000, 5000);
        syncTask.setListener(new FileDownloadTask.DownloadListener() {

            @Override
            public void onFinished(FileDownloadTask task, int statusCode, Boolean isSuccess, Boolean canceled) {
                if (isSuccess && statusCode == HttpURLConnection.HTTP_OK)
                {
                    String json = syncTask.getDataAsString();
                    JSONObject object;
                    try
                    {
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        object = new JSONObject(json);

                        // Copies every top-level key of the response into params, so the success
                        // markers and the counts can be checked from one map.
                        JSONArray names = object.names();
                        if (names != null)
                        {
                            for (int i = 0; i < names.length(); i++)
                            {
                                String n = names.getString(i);
                                params.put(n, object.get(n));
                            }
                        }
                        
                        // String.valueOf turns a missing key into "null", so the response is
                        // ignored unless succCode is "badges" in any case and succ parses as true.
                        if ("badges".equalsIgnoreCase(String.valueOf(params.get("succCode"))) && Boolean.valueOf(String.valueOf(params.get("succ"))))
                        {
                            // success
                            params.remove("succCode");
                            params.remove("succ");
                            
                            // treat other keys
                            for (String key : params.keySet())
                            {
                                String lowerKey = key.toLowerCase();
                                numbers.put(lowerKey, String.valueOf(params.get(key)));
                            }
                            
                            scheduleRefresh();
                        }
                    }
                    catch (Exception e)
                    {
                        // json parsing error
                        LogUtil2.logDebugWithThrowable(TAG, "syncMyBalance parsing error", e);
                    }
                }

                // This runs after success, failure and parse errors alike, since the catch sits
                // inside the status check.
                syncTask = null;
            }
        });

        syncTask.executeOnExecutor(ExecutorHolder.getExecutor(), new Long[0]);
    }

    public void cancelSync()
    {
        if (syncTask != null)
        {
            try{
                // Exceptions from cancel are logged rather than passed to the caller.
                syncTask.cancel(true);
            }
            catch(Exception e)
            {
                LogUtil2.logErrorWithThrowable(TAG, "cancel Sync .. ", e);
            }
        }

    }

    Handler handler = null;
    Runnable refreshTask = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // hide all views
                for (BadgeView v : allViews.toHashSet())
                {
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }
                }
                
                for (String name : numbers.keySet())
                {
                    String text = getBadgeText(name);
                    boolean visible = !ComicoUtils.isEmpty(text);
                    
                    WeakSet<BadgeView> targets = viewsByKey.get(name);
                    if (targets != null)
                    {
                        for (BadgeView v : targets.toHashSet())
                        {
                            // Views are only ever shown here, because the loop above has already
                            // hidden them all.
                            if (v != null && visible)
                            {
                                v.setVisibility(View.VISIBLE);
                                v.setText(text);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                LogUtil2.logErrorWithThrowable(TAG, "Unknown error", e);
            }
        }
    };
    
    public void scheduleRefresh()
    {
        // Dropping any queued run before posting merges repeated requests into a single pending
        // refresh.
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }
    
    public static class BadgeView extends RelativeLayout
    {
        private View contentView = null;

        /**
         * This constructor neither registers nor inflates the layout, so setText needs the keyed
         * constructor.
         */
        public BadgeView(Context context)
        {
            super(context);
        }
        
        public BadgeView(String badgeKey, Context context)
        {
            super(context);
            BadgeManager.getInstance().register(badgeKey, this);

            contentView = View.inflate(getContext(), R.layout.badge_view, null);
            addView(contentView);
            
            // The view starts hidden until the posted refresh shows it, which happens only if its
            // key has a non-zero count.
            setVisibility(View.GONE);
        }
        
        public void setText(String text)
        {
            ((TextView)contentView.findViewById(R.id.tv_badge)).setText(text);
        }
    }
}
