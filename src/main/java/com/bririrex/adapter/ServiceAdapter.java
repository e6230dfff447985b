/*
 * Shows a fixed JSON array of services with one cell per element, each displaying its serviceName.
 * Tapping a cell reveals an action panel for adding or modifying that service. selectedIndex
 * records which position has its panel open, getView applies it on each bind, and resetRunnable
 * closes the panel ten seconds after it was last opened. The add action passes the item, marked
 * with the button's screen position, to the supplied listener, and the modify action opens an edit
 * screen with the item's JSON text.
 */
package com.bririrex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bririrex.data.JsonUtils;
import com.bririrex.qinmi.CheckModifyServiceActivity;
import com.bririrex.qinmi.R;

public class ServiceAdapter extends BaseAdapter {
    Context context;
    Object itemsJson;
    OnSupplyClickListener onSupplyClickListener;
    /**
     * -1 means that no cell's action panel is open.
     */
    int selectedIndex = -1;
    Runnable resetRunnable;

    public ServiceAdapter(Context c, Object itemsData, OnSupplyClickListener l) {
        context = c;
        itemsJson = itemsData;
        onSupplyClickListener = l;
        resetRunnable = new Runnable() {
            @Override
            public void run() {
                selectedIndex = -1;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getCount() {
        return JsonUtils.length(itemsJson);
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
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cell_service, parent, false);
        }
        setCellData(parent, convertView, position);
        return convertView;
    }

    /**
     * The click handlers are created again on every bind, so they capture this call's position and
     * view, and a recycled view never keeps a handler for its old row.
     */
    void setCellData(final ViewGroup parent, final View cellView, final int position) {
        if (position == selectedIndex) {
            cellView.findViewById(R.id.select_layout).setVisibility(View.VISIBLE);
        } else
            cellView.findViewById(R.id.select_layout).setVisibility(View.GONE);
        TextView tv = (TextView) cellView.findViewById(R.id.service_name_tv);
        tv.setText(JsonUtils.getString(JsonUtils.getObject(itemsJson, position), "serviceName", ""));
        cellView.findViewById(R.id.container_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View selectLayout = cellView.findViewById(R.id.select_layout);
                // Closing only hides this view without a redraw. Opening redraws the list so that
                // any other open panel hides, and then restarts the ten-second timer (10000 ms) by
                // first cancelling any pending reset.
                if (selectLayout.getVisibility() == View.VISIBLE) {
                    selectLayout.setVisibility(View.GONE);
                    selectedIndex = -1;
                } else {
                    selectLayout.setVisibility(View.VISIBLE);
                    selectedIndex = position;
                    notifyDataSetChanged();
                    parent.removeCallbacks(resetRunnable);
                    parent.postDelayed(resetRunnable, 10000);
                }
            }
        });
        cellView.findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cellView.findViewById(R.id.select_layout).setVisibility(View.GONE);
                selectedIndex = -1;
                if (onSupplyClickListener != null) {
                    // The button's screen coordinates are written into the item as x and y before
                    // the callback, so the listener can place something at the button; this
                    // changes the item held in itemsJson.
                    int[] coor = new int[2];
                    v.getLocationOnScreen(coor);
                    Object item = JsonUtils.getObject(itemsJson, position);
                    JsonUtils.setInteger(item, "x", coor[0]);
                    JsonUtils.setInteger(item, "y", coor[1]);
                    onSupplyClickListener.onSupplyClick(v, item);
                }
            }
        });
        cellView.findViewById(R.id.modify_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cellView.findViewById(R.id.select_layout).setVisibility(View.GONE);
                selectedIndex = -1;
                CheckModifyServiceActivity.launch(v.getContext(), JsonUtils.getObject(itemsJson, position).toString());
            }
        });
    }

    void calcPosition(View v) {
        int[] coor = new int[2];
        v.getLocationInWindow(coor);
        Log.d("qinmi", "x=" + coor[0] + "y=" + coor[1]);
    }

    public interface OnSupplyClickListener {
        void onSupplyClick(View view, Object item);
    }
}
