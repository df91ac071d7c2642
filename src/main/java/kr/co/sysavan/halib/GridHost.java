/*
 * Gives a row adapter the grid's view, its column width and its adapter.
 */
package kr.co.sysavan.halib;

import android.view.View;
import android.widget.ListAdapter;

public interface GridHost {

    public static final int DEFAULT_FLAGS = 0;

    public int getColumnWidth();

    public View getGridView();

    public ListAdapter getAdapter();

    public void setAdapter(ListAdapter adapter);

}
