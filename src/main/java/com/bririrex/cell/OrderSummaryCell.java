/*
 * Renders a monthly summary row as a grid: a header row of four string resources, one row per
 * category with its service name and three prices, and a totals row at the bottom, all laid out in
 * an ExcelLayout sized to the category count plus two. loadView must run first to bind the views
 * that setData fills.
 */
package com.bririrex.cell;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririrex.data.JsonUtils;
import com.bririrex.data.extra.RichTextUtils;
import com.bririrex.qinmi.R;
import com.bririrex.views.ExcelLayout;

public class OrderSummaryCell extends ListCell {
	
	TextView monthTextView;
	ExcelLayout excelLayout;
	
	final static int[] HEADERS = {R.string.category,R.string.paid_money,R.string.qinmi_paid_money,R.string.total_money};

	@Override
	public View loadView(ViewGroup parent, int position) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_order_summary,parent, false);
		monthTextView = (TextView) view.findViewById(R.id.month_tv);
		excelLayout = (ExcelLayout) view.findViewById(R.id.excel_layout);
		return view;
	}

	@Override
	public void setData(Object json, int position) {
		Object category = JsonUtils.getObject(json, "category");
		monthTextView.setText(JsonUtils.getString(json, "month", ""));
		int length = JsonUtils.length(category);
		// Example: three categories give five rows, with row 0 for headers, rows 1 to 3 for
		// categories and row 4 for totals.
		excelLayout.setRowsAndColumns(length+2, 4);
		excelLayout.setCellText(0, HEADERS);
		for (int i=0;i<length;i++){//set category data
			excelLayout.setCellText(i+1, genereateCellText(JsonUtils.getObject(category, i)));
		}
		// Only the header row and the totals row are tinted, addressed by row index.
		excelLayout.setBackgroundColor(0, 0xff90cddd);
		excelLayout.setBackgroundColor(length+1, 0xff90cddd);
		excelLayout.setCellText(length+1, 0, R.string.total);
		excelLayout.setCellText(length+1, 1, RichTextUtils.generatePriceString(JsonUtils.getLong(json, "totalPay", 0)));
		excelLayout.setCellText(length+1, 2, RichTextUtils.generatePriceString(JsonUtils.getLong(json, "totalQinmiPay", 0)));
		excelLayout.setCellText(length+1, 3, RichTextUtils.generatePriceString(JsonUtils.getLong(json, "total", 0)));
	}
	
	/**
	 * Returns the four column texts for one category in header order; a missing price defaults to
	 * 0 before formatting.
	 */
	String[] genereateCellText(Object category){
		String[] res = new String[]{
			JsonUtils.getString(category, "serviceName", ""),
			RichTextUtils.generatePriceString(JsonUtils.getLong(category, "payPrice", 0)),
			RichTextUtils.generatePriceString(JsonUtils.getLong(category, "qinmiPayPrice", 0)),
			RichTextUtils.generatePriceString(JsonUtils.getLong(category, "totalPrice", 0))
		};
		return res;
	}
	
	

}
