/*
 * Binds a RemoteListDataModel to a list and adds optional header, empty, error and "load more"
 * rows around the data rows. setListView inflates those extra views, setDataModel registers the
 * adapter as the model's callback, and loadData starts a load. Each onDataReceived stops any
 * pull-to-refresh animation and redraws the list. getView chooses the row kind by position and
 * builds or reuses a ListCell whose class each subclass picks through getCellType. Pull-to-refresh
 * and last-item events are passed to the model as refresh and loadMore, and release unregisters
 * the adapter from the model.
 */
package com.bririrex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bririrex.cell.ListCell;
import com.bririrex.data.DataCallback;
import com.bririrex.data.RemoteListDataModel;
import com.bririrex.qinmi.R;

public abstract class ListDataAdapter extends BaseAdapter implements DataCallback, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener {
    RemoteListDataModel listData;
    AdapterListener adapterListener;
    View emptyView;
    View errorView;
    View moreView;
    View headerView;
    ViewGroup listView;

    public void setDataModel(RemoteListDataModel model) {
        listData = model;
        // From here on the model calls onDataReceived on this adapter, until release removes it.
        listData.addCallback(this);
    }

    public void setAdapterListener(AdapterListener listener) {
        adapterListener = listener;
    }

    public void setListView(ViewGroup lv) {
        ViewGroup parentView;
        listView = lv;
        // The extra rows are inflated against the inner ListView of a pull-to-refresh wrapper, so
        // they take that list's layout params without being attached to it.
        if (lv instanceof PullToRefreshListView)
            parentView = ((PullToRefreshListView) lv).getRefreshableView();
        else
            parentView = lv;

        LayoutInflater inflater = LayoutInflater.from(lv.getContext());
        // A resource id of 0 means the subclass wants no such row, so the view stays null and
        // getCount and getView leave it out.
        if (getEmptyViewRes() != 0)
            emptyView = inflater.inflate(getEmptyViewRes(), parentView, false);
        if (getErrorViewRes() != 0)
            errorView = inflater.inflate(getErrorViewRes(), parentView, false);
        if (getMoreViewRes() != 0)
            moreView = inflater.inflate(getMoreViewRes(), parentView, false);
        if (getHeaderViewRes() != 0) {
            headerView = inflater.inflate(getHeaderViewRes(), parentView, false);
        }
    }

    public void release() {
        listData.removeCallback(this);
    }

    public void loadData() {
        listData.load();
    }

    /**
     * Counts the data rows, plus at most one status row, plus the header. With no data the empty
     * or error row takes the place of the more row. For example, a header with 0 rows gives 2, and
     * a header with 5 rows and more to load gives 7.
     */
    public int getCount() {
        int c = getRowCount();
        if (c == 0 && (emptyView != null || errorView != null))
            c++; // 数据为空时，显示空样式或错误样式
        else if (moreView != null && listData.hasMore())
            c++;
        if (headerView != null)
            c++;
        return c;
    }

    int getRowCount() {
        return listData.getListSize();
    }

    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    int getEmptyViewRes() {
        return R.layout.empty_view;
    }

    int getErrorViewRes() {
        return R.layout.error_view;
    }

    int getMoreViewRes() {
        return R.layout.more_view;
    }

    int getHeaderViewRes() {
        return 0;
    }

    int getListContentHeight() {
        int h;
        if (listView == null)
            h = 0;
        else {
            h = listView.getHeight();
            if (headerView != null)
                h -= headerView.getHeight();
        }
        return h;
    }

    /**
     * Sizes the empty or error view to the list height minus the header height, so the view fills
     * the visible area below the header.
     */
    public void adjustHeight(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = getListContentHeight();
        view.setLayoutParams(lp);
    }

    public void setHeaderView(View view) {
        headerView = view;
        notifyDataSetChanged();
    }

    protected void onEmpty(View emptyView) {
    }

    protected void onError(View errorView, int errorCode) {

    }

    protected void onMore(View moreView) {
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (headerView != null && position == 0) {
            return headerView;
        }
        int rc = getRowCount();
        if (rc == 0) {
            if (listData.getDataState() == RemoteListDataModel.STATE_ERROR) {
                adjustHeight(errorView);
                onError(errorView, listData.getErrorCode());
                return errorView;
            } else {
                adjustHeight(emptyView);
                onEmpty(emptyView);
                return emptyView;
            }
        }
        if (headerView != null)
            position--; // 有header时，数据行的自然顺序号要减一
        if (rc == position && moreView != null && listData.hasMore()) {//最后一行显示更多视图
            return moreView;
        }
        // The special rows are single shared views rather than cells, so they must never be reused
        // as a data cell.
        if (convertView == emptyView || convertView == errorView || convertView == moreView||convertView==headerView) {
            convertView = null;
        }
        Object item = getJsonItemAt(position);
        Class<? extends ListCell> cellType = getCellType(item, position);
        ListCell cell = null;
        // A recycled view is reused only if its tagged cell is exactly the class that getCellType
        // asks for now.
        if (convertView != null) {
            cell = (ListCell) convertView.getTag(R.id.tag_cell);
            if (cell != null) {
                if (cell.getClass() != cellType) {
                    cell = null;//单元格类型改变了不能复用，所以重新构建
                    convertView = null;
                }
            }
        }

        if (cell == null) { // 重新构建单元格
            try {
                cell = cellType.newInstance();
                convertView = cell.loadView(parent, position);
                convertView.setTag(R.id.tag_cell, cell);
                // The listener is copied into the cell only when the cell is created, so a later
                // setAdapterListener does not reach cells that already exist.
                cell.adapterListener = adapterListener;
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        cell.setData(item, position);
        return convertView;
    }

    Object getJsonItemAt(int i) {
        return listData.getJsonItemAt(i);
    }

    abstract Class<? extends ListCell> getCellType(Object object, int position);

    @Override
    public void onDataReceived(RemoteListDataModel model, Object json) {
        // The refresh indicator is stopped even when json is null, so it does not keep spinning;
        // only a non-null result triggers a redraw.
        if (listView instanceof PullToRefreshListView)
            ((PullToRefreshListView) listView).onRefreshComplete();
        if (json == null)
            return;
        notifyDataSetChanged();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        listData.refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (headerView != null)
            position--;
        // One more row is subtracted after the header shift. With a header, a click at position 2
        // maps to data row 0. Positions outside the data rows, such as the header and the status
        // rows, are ignored.
        position--;
        if (position < 0 || position >= getRowCount())
            return;
        ListCell cell = (ListCell) view.getTag(R.id.tag_cell);
        cell.onCellClick(parent, view, position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (headerView != null)
            position--;
        position--;
        if (position < 0 || position >= getRowCount())
            return false;
        ListCell cell = (ListCell) view.getTag(R.id.tag_cell);
        return cell.onCellLongClick(parent, view, position);
    }

    @Override
    public void onLastItemVisible() {
        // Reaching the end of the list asks for the next page only while the model reports that
        // more data exists.
        if (listData.hasMore())
            listData.loadMore();
    }

}
