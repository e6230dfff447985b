/*
 * Connects a pull-to-refresh list view, a remote list data model built from the view's context,
 * and a list adapter. The adapter then handles item clicks, pull refreshes, reaching the last item
 * and long clicks. setAdapter must run before setAdapterListener or load, because both use the
 * adapter field, which is null until then. The key, API, post body and callback setters simply
 * pass through to the data model.
 */
package com.bririrex.data.extra;

import android.content.Context;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bririrex.adapter.AdapterListener;
import com.bririrex.adapter.ListDataAdapter;
import com.bririrex.data.DataCallback;
import com.bririrex.data.RemoteListDataModel;

import java.util.Map;

public class PullListViewHelper {
    Context context;
    RemoteListDataModel dataModel;
    PullToRefreshListView pullToRefreshListView;
    ListDataAdapter adapter;

    public PullListViewHelper(PullToRefreshListView listView) {
        pullToRefreshListView = listView;
        context = listView.getContext();
        dataModel = new RemoteListDataModel(context);
    }

    public void setAdapter(ListDataAdapter adapter) {
        this.adapter = adapter;
        this.adapter.setDataModel(dataModel);
        this.adapter.setListView(pullToRefreshListView);
        pullToRefreshListView.setOnItemClickListener(adapter);
        pullToRefreshListView.setOnRefreshListener(adapter);
        pullToRefreshListView.setOnLastItemVisibleListener(adapter);
        pullToRefreshListView.setAdapter(adapter);
        // Long clicks are set on the inner list returned by getRefreshableView, not on the pull
        // wrapper.
        pullToRefreshListView.getRefreshableView().setOnItemLongClickListener(adapter);
    }

    public void addCallback(DataCallback dc) {
        dataModel.addCallback(dc);
    }

    public void setListKey(String listKey) {
        dataModel.setListKey(listKey);
    }

    public void removeCallback(DataCallback dc) {
        dataModel.removeCallback(dc);
    }

    public void setApi(String api) {
        dataModel.setApi(api);
    }

    public void setPostBody(Map<String, String> postBody) {
        dataModel.setPostBody(postBody);
    }

    public void setAdapterListener(AdapterListener listener){
        adapter.setAdapterListener(listener);
    }

    public void load() {
        // Shows the refreshing header first, then asks the adapter to fetch data.
        pullToRefreshListView.setRefreshing();
        adapter.loadData();
    }
}
