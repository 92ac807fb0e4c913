/*
 * Serves two parallel label arrays to a Spinner: getCount reads titleList and the drop-down shows
 * titleList[position], while the closed spinner and getItem read title[position]. Both setters
 * must run before the adapter is attached, and title must be at least as long as titleList, or
 * binding throws.
 */
package com.dravoro.sportup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Adapter of the month, year and department spinners: the closed spinner shows the short title of
 * the chosen position, its drop-down lists the long labels.
 */
public class SpinnerAdapter extends BaseAdapter {

	private final Context context;
	private String[] title;
	private String[] titleList;

	public SpinnerAdapter(Context context) {
		this.context = context;
	}

	public void setTitle(String[] title) {
		this.title = title;
	}

	public void setTitleList(String[] titleList) {
		this.titleList = titleList;
	}

	@Override
	public int getCount() {
		return titleList.length;
	}

	@Override
	public Object getItem(int position) {
		return title[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return label(android.R.layout.simple_spinner_item, title[position],
				convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return label(android.R.layout.simple_spinner_dropdown_item,
				titleList[position], convertView, parent);
	}

	private View label(int layout, String text, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is; only a null one is inflated, from the platform
		// layout whose root is a TextView, which is why the cast holds.
		TextView view = (TextView) convertView;
		if (view == null) {
			view = (TextView) LayoutInflater.from(context).inflate(layout, parent, false);
		}
		view.setText(text);
		return view;
	}
}
