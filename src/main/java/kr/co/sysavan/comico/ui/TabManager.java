/*
 * Holds a lazily created shared instance whose tabs list collects tab entries, each itself a
 * TabManager with only title, weight, position and key filled in by addTab. The other public
 * fields keep their defaults unless callers set them, and clearTabs empties the list without
 * resetting the shared instance's own fields.
 */
package kr.co.sysavan.comico.ui;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class TabManager {
	public static final String tabKey1 = "tab1";
	public static final String tabKey2 = "tab2";
	public static final String tabKey3 = "tab3";
	public static final String tabKey4 = "tab4";
	public static final String tabKey5 = "tab5";

	private static TabManager instance = null;
	
	public ArrayList<TabManager> tabs = new ArrayList<TabManager>();
	public String title = null;
	public int position = 0;
	public int weight = 0;
	public String key = null;
	public Intent intent = null;
	public int tabIndex = -1;
	public RelativeLayout container = null;
	public WebViewActivity host = null;
	public String url = null;
	public View.OnTouchListener touchListener = null;

	public static TabManager getInstance() {
		if (instance == null) {
			instance = new TabManager();
		}
		
		return instance;
	}
	
	
	public void addTab(String title, int weight, int position, String key) {
		TabManager item = new TabManager();
		
		item.title = title;
		item.weight = weight;
		item.position = position;
		item.key = key;
		
		tabs.add(item);
	}
	
	public void clearTabs() {
		tabs.clear();
	}
}
