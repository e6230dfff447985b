/*
 * Shows each service item as the plain string form of its data object in the shared test layout;
 * loadView binds the single text view that setData later fills.
 */
package com.bririrex.cell;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririrex.qinmi.R;

public class ServiceCell extends ListCell {
	
	TextView textView;
	
	@Override
	public View loadView(ViewGroup parent, int position) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_test,parent, false);
		textView = (TextView) view.findViewById(R.id.name_tv);
		return view;
	}

	@Override
	public void setData(Object json, int position) {
		textView.setText(json.toString());
		
	}

}
