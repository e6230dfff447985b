/*
 * Abstract base for screens that show a server-backed pull-to-refresh list. onCreate sets the
 * layout from getLayoutRes, then initView configures a PullListViewHelper from the subclass hooks
 * and starts the first load at once. The subclass supplies the API and adapter and may override
 * the post body, list key, layout and navigation bar setup.
 */
package com.bririrex.qinmi;

import android.os.Bundle;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bririrex.adapter.AdapterListener;
import com.bririrex.adapter.ListDataAdapter;
import com.bririrex.data.extra.PullListViewHelper;
import com.bririrex.views.NavigationBar;

import java.util.Map;

public abstract class ListDataActivity extends BaseActivity implements AdapterListener {
	PullToRefreshListView pullToRefreshListView;
	PullListViewHelper listViewHelper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, which needs R.id.listView from it.
		setContentView(getLayoutRes());
		initView();
	}
	void initView(){
		pullToRefreshListView=(PullToRefreshListView)findViewById(R.id.listView);
		PullListViewHelper listViewHelper=new PullListViewHelper(pullToRefreshListView);
		listViewHelper.setApi(getAPI());
		listViewHelper.setAdapter(getDataAdapter());		
		listViewHelper.setAdapterListener(this);
		listViewHelper.setPostBody(getPostBody());
		listViewHelper.setListKey(getListKey());
		// The first load starts before onInitView runs, so subclass view setup happens while data
		// is already being fetched.
		listViewHelper.load();
		this.listViewHelper=listViewHelper;
		onInitView();
		// The navigation bar is optional; the hook is called only when the layout contains
		// navi_bar.
		if(findViewById(R.id.navi_bar)!=null)onInitNavigaionBar((NavigationBar)findViewById(R.id.navi_bar));
	}
	protected void onInitNavigaionBar(NavigationBar navigationBar){}
	protected void onInitView(){};
	
	public void refreshData(){
		// Reloads with the same API, body and list key that were set in initView.
		listViewHelper.load();
	}
	
	public abstract String getAPI();
	
	public abstract ListDataAdapter getDataAdapter();
	public  Map<String,String> getPostBody(){
		return null;
	}
	public Object ask(String question,Object params){
		return null;
	}
	public int getLayoutRes(){
		return R.layout.activity_list;
	}
	public String getListKey(){
		// The response key holding the list array; subclasses override it when the server uses
		// another name.
		return "list";
	}
}
