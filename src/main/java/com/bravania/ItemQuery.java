/*
 * Searches a SQL Server database for items whose names start with the user's text and shows each
 * match's ID, name, sales price and stock quantity in a list. The search button's click listener
 * validates the text box and optionally expands the text with accSearch into a pattern of
 * bracketed character classes. It then starts a fresh myAsyncWorker, which shows a cancelable
 * three-step progress dialog, queries off the UI thread and builds an adapter. The result is
 * shared through the fragment field mSchedule, which onPostExecute attaches and
 * onConfigurationChanged re-attaches.
 */
package com.bravania;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ItemQuery extends Fragment {
	
	EditText ItemName;
	ListView list;
	ImageView SearchButton;
	CheckBox SmartSearchCheck;
	/**
	 * Reassigned in onCreateView; doInBackground passes this value to the database helper.
	 */
	Activity activity = getActivity();

	/**
	 * Null until a search returns rows; the background task resets it to null at the start of
	 * every search.
	 */
	android.widget.ListAdapter mSchedule;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.itemquery, container, false);
		ItemName = (EditText) rootView.findViewById(R.id.ItemNameTextBox);
		SearchButton = (ImageView) rootView.findViewById(R.id.SearchButton);
		list =  (ListView) rootView.findViewById(R.id.listView1);
		SmartSearchCheck = (CheckBox) rootView.findViewById(R.id.SmartSearch);
		activity = getActivity();

		// Records in MainActivity's static field that this fragment is the one being shown.
		MainActivity.fragmentName = "ItemQuery";

		SearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utilities.Validated(getActivity(), ItemName, Utilities.DataTypeEnum.String, "Item Name")) {
					// An AsyncTask can execute only once, so each click builds a new worker.
					myAsyncWorker task = new myAsyncWorker();
					if (SmartSearchCheck.isChecked()) {
						// The worker appends '%' to whatever it receives, so both branches match
						// names that start with the text.
						task.execute(accSearch(ItemName.getText().toString()));
					}
					else {
						task.execute(ItemName.getText().toString());
					}
				}
			}
		});
		
		return rootView;
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
	    //handle screen orientation
	    list.setAdapter(mSchedule);
	    super.onConfigurationChanged(newConfig);
	}

	// Turns each character into a LIKE character class of similar-sounding characters
	public String accSearch (String inputString) {
		String outputString = "";
		for (Character ch : inputString.toLowerCase().toCharArray()) {
			String groupEIY = "eiy\ufffd\ufffd\ufffd";
			String groupA = "a\ufffd\ufffd\ufffd";
			String groupCKQ = "ckq\ufffd\ufffd";
			String groupT = "t\ufffd\ufffd";
			String groupOUW = "ouw\ufffd";
			String groupFV = "fv\ufffd";
			String groupN = "n\ufffd";
			String groupM = "m\ufffd";
			String groupBP = "bp\ufffd";
			String groupS = "s\ufffd\ufffd\ufffd";
			String groupR = "r\ufffd";
			String groupZX = "zx\ufffd\ufffd\ufffd";
			String groupH = "h\ufffd\ufffd";
			String groupD = "d\ufffd\ufffd";
			String groupGJ = "gj\ufffd\ufffd";
			String groupL = "l\ufffd";
			String groupDashUnderscore = "- _";
			if (groupEIY.contains(ch.toString())) {
				outputString += "[" +groupEIY +"]";
			}
			else if (groupA.contains(ch.toString())) {
				outputString += "[" +groupA +"]";
			}
			else if (groupCKQ.contains(ch.toString())) {
				outputString += "[" +groupCKQ +"]";
			}
			else if (groupT.contains(ch.toString())) {
				outputString += "[" +groupT +"]";
			}
			else if (groupOUW.contains(ch.toString())) {
				outputString += "[" +groupOUW +"]";
			}
			else if (groupFV.contains(ch.toString())) {
				outputString += "[" +groupFV +"]";
			}
			else if (groupN.contains(ch.toString())) {
				outputString += "[" +groupN +"]";
			}
			else if (groupM.contains(ch.toString())) {
				outputString += "[" +groupM +"]";
			}
			else if (groupBP.contains(ch.toString())) {
				outputString += "[" +groupBP+"]";
			}
			else if (groupS.contains(ch.toString())) {
				outputString += "[" +groupS +"]";
			}
			else if (groupR.contains(ch.toString())) {
				outputString += "[" +groupR +"]";
			}
			else if (groupZX.contains(ch.toString())) {
				outputString += "[" +groupZX +"]";
			}
			else if (groupH.contains(ch.toString())) {
				outputString += "[" +groupH +"]";
			}
			else if (groupD.contains(ch.toString())) {
				outputString += "[" +groupD +"]";
			}
			else if (groupGJ.contains(ch.toString())) {
				outputString += "[" +groupGJ +"]";
			}
			else if (groupL.contains(ch.toString())) {
				outputString += "[" +groupL +"]";
			}
			else if (groupDashUnderscore.contains(ch.toString())) {
				outputString += "[" +groupDashUnderscore +"]";
			}
			else {
				outputString += ch;
			}
		}
	return outputString;		
	}

	/**
	 * Takes the search pattern, reports progress steps 1 to 3 and returns nothing; its output
	 * reaches the UI through mSchedule.
	 */
	class myAsyncWorker extends AsyncTask<String, Integer, Void> {
		SqlServerClass db;
		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;
		/**
		 * Indexed by column first, then row, as the loops below read rows[column][n].
		 */
		String[][] rows;
		ProgressDialog progress;
				
		@Override
		protected void onCancelled() {
			// After a cancel, onPostExecute does not run, so the list keeps its previous adapter
			// and only the text is selected for retyping.
			ItemName.selectAll();
			super.onCancelled();
		}			

		@Override
		protected void onPreExecute() {
			// Clearing these means a search that finds nothing leaves mSchedule null, and
			// onPostExecute then empties the list.
			mylist.clear();
			mSchedule = null;
	        progress = new ProgressDialog(getActivity());
	        // The maximum matches the three publishProgress calls in doInBackground.
	        progress.setMax(3);
	        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        progress.setCancelable(true);
	        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	                cancel(true);
	            }
	        });
	        progress.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progress.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected Void doInBackground(String... ItemName) {
			db = new SqlServerClass(activity, Settings.SqlServerString, "sa", Settings.SqlServerPassword);
			if (db.OpenConnection()) {
				{
					// Hidden store IDs are loaded once per process into Settings, joined with ", "
					// and wrapped in parentheses. For example, IDs 3 and 7 give "(3, 7)"; with no
					// hidden stores the string stays empty and the store filter is left out of the
					// query.
					if (!Settings.HiddenStoresIsInit) {
						String[][] StoresHidden = db.FindStringArray("SELECT ID FROM  STORES WHERE HIDDEN=1");
						for (int n = 0; n < db.RecordCount(); n++) {
							Settings.HiddenStoresString = Settings.HiddenStoresString + (Settings.HiddenStoresString.length() > 0 ? ", " : "") + StoresHidden[0][n];
						}
						Settings.HiddenStoresString = Settings.HiddenStoresString.length() > 0 ? "(" + Settings.HiddenStoresString + ")" : "";
						Settings.HiddenStoresIsInit = true;
					}
				}	
				publishProgress(1);
				// RIGHT JOIN keeps items with no WORK rows; ISNULL then gives them 0, and "StoreID
				// Is Null" keeps them through the hidden-store filter. When PARTS > 1, the
				// quantity is packs:units, with surplus units rolled into packs. For example,
				// PACKS 2, UNITS 7 and PARTS 3 give 2 + floor(7/3) = 4 and 7 - 2*3 = 1, so the
				// result is "4:1". Quotes in the name are doubled to stay inside the SQL literal.
				rows = db.FindStringArray("SELECT ITEMS.ID, NAME, SalesPrice, ISNULL(CASE WHEN PARTS>1 THEN CAST(SUM(PACKS) + FLOOR(SUM(UNITS)/CAST(PARTS AS FLOAT)) AS VARCHAR) + ':' + CAST(SUM(UNITS) - FLOOR(SUM(UNITS)/CAST(PARTS AS FLOAT))*PARTS AS VARCHAR) ELSE CAST(SUM(PACKS) AS VARCHAR) END, 0) FROM [WORK] RIGHT JOIN ITEMS ON [WORK].ITEM_ID = ITEMS.ID WHERE NAME LIKE '" + ItemName[0].replace("'", "''") + "%'" + (Settings.HiddenStoresString.length() > 0 ? " And (StoreID Is Null Or StoreID Not In " + Settings.HiddenStoresString + ") " : " ") + "GROUP BY ITEMS.ID, NAME, SalesPrice, PARTS");
				
				publishProgress(2);
				// With no rows, no adapter is built and mSchedule stays null.
				if (db.RecordCount() > 0 ) 	{
					for (int n=0;n<db.RecordCount();n++) {
						map=new HashMap<String, String>();
						map.put("ItemID", String.valueOf(rows[0][n]));
						map.put("ItemName", String.valueOf(rows[1][n]));
						map.put("SalesPrice", String.valueOf(rows[2][n]) );
						map.put("Quantity", String.valueOf(rows[3][n]));
						mylist.add(map);
					}
					// Built here on the background thread, but attached to the ListView only in
					// onPostExecute on the UI thread.
					mSchedule = new SimpleAdapter(getActivity(), mylist , R.layout.itemqueryrow, new String[] {"ItemID","ItemName", "SalesPrice", "Quantity"}, new int[] {R.id.ItemID, R.id.ItemName, R.id.SalesPrice, R.id.Quantity});
				}
				db.CloseConnection();
			// Reached only when the connection opened; if it failed, no progress is published and
			// mSchedule stays null.
			publishProgress(3);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			list.setAdapter(mSchedule);
			progress.dismiss();
			// Selects the search text so the next query can be typed straight over it.
			ItemName.selectAll();
			super.onPostExecute(result);
		}

	}
}
