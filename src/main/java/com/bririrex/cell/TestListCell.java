/*
 * Sample row like the blue right-list cell but on the default background: it shows the item text
 * plus its row index, a tap on the name text pops a short toast, and onCellClick asks the adapter
 * listener the "question" key with a null argument.
 */
package com.bririrex.cell;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bririrex.qinmi.R;

public class TestListCell extends ListCell {
	
	TextView nameTV;

	@Override
	public View loadView(ViewGroup parent, int position) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_test,parent, false);
		nameTV = (TextView) view.findViewById(R.id.name_tv);
		// The listener is attached to the text view itself, so the toast fires for taps on that
		// view.
		nameTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(v.getContext(), "name textView clicked", Toast.LENGTH_SHORT).show();
				
			}
		});
		return view;
	}

	@Override
	public void setData(Object json, int position) {
		nameTV.setText(json.toString()+"row="+position);
		
	}

	@Override
	public void onCellClick(ViewGroup parent, View view, int position) {
		adapterListener.ask("question", null);
	}
	
	

}
