/*
 * Adjusts the navigation bar of the shared web view activity. The back button shows only while the
 * page history can go back, the Tapjoy button is always hidden, and the title text is chosen from
 * the key of the current tab.
 */
package kr.co.sysavan.comicomen;

import android.view.View;
import android.widget.TextView;

import kr.co.sysavan.comico.ui.MainFrame;
import kr.co.sysavan.comico.ui.TabManager;
import kr.co.sysavan.comicomen.googlemarket.R;

public class WebViewActivity extends kr.co.sysavan.comico.ui.WebViewActivity {
	@Override public void onHistoryChanged(boolean canBack) {
		// While the cancel button is in use, the back and Tapjoy buttons are left as the
		// superclass set them.
		if (showCancelButton) return;

		View button = findViewById(R.id.btn_back);
		if (button!=null) {
			button.setVisibility(canBack ? View.VISIBLE : View.GONE);
		}
		
		View btn_tapjoy = findViewById(R.id.btn_tapjoy);
		if (btn_tapjoy!=null) {
			btn_tapjoy.setVisibility(View.GONE);
		}
	}
    
	@Override
	public void setupNavButtons() {
		super.setupNavButtons();

		TextView txt = (TextView)findViewById(R.id.navbar_title_txt);
		if (txt!=null) {
			MainFrame main = MainFrame.getInstance();
			if (main!=null) {
				TabManager tab = main.getTab(tabTag);
				if (tab!=null) {
					// The first key that matches wins, in this order. A key that matches none
					// keeps the title that super.setupNavButtons() left.
					if(tab.key.contains("dailycomic"))
						txt.setText("무료연재");
					else if(tab.key.contains("store"))
						txt.setText("스토어");
					else if(tab.key.contains("bookshelf"))
						txt.setText("내만화");
					else if(tab.key.contains("setting"))
						txt.setText("설정");
				}
			}
		}
	}
}
