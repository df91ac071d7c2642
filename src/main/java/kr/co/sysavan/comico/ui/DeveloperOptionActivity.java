/*
 * Screen and static helpers for choosing the server host in debuggable builds. When the activity
 * pauses, it saves the checked radio button, the custom host text and the resulting host in
 * Preferences. applyServerHost later copies that saved host into AppConfig.baseUrl, so a choice
 * takes effect only on its next call, for example from IntroActivity.setupScreen. The menu helpers
 * add, and respond to, an entry that opens this screen.
 */
package kr.co.sysavan.comico.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comico.Preferences;
import kr.co.sysavan.comico.R;

public class DeveloperOptionActivity extends Activity {

    /**
     * Computed once per process from the current time cast to int, and shared by addMenuItem and
     * openFromMenuItem so the added item is recognised.
     */
    public static final int MENU_ID = (int) System.currentTimeMillis();

    EditText customHostInput = null;
    RadioGroup serverGroup = null;
    View realServerButton = null;
    View betaServerButton = null;
    View customServerButton = null;

    public static void addMenuItem(Menu menu) {
        // The menu is cleared on every call, so in a non-debuggable build it ends up empty.
        menu.clear();

        if (isDeveloperBuild()) {
            menu.add(Menu.NONE, MENU_ID, 0, "Developer Option");
        }
    }

    public static void openFromMenuItem(MenuItem menuItem, Activity activity) {
        if (!isDeveloperBuild()) {
            return;
        }

        if (MENU_ID == menuItem.getItemId()) {
            activity.startActivity(new Intent(activity, DeveloperOptionActivity.class));
        }
    }

    public static boolean isDeveloperBuild() {
        boolean result = false;

        try {
            // Any exception while reading the flags counts as not debuggable.
            if ((ComicoUtils.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                result = true;
            }
        } catch (Exception e) {
        }

        return result;
    }

    public static void applyServerHost() {
        if (!isDeveloperBuild()) {
            return;
        }

        // With nothing saved, the default is the current baseUrl, so baseUrl stays as it was.
        String hostUrl = Preferences.getString("do_server_host", AppConfig.baseUrl);
        AppConfig.baseUrl = hostUrl;

        ComicoUtils.log("URLHost : " + AppConfig.baseUrl);
    }

    private void initViews() {
        realServerButton = findViewById(R.id.rb_server_real);
        betaServerButton = findViewById(R.id.rb_server_beta);
        customServerButton = findViewById(R.id.rb_server_custom);

        serverGroup = (RadioGroup) findViewById(R.id.rg_server);

        // Without a saved choice, the real server button is checked.
        int selectedId = Preferences.getInt("do_selected_server", realServerButton.getId());
        serverGroup.check(selectedId);

        customHostInput = (EditText) findViewById(R.id.et_custom);
        customHostInput.setText(Preferences.getString("do_server_custom", "http://"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_developer_option);

        initViews();
    }

    @Override
    protected void onPause() {

        int selectedId = serverGroup.getCheckedRadioButtonId();

        String customHost = customHostInput.getText().toString();

        Preferences.putInt("do_selected_server", selectedId);
        Preferences.putString("do_server_custom", customHost);

        String host = "";

        // The custom button takes the typed text, real maps to gutsServerUrl and beta to
        // djangoServerUrl.
        if (selectedId == customServerButton.getId()) {
            host = customHost;

        } else if (selectedId == realServerButton.getId()) {
            host = AppConfig.gutsServerUrl;

        } else if (selectedId == betaServerButton.getId()) {
            host = AppConfig.djangoServerUrl;
        }

        Preferences.putString("do_server_host", host);

        ComicoUtils.log(String.format("URLHost %s will be applied next time", host));
        super.onPause();
    }

}
