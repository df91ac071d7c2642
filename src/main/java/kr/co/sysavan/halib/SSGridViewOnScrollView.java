/*
 * A vertical LinearLayout grid host that creates one child for every adapter row at once, instead
 * of recycling rows on scroll. Each data change or invalidation removes all children into
 * recycledViews and rebuilds every row, handing the removed views back to the adapter as
 * convertViews.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.LinkedList;

public class SSGridViewOnScrollView extends LinearLayout implements GridHost {
	int columnWidth = 0;
	public SSGridViewOnScrollView(Context context) { super(context); readAttributes(null); }
	public SSGridViewOnScrollView(Context context, AttributeSet attrs) { super(context, attrs); readAttributes(attrs); }
	
	ListAdapter adapter = null;
	DataSetObserver observer = null;
	/**
	 * Pool of detached row views: removeAllViews fills it and rebuildChildren drains it. Views
	 * that are not reused stay in it.
	 */
	LinkedList<View> recycledViews = new LinkedList<View>();
	
	private void readAttributes(AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		if (attrs!=null) {
			for (int i=0; i<attrs.getAttributeCount(); i++) {
				if (attrs.getAttributeName(i).equalsIgnoreCase("columnWidth")) {
					TypedArray array = getContext().obtainStyledAttributes(attrs, new int [] {android.R.attr.columnWidth});
					columnWidth = array.getDimensionPixelOffset(0, 50);
					break;
				}
			}
		}
	}
	
	protected void rebuildChildren() {
		// The overridden removeAllViews pools the current rows before detaching them.
		removeAllViews();
		if (adapter!=null) {
			int count = adapter.getCount();
			for (int i=0; i<count; i++) {
				// poll returns null when the pool is empty, so the adapter inflates a new row.
				View view = adapter.getView(i, recycledViews.poll(), this);
				addView(view);
			}
		}
	}
	
	@Override public View getGridView() { return this; }
	@Override public ListAdapter getAdapter() { return adapter; }
	@Override public int getColumnWidth() { return columnWidth; }
	
	@Override public void removeAllViews() {
		// Children are pooled in order, so after a rebuild row 0 gets the old row 0 view back as
		// its convertView.
		int count = getChildCount();
		for (int i=0; i<count; i++) {
			recycledViews.add(getChildAt(i));
		}
		super.removeAllViews();
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unregistered first, so its later changes no longer trigger rebuilds
		// here.
		if (this.adapter!=null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		// A new observer is made on each call, and only that one is registered with the new
		// adapter.
		this.observer = new AdapterDataObserver();
		// A null adapter registers nothing, and rebuildChildren then just clears the rows.
		if (this.adapter!=null) this.adapter.registerDataSetObserver(observer);
		rebuildChildren();
	}
	
	class AdapterDataObserver extends DataSetObserver {
		/**
		 * Both a change and an invalidation trigger a full rebuild of every row.
		 */
		@Override public void onChanged() {
			super.onChanged();
			rebuildChildren();
		}

		@Override public void onInvalidated() {
			super.onInvalidated();
			rebuildChildren();
		}
	}
}
