/*
 * Displays a staff member's name and mobile number in a two-field row; loadView binds both text
 * views, and setData reads "username" and "mobilePhone" from the JSON object, showing an empty
 * string when either key is missing.
 */
package com.bririrex.cell;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririrex.data.JsonUtils;
import com.bririrex.qinmi.R;

public class StaffCell extends ListCell {

	TextView nameTextView, phoneTextView;

	@Override
	public View loadView(ViewGroup parent, int position) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_staff, parent, false);
		nameTextView = (TextView) view.findViewById(R.id.name_tv);
		phoneTextView = (TextView) view.findViewById(R.id.phone_tv);
		return view;
	}

	@Override
	public void setData(Object json, int position) {
		nameTextView.setText(JsonUtils.getString(json, "username", ""));
		phoneTextView.setText(JsonUtils.getString(json, "mobilePhone", ""));
	}

}
