/*
 * Combines several list adapters into one list, placing one header row before each section's rows.
 * Section adapters and header entries are kept in two parallel lists matched by position.
 * setHeaderAdapter must therefore be called before any section is added or notifyDataSetChanged
 * runs, because those methods use headerAdapter directly. Every position lookup walks the sections
 * in order and subtracts each section's size, which is one header plus its item count, until the
 * position falls inside a section.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class SectionedAdapter extends BaseAdapter {
	public static final int VIEW_TYPE_HEADER = 0;
	public static final int VIEW_TYPE_ITEM = 1;
	
	/**
	 * Section adapters in display order. Entry i is paired with entry i of headerAdapter.
	 */
	ArrayList<BaseAdapter> adapters = new ArrayList<BaseAdapter>();
	ArrayAdapter<Object> headerAdapter = null;
	
	public SectionedAdapter(Context context) {
	}
	
	public void addSectionAt(int index, BaseAdapter item) {
		// The index itself is added as the header object; headers are inserted at the same position
		// as adapters and so line up with them by position.
		headerAdapter.insert(index, index);
		adapters.add(index, item);
	}
	
	public void addSection(Object header, BaseAdapter item) {
		headerAdapter.add(header);
		adapters.add(item);
	}

	public void setHeaderAdapter(ArrayAdapter<Object> headerAdapter) {
		this.headerAdapter = headerAdapter;
	}
	
	public boolean hasFooter() {
		return false;
	}
	
	@Override
	public int getCount() {
		int total = 0;
		
		// each section counts its header row plus its items
		for ( int i = 0 ; i < adapters.size() ; i++ ) {
			total += 1 + adapters.get(i).getCount();
		}
		
		return total;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Worked example: sections of 2 and 3 items have sizes 3 and 4. Position 4 is not 0 and
		// not below 3, so it becomes 1 and lands on an item row of the second section. A position
		// past the last section returns -1.
		for ( int i = 0 ; i < adapters.size() ; i++ ) {
			int size = 1 + adapters.get(i).getCount();

			if ( position == 0 ) {
				return VIEW_TYPE_HEADER; 
			} else if ( position < size ) {
				return VIEW_TYPE_ITEM;
			}
			
			position -= size;
		}
		
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for ( int i = 0 ; i < adapters.size() ; i++ ) {
			BaseAdapter adapter = adapters.get(i);
			int size = 1 + adapter.getCount();

			if ( position == 0 ) {
				// The header view is looked up by section index i, so headers must stay in the
				// same order as adapters.
				return headerAdapter.getView(i, convertView, parent); 
			} else if ( position < size ) {
				// Subtracting 1 skips the header row, which turns the section-relative position
				// into the section adapter's own index.
				return adapter.getView(position - 1, convertView, parent);
			}
			
			position -= size;
		}
		
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 2; 
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers are never enabled. Item rows are enabled only if the owning section adapter says
		// so.
		int i = getItemViewType(position);
		boolean res = i == VIEW_TYPE_HEADER ? false : true;
		if ( !res ) {
			return res;
		}
		
		for ( i = 0 ; i < adapters.size() ; i++ ) {
			BaseAdapter adapter = adapters.get(i);
			int size = 1 + adapter.getCount();

			if ( position < size ) {
				// Only item rows reach this point, so position - 1 is a valid index into the
				// owning section.
				res = adapter.isEnabled(position - 1);
				break;
			}
			
			position -= size;
		}
		
		return res;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Each section is notified first, then the header adapter, and finally this adapter's own
		// observers.
		for ( int i = 0 ; i < adapters.size() ; i++ ) {
			adapters.get(i).notifyDataSetChanged();
		}
		headerAdapter.notifyDataSetChanged();
		super.notifyDataSetChanged();
	}	
}
