/*
 * Loads the latest shift cash records from a SQL Server database and shows them in a list with a
 * header row. onCreateView builds the list and its header, then starts a background task. The task
 * opens the connection and runs one query for up to 100 shifts, newest first. It turns each row
 * into a map of display strings keyed by column name and reports four progress steps to a dialog.
 * When it finishes, the maps are bound to an adapter that fills one row layout per map. Tapping a
 * row stores its position and rebinds the adapter so that row is highlighted.
 */
package com.bravania;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoneyShifts extends Fragment {
	ViewGroup headerView;
	ListView list;
	/**
	 * -1 means no row is tapped. List positions count the header, so tapping the first data row
	 * gives 1, which getView matches at adapter position 0.
	 */
	int selectedPos = -1;
	myAsyncWorker myAsyn;
	/**
	 * Filled by the worker and reused when the adapter is rebound after a tap or a configuration
	 * change; it stays empty until the worker has read rows.
	 */
	ArrayList<HashMap<String, String>> mylist2 = new ArrayList<HashMap<String, String>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView  = inflater.inflate(R.layout.moneyshifts, container, false);
		
		list = (ListView) rootView.findViewById(R.id.ShiftsLV);
		list.setFocusableInTouchMode(true);
		list.setItemsCanFocus(true);
		
		headerView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.shift_header, list, false);
		list.removeHeaderView(headerView);
		list.addHeaderView(headerView);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				try {
					selectedPos = position;
					// A new adapter forces every visible row back through getView, so the
					// highlight follows the new selectedPos.
					list.setAdapter(new MyAdapter(getActivity(), R.layout.posmonitoritemsrow, mylist2));
				} catch (Exception e) {}
			}
		});
		
		MainActivity.fragmentName = "MoneyShifts";
		myAsyn = new myAsyncWorker();
		myAsyn.execute(getActivity());	
		return rootView;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Rebuild only after the worker has finished; until then its onPostExecute binds the
		// adapter itself.
		if (myAsyn.getStatus() == AsyncTask.Status.FINISHED) {
			list.removeHeaderView(headerView);
			// Recreate the header view and rebind the adapter
			headerView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.shift_header, list, false);
			// The adapter is cleared before the header is added because ListView on older platform
			// versions rejects addHeaderView once an adapter is set.
			list.setAdapter(null);
			list.addHeaderView(headerView);
			list.setAdapter(new MyAdapter(getActivity(), R.layout.posmonitoritemsrow, mylist2));
		}
	}
	
	public class MyAdapter extends ArrayAdapter<HashMap<String, String>>{
		
		List<HashMap<String, String>> itemsList;

		public MyAdapter(Context context, int resource,	List<HashMap<String, String>> objects) {
			super(context, resource, objects);
			itemsList = objects;
		}
		@Override
		public int getCount() {
			return super.getCount();
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			if(convertView == null)
				convertView = getActivity().getLayoutInflater().inflate(R.layout.moneyshiftsrow, null);

			TextView tv = (TextView) convertView.findViewById (R.id.ShiftID); 
			tv.setText(itemsList.get(position).get("ShiftID"));
			
			tv = (TextView) convertView.findViewById (R.id.EndDate); 
			tv.setText(itemsList.get(position).get("EndDate"));
			
			tv = (TextView) convertView.findViewById (R.id.EndTime); 
			tv.setText(itemsList.get(position).get("EndTime"));
			
			tv = (TextView) convertView.findViewById (R.id.ExpectedCash); 
			tv.setText(itemsList.get(position).get("ExpectedCash"));
			
			tv = (TextView) convertView.findViewById (R.id.CountedCash); 
			tv.setText(itemsList.get(position).get("CountedCash"));
			
			tv = (TextView) convertView.findViewById (R.id.Difference); 
			tv.setText(itemsList.get(position).get("Difference"));

			// selectedPos counts the header view, so shift by one
			if ((position+1) == selectedPos)
				convertView.setBackgroundColor(Color.parseColor("#A7B09D"));
			else
				convertView.setBackgroundColor(Color.parseColor("#D7D4D4"));
			
			// Both branches set a colour because recycled views would otherwise keep the colour of
			// the row they showed before.
			return convertView;
		}
	}
	
	class myAsyncWorker extends AsyncTask<Context, Integer, Void>{
		ProgressDialog progress;
		
		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(getActivity());
			// The maximum of 4 matches the four publishProgress steps: connected, query run, rows
			// read and done.
			progress.setMax(4);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setCancelable(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling means onPostExecute does not run, so the list is not rebound.
					cancel(true);
					Log.e("enennnneee" ,"entered");
				}
			});
			progress.show();
			super.onPreExecute();
		}
		
		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;
		String ErrorMessage;
		
		@Override
		protected Void doInBackground(Context... param) {
			Settings.InitSettings(getActivity());
			Log.e("enennnne", Settings.SqlServerString);
			// param[0] is the activity passed to execute in onCreateView.
			SqlServerClass db = new SqlServerClass(param[0], Settings.SqlServerString, "sa", Settings.SqlServerPassword);

			if (db.OpenConnection())
			{
				Log.e("enennnne" ,"entered");
				publishProgress(1);
				// Columns are ID, Cash as two-decimal text, Counted, the end date in SQL Server
				// style 111 (yyyy/mm/dd), the end time cut to hh:mm from style 108, Counted minus
				// Cash as two-decimal text, and MachineName.
				ResultSet rs = db.FindResultSet(
						"select Top 100 ID, Cast(Cast(Cash As Decimal(15 ,2)) As Varchar), Counted, CASE WHEN zEndTime = NULL THEN '---' ELSE Convert(Varchar(10), zEndTime, 111) End, CASE WHEN zEndTime = NULL THEN '---' ELSE Convert(Varchar(5), zEndTime, 108) End, Cast(Cast(Counted-Cash As Decimal(15 ,2)) As Varchar), MachineName from Shifts order by id desc");	
				publishProgress(2);

				// With zero rows the task returns before step 4, so onPostExecute binds an empty
				// list.
				if (db.RecordCount() != 0)
				{
					try{
						while (rs.next()){
							map = new HashMap<String, String>();
							map.put("ShiftID", String.valueOf(rs.getLong(1)));
							// getString returns null for SQL NULL, and "---" is shown in its
							// place.
							map.put("EndDate", rs.getString(4)==null?"---":rs.getString(4));
							map.put("EndTime", rs.getString(5)==null?"---":rs.getString(5));
							// Reads the raw number rather than the formatted column, so a cash of
							// 12.50 is shown as "12.5".
							map.put("ExpectedCash", String.valueOf(rs.getDouble(2)));
							map.put("CountedCash", rs.getString(3)==null?"---":rs.getString(3));
							map.put("Difference", rs.getString(6)==null?"---":rs.getString(6));
							mylist.add(map);
							mylist2 = mylist;
						}
						publishProgress(3);
					}catch (SQLException e) {
						// Shown by onPostExecute, on the UI thread.
						ErrorMessage = e.getMessage();
						return null;
					}finally {
						// Closes the connection after the rows are read and also when an
						// SQLException is thrown.
						db.CloseConnection();
					}
				}
				else
				{
					db.CloseConnection();
					return null;
				}
			}else{
				// When the connection cannot be opened, the dialog is closed and the task is
				// cancelled, so onCancelled runs and the list keeps its current contents.
				progress.dismiss();
				cancel(true);
			}
			publishProgress(4);
			return null;
		}
		protected void onProgressUpdate(Integer... values) {
			progress.setProgress(values[0]);
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(Void result) {
			list.setAdapter(new MyAdapter(getActivity(), R.layout.posmonitoritemsrow, mylist));
			progress.dismiss();
			// ErrorMessage is set only when reading the rows throws an SQLException.
			if (ErrorMessage != null)
				Utilities.MessageBox(getActivity(), ErrorMessage);
			super.onPostExecute(result);
		}
		@Override
		protected void onCancelled() {
			this.cancel(true);
			super.onCancelled();
		}
	}
}
