/*
 * Darkens a book list item's background by purchase state: after the base view builds its
 * children, layout_bg gets a translucent black fill, lighter for purchased books and darker
 * otherwise.
 */
package kr.co.sysavan.comicomen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import kr.co.sysavan.comico.model.Book;
import kr.co.sysavan.comico.ui.BookListItemView;
import kr.co.sysavan.comicomen.googlemarket.R;

public class DimmedBackgroundView extends BookListItemView {
	public DimmedBackgroundView(Context context, Book a_book, Activity activity) { super(context, a_book, activity); }
	
	@Override public void initViews() {
		super.initViews();
		boolean purchased = book_.purchased;
		if(book_.purchased && book_.pushComic)
		{
			// A purchased push comic counts as purchased only once it has been opened, so an
			// unopened one still gets the darker fill.
			purchased = book_.pushComicOpened;
		}
		
		RelativeLayout layout = ((RelativeLayout)findViewById(R.id.layout_bg));
		// Alpha 64 of 255 is about a quarter opaque; 160 is about 63 percent.
		layout.setBackgroundColor(Color.argb(purchased ? 64 : 160, 0, 0, 0));
	}
}
