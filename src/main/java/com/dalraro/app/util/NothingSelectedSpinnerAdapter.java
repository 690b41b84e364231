package com.dalraro.app.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

/**
 * The given adapter with one row before it, drawn from the given layout: position 0 is that row
 * and its item is null, position p above 0 is the adapter's p - 1.
 */
public class NothingSelectedSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

	private SpinnerAdapter adapter;
	private int layout;
	private Context context;

	public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter, int layout, Context context) {
		this.adapter = adapter;
		this.layout = layout;
		this.context = context;
	}

	@Override
	public int getCount() {
		return adapter.getCount() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : adapter.getItem(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position == 0 ? -1 : adapter.getItemId(position - 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return LayoutInflater.from(context).inflate(layout, parent, false);
		}
		return adapter.getView(position - 1, null, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return LayoutInflater.from(context).inflate(layout, parent, false);
		}
		return adapter.getDropDownView(position - 1, null, parent);
	}
}
