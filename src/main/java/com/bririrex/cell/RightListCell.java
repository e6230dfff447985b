/*
 * Sample row that shows the item's string form followed by its row index on a blue background;
 * tapping the row asks the adapter listener the "question" key with a null argument.
 */
package com.bririrex.cell;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririrex.qinmi.R;

public class RightListCell extends ListCell {
	
	TextView nameTV;

	@Override
	public View loadView(ViewGroup parent, int position) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_test,parent, false);
		nameTV = (TextView) view.findViewById(R.id.name_tv);
		view.setBackgroundColor(Color.BLUE);
		return view;
	}

	@Override
	public void setData(Object json, int position) {
		// Example: item "abc" at position 3 shows "abcrow=3", with no separator.
		nameTV.setText(json.toString()+"row="+position);
		
	}

	@Override
	public void onCellClick(ViewGroup parent, View view, int position) {
		adapterListener.ask("question", null);
	}
	
	

}
