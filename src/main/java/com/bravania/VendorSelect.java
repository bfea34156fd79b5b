/*
 * Shows vendors passed in extras as RowsCount and three parallel arrays (short code, name, id),
 * narrows them by short-code prefix as the user types, and on a row tap returns that vendor's id,
 * name and short code with RESULT_OK and finishes.
 */
package com.bravania;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class VendorSelect extends Activity {

	ListView list;
	HashMap<String, String> map;
	android.widget.ListAdapter mSchedule ;
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> filteredList = new ArrayList<HashMap<String, String>>();
	EditText SearchText;	
	Intent intent=new Intent();
	
	/**
	 * Reads the row's TextViews by child position: 2 is the id, 1 the name, 0 the short code. A
	 * different row layout order would return the wrong values or throw, which is caught below.
	 */
	public void OnRowClick(View view) {
		try {
		RelativeLayout vwParentRow = (RelativeLayout)view;		

		TextView tv = (TextView)vwParentRow.getChildAt(2);
		
		intent.putExtra("VendorId",tv.getText().toString());
		
		tv = (TextView)vwParentRow.getChildAt(1);
		
		intent.putExtra("VendorName",tv.getText().toString());
		tv = (TextView)vwParentRow.getChildAt(0);
		
		intent.putExtra("VendorShort",tv.getText().toString());
		
		setResult(RESULT_OK,intent);
		finish();
		} catch (Exception ex) {
			Utilities.MessageBox(this,ex.toString());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.vendorselect);

		list = (ListView) findViewById(R.id.listView1);
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null)
		{
			int RowsCount = bundle.getInt("RowsCount",0);			
			// RowsCount only sets the capacity; exactly three arrays are read.
			ArrayList<String[]> arrays = new ArrayList<String[]>(RowsCount);
			for (int i = 0; i < 3; i++) {
			    arrays.add(bundle.getStringArray("Array" + i));
			}
			String[][] data = arrays.toArray(new String[0][]);

			// If an array is missing or shorter than RowsCount, the error is shown and the loop
			// stops, keeping the rows added so far.
			for (int i = 0; i < RowsCount; i++) {
				try {
					map = new HashMap<String, String>();
					map.put("VendorShort", data[0][i]);
					map.put("VendorName", data[1][i]);
					map.put("VendorId", data[2][i]);
					mylist.add(map);
				}
				catch (Exception e) {
					Utilities.MessageBox(this, e.toString());
					break;
				}
			}

			mSchedule = new SimpleAdapter(
						this, mylist, R.layout.vendorselectrow,
						new String[] { "VendorShort", "VendorName", "VendorId" },
						new int[] { R.id.VendorShort, R.id.VendorName, R.id.VendorID });

			list.setAdapter(mSchedule);
		}
		
		SearchText=(EditText)findViewById(R.id.txtVendorSearch);
		SearchText.addTextChangedListener(new TextWatcher() {
			
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
			}
			 
			@Override
			public void afterTextChanged(Editable s) {
			}
			 
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			//Getting the length of the entered text.
			 
				int textlength = SearchText.getText().length();
				// Rebuilt from the full list on each change: a case-insensitive prefix match on
				// VendorShort, skipping codes shorter than the typed text.
				filteredList.clear();
				for (HashMap<String, String>map : mylist)
				{
				if (textlength <= map.get("VendorShort").length()) {
					if (SearchText.getText().toString().equalsIgnoreCase(
					(String)
					map.get("VendorShort").subSequence(
					0, textlength))) {
					filteredList.add(map);
					}
					
					}
				}
				try {
				//No vendor matches: drop the last typed character
				if (filteredList.size() == 0) {
					SearchText
					.setText(SearchText
					.getText()
					.toString()
					.substring(
					0,
					SearchText.getText()
					.length() - 1));
					// Moves the cursor to the end, since setText resets it.
					SearchText.setSelection(SearchText.getText().length());
					}
					} catch (Exception e) {
					e.printStackTrace();
				}
				 
				//Show the filtered list
				list.setAdapter(new SimpleAdapter(VendorSelect.this, filteredList, R.layout.vendorselectrow,
				new String[] { "VendorShort", "VendorName", "VendorId" },
				new int[] { R.id.VendorShort, R.id.VendorName, R.id.VendorID }));
			}
		});
	}
}
