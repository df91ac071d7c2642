/*
 * Wraps an item adapter so a list shows it as a grid: each list row is a horizontal LinearLayout
 * holding up to getColumnCount() item views. The column count comes from the grid view's width
 * minus horizontal padding, divided by the column width, with optional fixed spacing between
 * columns. Item views taken out of a row go into a pool and are handed back to the item adapter as
 * convert views for later rows. Observers registered here get the wrapped adapter's change events,
 * and the wrapped adapter is subscribed only while at least one observer is present.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.LinkedList;

public class GridRowAdapter extends BaseAdapter {

    public static final int AUTO_SIZE = -1;

    public static final int AUTO_VALUE = -1;

    public Context context = null;

    public GridHost host = null;
    public BaseAdapter adapter = null;

    /**
     * AUTO_VALUE is the same -1 as AUTO_SIZE, so by default getColumnWidth asks the host.
     */
    public int columnWidth = AUTO_VALUE;
    public int gravity = Gravity.CENTER;
    public int paddingLeft = 0;
    public int paddingRight = 0;
    public int paddingTop = 0;
    public int paddingBottom = 0;
    /**
     * AUTO_VALUE spreads leftover width as margins around each item; any other value is a fixed
     * gap between items.
     */
    public int columnSpacing = AUTO_VALUE;

    public GridRowAdapter(Context context, GridHost host, BaseAdapter adapter) {
        this(context, host, adapter, null);
    }

    /**
     * Pool of detached item views; several row adapters can share one by passing the same list to
     * the constructor.
     */
    public LinkedList<View> recycledViews = null;
    public HashSet<DataSetObserver> observers = new HashSet<DataSetObserver>();

    public GridRowAdapter(Context context, GridHost host, BaseAdapter adapter, LinkedList<View> recycledPool) {
        this.context = context;
        this.host = host;
        this.adapter = adapter;
        this.recycledViews = recycledPool != null ? recycledPool : new LinkedList<View>();
    }

    /**
     * Registered on the wrapped adapter; relays its events to every observer registered here.
     */
    public DataSetObserver forwardingObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            for (DataSetObserver observer : observers) {
                observer.onChanged();
            }
        }

        @Override
        public void onInvalidated() {
            for (DataSetObserver observer : observers) {
                observer.onInvalidated();
            }
        }
    };

    /**
     * With fixed spacing there is one gap fewer than columns, hence the spacing added on top:
     * width 330, column 100 and spacing 10 give (330+10)/(100+10) = 3. At least one column is
     * returned, even for a view narrower than one column.
     */
    public int getColumnCount() {
        if (columnSpacing == AUTO_VALUE) {
            return Math.max(1, getAvailableWidth() / getColumnWidth());
        } else {
            return Math.max(1, (getAvailableWidth() + columnSpacing) / (getColumnWidth() + columnSpacing));
        }
    }

    public void setColumnWidth(int px) {
        columnWidth = px;
    }

    public void setPadding(int left, int right, int top, int bottom) {
        paddingLeft = left;
        paddingRight = right;
        paddingTop = top;
        paddingBottom = bottom;
    }

    public View getGridView() {
        return host.getGridView();
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * Throws when the automatic width is chosen and the host reports 0, since the width is used as
     * a divisor.
     */
    public int getColumnWidth() {
        int result = columnWidth;

        if (columnWidth == AUTO_SIZE) {
            result = host.getColumnWidth();
            if (result == 0) {
                throw new IllegalStateException("Column width not defined");
            }
        }
        return result;
    }

    public void setColumnSpacing(int px) {
        columnSpacing = px;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    @Override
    public int getCount() {
        int columnCount = getColumnCount();
        // Rows needed, rounded up: 7 items in 3 columns give (7+2)/3 = 3 rows.
        return (adapter.getCount() + columnCount - 1) / columnCount;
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
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        LinearLayout row;

        if (convertView == null) {
            row = new LinearLayout(context);
            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
            result = row;
        } else {
            result = convertView;
            row = (LinearLayout) result;
        }
        row.setGravity(gravity);
        row.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        // Old children go to the pool before the row is cleared, so the loop below can reuse them,
        // possibly for other positions.
        for (int i = 0; i < row.getChildCount(); i++) {
            recycledViews.add(row.getChildAt(i));
        }
        row.removeAllViews();

        int columnCount = getColumnCount();

        // The last row may be short: with 7 items and 3 columns, row 2 gets min(3, 7-6) = 1 item.
        int itemCount = Math.min(columnCount, adapter.getCount() - position * columnCount);
        for (int i = 0; i < itemCount; i++) {
            // poll returns null on an empty pool, and the item adapter then builds a new view.
            View childView = recycledViews.poll();
            childView = adapter.getView(position * columnCount + i, childView, row);
            row.addView(childView);

            // Params are read after addView because the row replaces missing or foreign params
            // with LinearLayout ones, so the cast holds.
            LinearLayout.LayoutParams itemLayoutParams = (LinearLayout.LayoutParams) childView.getLayoutParams();
            if (columnSpacing == AUTO_VALUE) {
                if (columnCount > 1) {
                    // Leftover width is split per column and halved into margins: available 330,
                    // column 100 and 3 columns give (330-300)/3 = 10, so 5 left and 5 right.
                    int surplusWidth = (getAvailableWidth() - columnCount * getColumnWidth()) / columnCount;
                    itemLayoutParams.weight = 0;
                    itemLayoutParams.leftMargin = surplusWidth / 2;
                    itemLayoutParams.rightMargin = surplusWidth - itemLayoutParams.leftMargin;
                } else {
                    // A single column takes the row's spare width through its weight.
                    itemLayoutParams.weight = 1;
                }
            } else {
                itemLayoutParams.weight = 0;
                // No gap after the last item, matching the formula in getColumnCount.
                if (i == itemCount - 1) {
                    itemLayoutParams.rightMargin = 0;
                } else {
                    itemLayoutParams.rightMargin = columnSpacing;
                }
            }
        }
        return result;
    }

    public int getAvailableWidth() {
        return getGridView().getWidth() - paddingLeft - paddingRight;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // The wrapped adapter is subscribed on the first observer only, so it holds at most one
        // forwarding observer.
        if (observers.size() == 0) {
            adapter.registerDataSetObserver(forwardingObserver);
        }
        observers.add(observer);
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
        // Unsubscribes from the wrapped adapter once the last observer leaves.
        if (observers.size() == 0) {
            adapter.unregisterDataSetObserver(forwardingObserver);
        }
        super.unregisterDataSetObserver(observer);
    }

}
