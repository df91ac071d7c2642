/*
 * A ListView that serves as a grid host: its rows come from a GridRowAdapter or a
 * SectionedAdapter, and its column width comes from android:columnWidth. Before every layout pass
 * it notifies the adapter of a data change, so the list reads the row count again and rebinds
 * rows.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SSGridView extends ListView implements GridHost {
	/**
	 * Stays 0 when the layout gives no columnWidth attribute.
	 */
	int columnWidth = 0;
	public SSGridView(Context context) { super(context); readAttributes(null); }
	public SSGridView(Context context, AttributeSet attrs) { super(context, attrs); readAttributes(attrs); }
	public SSGridView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); readAttributes(attrs); }
	
	private void readAttributes(AttributeSet attrs) {
		// Zero divider height keeps the rows flush, so the grid has no gaps between rows.
		setDividerHeight(0);
		if (attrs!=null) {
			for (int i=0; i<attrs.getAttributeCount(); i++) {
				// Attributes are matched by name only and without regard to case; the first match
				// is read.
				if (attrs.getAttributeName(i).equalsIgnoreCase("columnWidth")) {
					TypedArray array = getContext().obtainStyledAttributes(attrs, new int[] {android.R.attr.columnWidth});
					// Falls back to 50 px when the attribute cannot be resolved as a dimension.
					columnWidth = array.getDimensionPixelOffset(0, 50);					
					break;
				}
			}
		}
	}
	
    @Override public View getGridView() { return this; }
	@Override public int getColumnWidth() { return columnWidth; }
	
	/** 
	 * @see ListView#setAdapter(ListAdapter)
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		// Any other adapter type is rejected with IllegalStateException before ListView sees it.
		if (!(adapter instanceof GridRowAdapter) && !(adapter instanceof SectionedAdapter)) {
			throw new IllegalStateException("Only SSGridAdapter or SSSectionedGridAdapter possible");
		}
		super.setAdapter(adapter);
	}
	
	@Override
	protected void layoutChildren() {
		ListAdapter adapter = getAdapter();
		if (adapter!=null) {
			((BaseAdapter)adapter).notifyDataSetChanged();
		}
		super.layoutChildren();
	}
}
