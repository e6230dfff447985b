package com.bririrex.cell;

import android.view.View;
import android.view.ViewGroup;

import com.bririrex.adapter.AdapterListener;

/**
 * One row of a ListDataAdapter. The adapter builds cells with newInstance(), so subclasses need a
 * public no-argument constructor, and it sets adapterListener after loadView.
 */
public abstract class ListCell {

	public AdapterListener adapterListener;

	public abstract View loadView(ViewGroup parent, int position);

	public abstract void setData(Object json, int position);

	public void onCellClick(ViewGroup parent, View view, int position) {
	}

	public boolean onCellLongClick(ViewGroup parent, View view, int position) {
		return false;
	}
}
