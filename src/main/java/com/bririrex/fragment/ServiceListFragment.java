/*
 * Service catalogue with a cart. ServiceAdapter fills a grid with ten built-in supply entries and
 * reports taps to onSupplyClick. Each tap appends the entry to selectedItems and flies a cart icon
 * along a curve, driven by a Runnable reposted on the grid. The list height, item count and list
 * adapter refresh only when that flight ends. The bottom cart bar expands the selected list over a
 * covering view, and the top cart image collapses it.
 */
package com.bririrex.fragment;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririrex.adapter.ServiceAdapter;
import com.bririrex.chat.ChatActivity;
import com.bririrex.data.JsonUtils;
import com.bririrex.data.UserAccount;
import com.bririrex.qinmi.MainContainerActivity;
import com.bririrex.qinmi.MyApplication;
import com.bririrex.qinmi.R;

public class ServiceListFragment extends BaseFragment implements View.OnClickListener, ServiceAdapter.OnSupplyClickListener {
    GridView gridView;
    ListView listView;

    /**
     * runCartAnim sets these curve points and placeCart reads them on each frame.
     */
    View cartAnimImg;
    Point startPoint;
    Point controlPoint;
    Point endPoint;
    static final int CART_ANIM_TOTAL_COUNT=50;
    /**
     * This frame counter is shared by the animation Runnable and placeCart, and runCartAnim resets
     * it to 0.
     */
    int cartAnimCount=0;
    SelectedItemAdapter selectedItemAdapter;
    /**
     * Created in initCart and read by the adapter, the height calculation and the item count.
     */
    Object selectedItems;

    @Override
    void onInitView(View view) {
        view.findViewById(R.id.chat_tv).setOnClickListener(this);

        // Parallel arrays: entry i pairs items[i] with units[i], and the loop runs over
        // units.length.
        String[] items={"桶装水","矿泉水","抽纸","厕纸","垃圾袋","纸杯","洗手液","空气清新剂","水果","零食"};
        String[] units={"桶","箱（12瓶）","包（12盒）","卷","包","包","袋","盒","份","份"};
        Object coms= JsonUtils.New(true);
        for(int i=0;i<units.length;i++){
            Object com=JsonUtils.New(false);
            // serviceType is 1-based, so index 0 gets type 1 and index 9 gets type 10.
            JsonUtils.setInteger(com,"serviceType",i+1);
            JsonUtils.setString(com,"serviceName",items[i]);
            JsonUtils.setString(com,"unit",units[i]);
            JsonUtils.setString(com,"iconNormal","http://....");
            JsonUtils.setString(com,"iconLack","http://....");
            JsonUtils.setString(com,"iconExhausted","http://....");
            JsonUtils.add(com,coms);
        }
        gridView = (GridView) view.findViewById(R.id.service_gv);
        // Passing this as the listener routes grid taps to onSupplyClick.
        gridView.setAdapter(new ServiceAdapter(view.getContext(),coms,this));
        TextView textView = (TextView) view.findViewById(R.id.service_pandect_tv);
        textView.setText(UserAccount.account.uid);
        view.findViewById(R.id.back_tv).setOnClickListener(this);

        cartAnimImg = findViewById(R.id.cart_anim_img);

        initCart();
    }

    void initCart(){
        // grid_cover_view has no case in onClick, but being clickable it takes taps meant for the
        // grid beneath while the list is open.
        findViewById(R.id.grid_cover_view).setOnClickListener(this);
        findViewById(R.id.bottom_cart_layout).setOnClickListener(this);
        findViewById(R.id.top_cart_img).setOnClickListener(this);

        listView = (ListView) findViewById(R.id.listview);
        selectedItemAdapter = new SelectedItemAdapter();
        selectedItems=JsonUtils.New(true);
        listView.setAdapter(selectedItemAdapter);
    }

    @Override
    int getLayoutResource() {
        return R.layout.activity_service_list;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_tv:
                try {
                    ((MainContainerActivity)getActivity()).switchFragment(0);
                }catch (Exception e){}
                break;
            case R.id.chat_tv:
                ChatActivity.launch(v.getContext(), UserAccount.account.customerServiceUid);
                break;
            // The list is sized from the current selection before it is shown.
            case R.id.bottom_cart_layout:
                v.setVisibility(View.GONE);
                findViewById(R.id.bottom_cart_img).setVisibility(View.GONE);
                findViewById(R.id.top_cart_img).setVisibility(View.VISIBLE);
                adjustListViewHeight();
                listView.setVisibility(View.VISIBLE);
                findViewById(R.id.grid_cover_view).setVisibility(View.VISIBLE);
                break;
            case R.id.top_cart_img:
                v.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                findViewById(R.id.bottom_cart_img).setVisibility(View.VISIBLE);
                findViewById(R.id.bottom_cart_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.grid_cover_view).setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onSupplyClick(View v, Object data) {
        // The item count and list update later, in onCartAnimEnded.
        findViewById(R.id.bottom_cart_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.cart_list_layout).setVisibility(View.VISIBLE);
        JsonUtils.add(data,selectedItems);
        // The flight starts at data's x and y keys (0 when absent), raised by 100 px; for example,
        // x=300, y=800 starts at (300, 700).
        runCartAnim(JsonUtils.getInteger(data,"x",0),JsonUtils.getInteger(data,"y",0)-100);
    }

    public void setItemCount(int count){
        TextView textView = (TextView) findViewById(R.id.item_count_tv);
        // Concatenation passes a String, because setText(int) would treat count as a string
        // resource id.
        textView.setText(""+count);
    }

    void adjustListViewHeight(){
        ViewGroup.LayoutParams lp = listView.getLayoutParams();
        lp.height = (int) calcListViewHeight();
        listView.setLayoutParams(lp);
    }

    /**
     * One 50 dp row per item, in pixels, capped at 3.5 rows past 3 items; with screenDensity 2,
     * two items give 200 and five items give 350.
     */
    float calcListViewHeight(){
        float size = JsonUtils.length(selectedItems);
        if(size>3){
            size=3.5f;
        }
        return size * 50 * MyApplication.screenDensity;
    }

    /**
     * Reads selectedItems directly, so changes show only after notifyDataSetChanged. getItem
     * returns null and getItemId returns 0 for every position.
     */
    class SelectedItemAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return JsonUtils.length(selectedItems);
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_cart,parent,false);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.name_tv);
            // A missing serviceName shows as empty text.
            textView.setText(JsonUtils.getString(JsonUtils.getObject(selectedItems,position),"serviceName",""));
            return convertView;
        }
    }

    void runCartAnim(int x,int y){
        cartAnimCount= 0;
        startPoint=new Point(x,y);
        final int[] coor=new int[2];
        findViewById(R.id.bottom_cart_img).getLocationOnScreen(coor);
        // The end point is 50 dp in from the left and 50 dp above mainView's bottom. Because the
        // control point takes the end point's x and the start point's y, the icon first heads
        // sideways, then bends down.
        endPoint=new Point((int)(50*MyApplication.screenDensity),(int) (getMainView().getHeight()-50*MyApplication.screenDensity));
        controlPoint=new Point(endPoint.x,startPoint.y);
        // Each frame calls placeCart and reposts after 10 ms. After 50 frames it hides the icon
        // and stops.
        gridView.post(new Runnable() {
            @Override
            public void run() {
                if(cartAnimCount >=CART_ANIM_TOTAL_COUNT){
                    cartAnimImg.setVisibility(View.GONE);
                    onCartAnimEnded();
                    return;
                }
                placeCart();
                cartAnimCount++;
                gridView.postDelayed(this, 10);
            }
        });
    }

    // moves the cart image along a quadratic Bézier curve from startPoint to endPoint via controlPoint
    void placeCart(){
        // t runs 0, 0.02 … 0.98, so the last drawn position stops just short of endPoint. At t=0.5
        // each coordinate is 0.25 start + 0.5 control + 0.25 end.
        float t=(float)cartAnimCount/CART_ANIM_TOTAL_COUNT;
        // The cast requires a RelativeLayout parent, and the position is set through its margins.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cartAnimImg.getLayoutParams();
        lp.leftMargin= (int) ((1-t)*(1-t)*startPoint.x + 2*t*(1-t)*controlPoint.x + t*t*endPoint.x);
        lp.topMargin= (int) ((1-t)*(1-t)*startPoint.y + 2*t*(1-t)*controlPoint.y + t*t*endPoint.y);
        cartAnimImg.setLayoutParams(lp);
        cartAnimImg.setVisibility(View.VISIBLE);
    }

    void onCartAnimEnded(){
        adjustListViewHeight();
        setItemCount(JsonUtils.length(selectedItems));
        selectedItemAdapter.notifyDataSetChanged();
    }
}
