/*
 * Trampoline that starts the "mainframe" screen for result. When that screen returns with request
 * code 0, it finishes itself and calls ComicoUtils.onDummyResult. A local push extra is turned
 * into tab extras for the main frame; otherwise all of this activity's extras are passed on
 * unchanged.
 */
package kr.co.sysavan.comico.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import kr.co.sysavan.comico.ActivityRegistry;
import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.sspatcher.LogUtil2;
import kr.co.sysavan.sspush.LocalPushItem;

import org.json.JSONObject;

public class DummyActivity extends Activity {

    public DummyActivity() {
        super();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtil2.logDebug("Act_FirstEmptyDummy", "onActivityResult - " + requestCode);

        if (requestCode == 0) {
            finish();

            ComicoUtils.onDummyResult(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil2.logInfo("Act_FirstEmptyDummy", "onCreate " + savedInstanceState);

        ActivityRegistry registry = ActivityRegistry.getInstance();
        Class<?> activityClass = registry.getScreen("mainframe");

        Intent mainIntent = new Intent(this, activityClass);

        // Maps the push action: "freecomic" opens tab2 and "mycomic" opens tab1 with subdata
        // "mycomic". "dailycomic", any other action or a parse error opens tab1 with empty
        // subdata.
        if (getIntent().hasExtra("localpushinfo")) {
            String tag = "";
            String title = "tab1";

            try {
                LocalPushItem info = new LocalPushItem(new JSONObject(getIntent().getStringExtra("localpushinfo")));
                JSONObject tmp = new JSONObject(info.data);
                String action = tmp.optString("action", "");

                if (action.equalsIgnoreCase("dailycomic")) {
                    title = "tab1";
                } else if (action.equalsIgnoreCase("freecomic")) {
                    title = "tab2";
                } else if (action.equalsIgnoreCase("mycomic")) {
                    title = "tab1";
                    tag = "mycomic";
                }
            } catch (Exception e) {
            }

            MainFrame.putTabExtras(mainIntent, title, null);
            mainIntent.putExtra("subdata", tag);

        } else {
            mainIntent.replaceExtras(getIntent());
        }

        // CLEAR_TOP closes whatever sits above an existing main frame in the task, and
        // overridePendingTransition(0, 0) removes the switch animation.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(mainIntent, 0);
        overridePendingTransition(0, 0);
    }
}
