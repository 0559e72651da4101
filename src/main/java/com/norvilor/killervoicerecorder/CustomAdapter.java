package com.norvilor.killervoicerecorder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Shows each Item of the list as a CustomAdapterView row. It reads the list it is given, so the
 * owner's changes show after notifyDataSetChanged.
 */
public class CustomAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<Item> items;

	public CustomAdapter(Context context, ArrayList<Item> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return new CustomAdapterView(context, items.get(position));
	}
}
