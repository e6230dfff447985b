/*
 * Builds one list row for an order: loadView inflates the order layout and caches its six text
 * views, and setData, which needs those views so must run after loadView on the same instance,
 * fills them from a JSON order object. Payment type and status arrive as integer codes used as
 * indexes into constant label arrays, and the description lists each visible attribute of the
 * order's suggested content, one per line.
 */
package com.bririrex.cell;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririrex.chat.DataTypeUtils;
import com.bririrex.data.JsonUtils;
import com.bririrex.data.QMConstants;
import com.bririrex.data.extra.RichTextUtils;
import com.bririrex.data.extra.TimeUtils;
import com.bririrex.qinmi.R;

public class OrderCell extends ListCell {
	
	TextView orderIdTextView;
	TextView timeTextView;
	TextView payTypeTextView;
	TextView priceTextView;
	TextView statusTextView;
	TextView descriptionTextView;
	

	@Override
	public View loadView(ViewGroup parent, int position) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_order, parent, false);
		orderIdTextView = (TextView) view.findViewById(R.id.order_id_tv);
		timeTextView = (TextView) view.findViewById(R.id.time_tv);
		payTypeTextView = (TextView) view.findViewById(R.id.pay_type_tv);
		priceTextView = (TextView) view.findViewById(R.id.price_tv);
		statusTextView = (TextView) view.findViewById(R.id.status_tv);
		descriptionTextView = (TextView) view.findViewById(R.id.description_tv);
		return view;
	}

	@Override
	public void setData(Object json, int position) {
		orderIdTextView.setText("订单号："+JsonUtils.getString(json, "orderId", ""));
		// createTime is multiplied by 1000 before formatting, so it is read as seconds; a missing
		// value gives 0, which formats as the epoch.
		timeTextView.setText("创建时间："+TimeUtils.timestampToDateString(JsonUtils.getLong(json, "createTime", 0)*1000, "yyyy年MM月dd日 HH:mm:ss"));
		// The code indexes the label array directly, using 0 when payType is absent.
		payTypeTextView.setText("付款方式："+QMConstants.PAY_TYPE[JsonUtils.getInteger(json, "payType", 0)]);
		priceTextView.setText("价格："+RichTextUtils.generatePriceString(JsonUtils.getLong(json, "orderPrice", 0)));
		statusTextView.setText("状态："+QMConstants.ORDER_STATUS[JsonUtils.getInteger(json, "status", 0)]);
		StringBuffer buf = new StringBuffer("订单内容：\n");
		// suggestContent is turned into its string form and parsed again, giving an object that is
		// then walked by index.
		Object content = JsonUtils.Parse(JsonUtils.getObject(json, "suggestContent").toString());
		for (int i=0;i<JsonUtils.length(content);i++){
			Object attr = JsonUtils.getObject(content, i);
			if (DataTypeUtils.isAttrVisible(attr)){
				buf.append("--").append(JsonUtils.getString(attr, "name", "")).append("：").append(DataTypeUtils.getFormattedText(attr)).append("\n");
			}
		}
		// Drops the last character: the newline after the last listed attribute, or the heading's
		// own newline when no attribute is visible.
		buf.deleteCharAt(buf.length()-1);
		descriptionTextView.setText(buf);
	}
	
	

}
