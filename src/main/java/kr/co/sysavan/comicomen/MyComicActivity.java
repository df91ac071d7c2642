/*
 * My-comic screen that shows books as DimmedBackgroundView items in an SSGridView. initBooksetList
 * wraps a ComicListAdapter in a TutorialRowAdapter with column spacing 19 and full-width columns,
 * then turns edit mode off.
 */
package kr.co.sysavan.comicomen;

import android.app.Activity;
import android.content.Context;
import android.widget.AdapterView;

import kr.co.sysavan.comico.model.Book;
import kr.co.sysavan.comico.ui.BookListItemView;
import kr.co.sysavan.comicomen.googlemarket.R;
import kr.co.sysavan.halib.SSGridView;

public class MyComicActivity extends kr.co.sysavan.comico.ui.MyComicActivity {

	@Override
	public BookListItemView createBookItemView(Context context, Book book, Activity activity) {
		return createItemView(context, book, activity);
	}

	@Override
	public void initBooksetList()
	{

		adapter = new ComicListAdapter(this);
		SSGridView gridView = (SSGridView) findViewById(R.id.gridview_mycomiclist);
		TutorialRowAdapter gridAdapter = new TutorialRowAdapter(this, gridView, adapter);
		gridAdapter.setColumnSpacing(19);
		gridAdapter.setColumnWidth(AdapterView.LayoutParams.FILL_PARENT); 
		gridView.setAdapter(gridAdapter);
		
		setEditMode(false);
	}

	public DimmedBackgroundView createItemView(Context ctx, Book book, Activity activity) {
		// The ctx argument is unused; this activity is passed as the context instead.
		return new DimmedBackgroundView(this, book, activity);
	}
}
