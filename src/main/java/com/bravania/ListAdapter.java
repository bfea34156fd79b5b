/*
 * Shows each entry of data as a CheckedTextView row tagged with the ID at the same index of ids,
 * so both lists must be the same length and each ID must parse as an int. Tapping a row stores its
 * ID in IDChecked and redraws the list, and every row whose ID equals IDChecked is drawn green.
 */
package com.bravania;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

class ListAdapter extends BaseAdapter{
	private List data;
	private List ids;
	private Context context;
	private LayoutInflater inflater = null;
	private ArrayList<String> filteredData = null;
	SqliteClass db;
	/**
	 * Defaults to 0, so a row whose ID is 0 shows green before any tap.
	 */
	int IDChecked;

	
	int width;
	
	boolean[] check_state;

	public ListAdapter(Context context, List data, List ids){
		super();
		this.data = data;
		this.ids = ids;

		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.size();
	}  

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a new row is inflated every time, so a recycled green row can
		// never carry its colour over to another position.
		final View view = inflater.inflate(R.layout.list_items,null);
		RelativeLayout myapp = (RelativeLayout) view.findViewById(R.id.main);
		final CheckedTextView txt=(CheckedTextView)view.findViewById(R.id.textView1);
		db = new SqliteClass(context, "FlySettings" , null);
		db.open();
		db.close();

		final String item=data.get(position).toString();
		String id=ids.get(position).toString();
		txt.setTag(id);
		txt.setText(item);
		// Integer.parseInt throws NumberFormatException if an ID is not an integer.
		if (Integer.parseInt(id) == IDChecked) txt.setTextColor(Color.GREEN);
		txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				txt.setTextColor(Color.GREEN);
				// The ID is read back from the tag set above rather than from the ids list.
				IDChecked = Integer.parseInt(txt.getTag().toString());
				// Redraws every row, so the previously chosen row loses its green colour.
				notifyDataSetChanged();
			}
		});
		return view;
	}
}
