/*
 * Shows point-of-sale tickets one at a time, highest ID first, with their item lines in a list,
 * reading them in pages of 50 from a SQL Server database. A background worker queries ticket
 * headers by descending ID and then the items of those tickets. It packs each ticket's items into
 * a delimited string and appends the ticket maps to mylist. ShowTicket renders the mylist entry at
 * currentTicketPosition, which buttons and horizontal swipes move. A 30-second handler loop starts
 * another page load once the user has moved past a third of the loaded tickets, and each page asks
 * only for IDs below the smallest one already loaded.
 */
package com.bravania;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PosMonitor extends Fragment implements GestureDetector.OnGestureListener{
    TextView TicketId, TicketDate, TicketCustomer, TicketMemo, TicketSubTotal, TicketDiscount, TicketTotal, TicketType, SoldBy, PaidByCustomer;
    Button cmdNext, cmdPrevious;

	ListView list;
	myAsyncWorker myAsyn;
	/**
	 * Rows of the ticket currently shown; ShowTicket refills it, and every MyAdapter is built over
	 * this same list.
	 */
	final ArrayList<HashMap<String, String>> itemsList = new ArrayList<HashMap<String, String>>();
	/**
	 * Row index highlighted by MyAdapter.getView; -1 matches no row.
	 */
	int selectedPos = -1;
	HashMap<String, String> map;
	/**
	 * Index into mylist of the ticket on screen; 0 is the highest ticket ID loaded.
	 */
	int currentTicketPosition = 0;
	/**
	 * All tickets loaded so far, each a map of header fields plus a TicketString; later pages are
	 * appended, so IDs keep falling along the list.
	 */
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> MonitoredItems = new ArrayList<HashMap<String, String>>();
    /**
     * Copy of mylist.size() taken in onPostExecute; the bounds in ShowTicket and the timer's
     * threshold read this copy rather than the list.
     */
    int mylistSize = 0;
	/**
	 * Worker started by the timer; myAsyn is the one started in onCreateView.
	 */
	myAsyncWorker bg;
    /**
     * Set again in onCreateView, where getActivity() runs with the fragment attached.
     */
    Activity thisActivity = getActivity();
    /**
     * Optional filter from the fragment arguments; when non-empty it must parse as a long after
     * trimming.
     */
    String CustomerID = "";
    /**
     * Shared by the two query phases of doInBackground; the items query replaces the header result
     * set.
     */
    ResultSet rs = null;
    SqlServerClass db;
    /**
     * FirstTicketID is -1 until the first page has finished and then holds the smallest ID loaded;
     * FirstTicketIDx tracks the last ID read during a running load and is copied over in
     * onPostExecute.
     */
    long FirstTicketID = -1, FirstTicketIDx = -1;
    /**
     * TaskFinished is false from a worker's onPreExecute until its onPostExecute.
     */
    Boolean ContinueLoading = true, TaskFinished = true;
    protected Handler taskHandler = new Handler();
    /**
     * Once StopTimer is set, the pending timer runnable does nothing and does not repost.
     */
    protected Boolean isComplete = false, StopTimer = false;
    /**
     * Swipe thresholds for onFling: distances in pixels, velocity in pixels per second as reported
     * by GestureDetector.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private GestureDetector gestureScanner;
    View.OnTouchListener gestureListener;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fragment itself receives the gesture callbacks; only touches on the item list are
        // routed to the detector.
        gestureScanner = new GestureDetector(this);
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureScanner.onTouchEvent(event);
            }
        };
        View rootView = inflater.inflate(R.layout.posmonitoritems, container, false);
        thisActivity = getActivity();
        TicketId = (TextView)rootView.findViewById(R.id.txtTicketId);
        TicketDate = (TextView)rootView.findViewById(R.id.txtDate);
        TicketCustomer = (TextView)rootView.findViewById(R.id.txtCustomerName);
        TicketMemo = (TextView)rootView.findViewById(R.id.txtMemo);
        TicketSubTotal = (TextView)rootView.findViewById(R.id.txtSubTotal);
        TicketDiscount = (TextView)rootView.findViewById(R.id.txtDiscount);
        TicketTotal = (TextView)rootView.findViewById(R.id.txtTotal);
        TicketType = (TextView)rootView.findViewById(R.id.txtHeader);
        SoldBy = (TextView)rootView.findViewById(R.id.SoldByTV);
        PaidByCustomer = (TextView)rootView.findViewById(R.id.PaidTV);
        cmdNext = (Button)rootView.findViewById(R.id.cmdNext);
        cmdPrevious = (Button)rootView.findViewById(R.id.cmdPrevious);
        list = (ListView)rootView.findViewById(R.id.listView1);
        list.setFocusableInTouchMode(true);
        list.setOnTouchListener(gestureListener);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                try {

                    selectedPos = position;
                    // Rebuilding the adapter redraws every row, so getView can apply the highlight
                    // to the newly selected position.
                    list.setAdapter(new MyAdapter(getActivity(), R.layout.posmonitoritemsrow, itemsList));

                } catch (Exception ex) {


                }

            }

        });

        // Arguments are optional; without a CustomerID the queries cover all customers.
        Bundle extras = getArguments();
        if (extras != null) {
            CustomerID = extras.getString("CustomerID");
        }
        // Until the first page arrives mylist is empty, so the guards in both button handlers keep
        // the position at 0.
        OnClick();

        myAsyn = new myAsyncWorker();
        // First page: 50 tickets with no ID bound; this load is the only one that shows the
        // progress dialog.
        myAsyn.execute(50);
        // 30 seconds becomes a 30000 ms delay between checks for another page.
        StartTimer(30);
        return rootView;
    }
    @Override
    public void onDestroy() {
        try {
            // Set first, so a runnable already queued returns without reposting or starting a
            // worker.
            StopTimer = true;
            if (myAsyn != null) {
                myAsyn.cancel(true);
            }

            if (bg != null) {
                bg.cancel(true);
            }

            myAsyn = null;
            bg = null;
            taskHandler = null;
        } catch (Exception ex) {
            Toast.makeText(thisActivity, ex.toString(), Toast.LENGTH_SHORT).show();
        }
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer stops with the view; a new view starts its own.
        taskHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Clears the item rows, then fills the header views and the item list from the mylist entry at
     * currentTicketPosition. It expects a TicketString whose lines each have at least five '|'
     * fields, as doInBackground builds it.
     */
    private void ShowTicket() {
        itemsList.clear();
        list.setAdapter(new MyAdapter(getActivity(), R.layout.posmonitoritemsrow, itemsList));
        // An out-of-range position is only clamped and nothing is drawn on this call; e.g. with 50
        // tickets loaded, position 50 becomes 49.
        if (currentTicketPosition < 0) {
            currentTicketPosition = 0;
        } else if (currentTicketPosition >= mylistSize) {
            currentTicketPosition = mylistSize - 1;
        } else {
            TicketId.setText(mylist.get(currentTicketPosition).get("TicketId"));
            TicketDate.setText(mylist.get(currentTicketPosition).get("Date") + "  " + mylist.get(currentTicketPosition).get("Time"));
            TicketCustomer.setText(mylist.get(currentTicketPosition).get("CustomerName"));
            TicketMemo.setText(mylist.get(currentTicketPosition).get("Memo"));
            TicketSubTotal.setText(mylist.get(currentTicketPosition).get("SubTotal"));
            TicketDiscount.setText(mylist.get(currentTicketPosition).get("Discount"));
            TicketTotal.setText(mylist.get(currentTicketPosition).get("Total"));
            TicketType.setText(mylist.get(currentTicketPosition).get("SalesType"));
            SoldBy.setText("Seller: " + mylist.get(currentTicketPosition).get("SoldBy"));
            // contains is case-sensitive: 'Cash sales' and 'Cash returns' show xPaid, while
            // 'Unpaid cash sales' falls through to PaidByCustomer.
            if (mylist.get(currentTicketPosition).get("SalesType").contains("Cash")){
                PaidByCustomer.setText(Utilities.FormatNumber(Double.parseDouble(mylist.get(currentTicketPosition).get("xPaid"))));
            }else{
                PaidByCustomer.setText(Utilities.FormatNumber(Double.parseDouble(mylist.get(currentTicketPosition).get("PaidByCustomer"))));
            }
            // Item lines are joined by ':=:' and fields by '|'; '[|]' is a regex class because a
            // bare '|' is an empty alternation that would split between every character.
            String[] tickets = mylist.get(currentTicketPosition).get("TicketString").split(":=:");
            for (String ticketLine : tickets){
                String[] fields = ticketLine.split("[|]");
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ItemName", fields[0]);
                map.put("Packs", fields[1]);
                map.put("Units", fields[2]);
                map.put("SalesPrice", fields[3]);
                map.put("LineTotal", fields[4]);
                itemsList.add(map);
            }
            Context context = getActivity();
            list.setAdapter(new MyAdapter(context, R.layout.posmonitoritemsrow, itemsList));
        }
    }
    /**
     * cmdNext moves toward index 0 (higher ticket IDs) and cmdPrevious toward the end of mylist
     * (lower IDs); both stop at the ends.
     */
    public void OnClick(){
        cmdNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentTicketPosition != 0) {
                    currentTicketPosition--;
                    Log.d("gdggdgdgdf",String.valueOf(currentTicketPosition));
                    ShowTicket();
                }
            }
        });
        cmdPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentTicketPosition < mylist.size() - 1) {
                    currentTicketPosition++;

                    Log.d("gdggdjjjjgdgdf",String.valueOf(currentTicketPosition));

                    ShowTicket();
                }
            }
        });
    }
	
	/**
	 * Loads one page of tickets. onPreExecute and onPostExecute run on the UI thread around
	 * doInBackground, which runs both SQL queries and appends to mylist. The parameter is the page
	 * size used in TOP, and progress steps 1 to 5 reach the dialog only on the first load.
	 */
	class myAsyncWorker extends AsyncTask<Integer, Integer, Void>{
		ProgressDialog progress;

		@Override
		protected void onCancelled() {
            // Cancelling a worker also stops the timer, so no further pages are requested.
            StopTimer = true;
			cancel(true);
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(Void result) {

            // This runs on the UI thread, and only here do mylistSize and FirstTicketID change,
            // after mylist is filled.
            mylistSize = mylist.size();
            // Only the first load shows a ticket and owns a dialog; later pages just extend
            // mylist.
            if (FirstTicketID == -1){
                ShowTicket();
                progress.dismiss();
            }
            // The next page queries IDs below this one; if a load read no rows, FirstTicketIDx is
            // unchanged and the same bound is used again.
            FirstTicketID = FirstTicketIDx;
            Log.d("TocosX",String.valueOf(mylistSize));
            TaskFinished = true;
            super.onPostExecute(result);}
		@Override
		protected void onPreExecute() {
            TaskFinished = false;
            // Only the first load gets a dialog; its maximum of 5 matches publishProgress(1) to
            // (5). Cancelling the dialog stops both the timer and this worker.
            if (FirstTicketID == -1){
                progress = new ProgressDialog(getActivity());
                progress.setMax(5);
                progress.setProgressStyle(progress.STYLE_HORIZONTAL);
                progress.setCancelable(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        StopTimer = true;
                        cancel(true);
                    }
                });

                progress.show();
            }
			super.onPreExecute();
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
            // progress is assigned only when FirstTicketID was -1 in onPreExecute, and
            // FirstTicketID changes only in onPostExecute, so the same test still holds here.
            if (FirstTicketID == -1) {
                progress.setProgress(values[0]);
            }
			super.onProgressUpdate(values);
		}	

		@Override
		protected Void doInBackground(Integer... MonitoredCount) {
            Log.d("TocosX","Thread start");
			try {
				// Credentials come from Settings; the connection is closed on the empty-result
				// path and at the end of the load.
				db = new SqlServerClass(getActivity(), Settings.SqlServerString, "sa", Settings.SqlServerPassword);
                String query = "";
                // After the first page, only IDs below the smallest one loaded are fetched; e.g.
                // FirstTicketID 1200 gives ' Where PosTickets.id < 1200'.
                if (FirstTicketID != -1){
                    query = " Where PosTickets.id < " + FirstTicketID;
                }
                if (CustomerID.length() > 0){

                    // Parsed to a long, so the SQL text gets a number; a non-numeric CustomerID
                    // throws, is caught below, and ends the load.
                    long customerId = Long.parseLong(CustomerID.trim());
                    // Uses ' AND ' when the ID bound has already started the WHERE clause.
                    query = query + ((query.length() == 0) ? (" Where CUSTOMERID = " + customerId) : (" AND CUSTOMERID = " + customerId));
                    MainActivity.fragmentName = "PosMonitorData";
                }

                if (db.OpenConnection()) {
                    publishProgress(1);
					// Columns read below are 1 ID, 2 date, 3 time, 4 CustomerType, 5 SalesReturn,
					// 6 Total, 7 signed discount, 10 customer name, 12 seller name, 13
					// PaidByCustomer, 14 memo and 15 xPaid. The inner join with positems keeps
					// only tickets that have items, and GROUP BY collapses them back to one row
					// per ticket.
					rs = db.FindResultSet("select top " + MonitoredCount[0] +" POSTickets.ID, " + db.AdjustSelectyyyy_mm_dd("ztime") + ", " +
                            db.AdjustSelectHH_NN("ztime") + 
                            ", CustomerType, SalesReturn, Total, CASE WHEN SalesReturn = 1 THEN PosTickets.Discount ELSE -1*PosTickets.Discount END, CustomerID, subCustomer, C2.Name, IsNull(DiscountOnItems, 0), C1.Name, IsNull(PaidByCustomer, 0), IsNull(xMemo, ''), IsNull(xPaid, 0) from Cards as C1 Right Join (positems inner join (Cards As C2 Right Join POSTickets On C2.ID = POSTickets.CustomerID) on positems.TicketID = POSTickets.ID) On C1.ID=PosTickets.PinNumber " + query +
							" group by POSTickets.ID, ztime, ztime, CustomerType, SalesReturn, Total, PosTickets.Discount, CustomerID, subCustomer, C2.Name, DiscountOnItems, C1.Name, PaidByCustomer, xMemo, xPaid" + 
                            " order by POSTickets.ID DESC");

				}
                else
                {
                    // On connection failure the toast is posted to the UI thread and the load ends
                    // with mylist unchanged.
                    final Activity activity = getActivity();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, "Unable to connect to DB server", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return null;
                }

                publishProgress(2);
                // An empty page ends the load here; onPostExecute still runs and leaves
                // FirstTicketID as it was.
                if (db.RecordCount() == 0) {
                    ContinueLoading = false;
                    db.CloseConnection();
                    return null;
                }
            }

			catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
			try {
                String TicketIDs = "";
				// Rows arrive by descending ID, so the last value kept in FirstTicketIDx is the
				// smallest ID of this page.
				while(rs.next()){
					map = new HashMap<String, String>();
                    // Builds a comma list of this page's IDs for the items query, which cuts off
                    // the trailing comma.
                    TicketIDs = TicketIDs + rs.getString(1) + ",";
					map.put("TicketId", rs.getString(1));
					map.put("Date", rs.getString(2));
					map.put("Time", rs.getString(3));
					String salesType = "";
					// CustomerType 1, 2, 3 and 7 have names; every other value is shown as 'Credit
					// with exchange'.
					if(rs.getInt(4) == 1){
						salesType = "Cash";
					}
					else if(rs.getInt(4) == 2){
						salesType = "Credit";
					}
					else if(rs.getInt(4) == 3){
						salesType = "Delivery";
					}
                    else if (rs.getInt(4) == 7) {
                        salesType = "Unpaid cash";
                    }
					else {
                        salesType = "Credit with exchange";
                    }
					// SalesReturn 1 yields ' sales' and any other value ' returns'.
					salesType += (rs.getInt(5) == 1) ? " sales" : " returns";
					map.put("SalesType", salesType);
					map.put("SubTotal", Utilities.FormatNumber(rs.getDouble(6)));
					// Column 7 is the discount, negated by the query unless SalesReturn is 1; e.g.
					// column 6 at 100 and discount 5 gives Total 95 for SalesReturn 1 and 105
					// otherwise.
					map.put("Total", Utilities.FormatNumber(rs.getDouble(6) - rs.getDouble(7)));
					map.put("Discount", Utilities.FormatNumber(rs.getDouble(7)));
					map.put("CustomerName", (rs.getString(10) == null) ? "---" : rs.getString(10));
					map.put("SoldBy", (rs.getString(12) == null) ? "---" : rs.getString(12));
                    map.put("PaidByCustomer" ,(rs.getString(13) == null) ? "---" : rs.getString(13));
                    map.put("Memo", rs.getString(14));
                    map.put("xPaid" ,rs.getString(15));
                    mylist.add(map);
                    FirstTicketIDx = rs.getLong(1);
				}
				// now retrieve ticket items
                publishProgress(3);
				String TicketString = "";
                long cTicketID =-1;
                // Fetches item rows for all tickets of this page at once, ordered by TicketID
                // descending so each ticket's rows are contiguous; rows with a nonzero IsContent
                // are left out.
                rs = db.FindResultSet("select name, sum(packs), sum(units), Positems.SalesPrice, parts, TicketID, positems.Discount, positems.ExtraDiscount from Items inner join Positems on positems.itemID=Items.ID where ticketID IN (" + TicketIDs.substring(0, TicketIDs.length() - 1) + ") and IsContent = 0 Group by name, positems.SalesPrice, parts, TicketID, positems.Discount, positems.ExtraDiscount Order By TicketID DESC");
                publishProgress(4);
                while (rs.next()){
                    map = new HashMap<String, String>();
					// A new TicketID closes the previous group: its string, minus the trailing
					// three-character ':=:', is stored on the matching mylist entry.
					if (cTicketID != rs.getLong(6)){
                        if (cTicketID != -1) {
                            //set value to the current ticket
                            for (int n = 0; n < mylist.size(); n++) {
                                // Searches all of mylist, earlier pages included, comparing IDs as
                                // strings.
                                if (mylist.get(n).get("TicketId").compareTo(String.valueOf(cTicketID)) == 0) {
                                    mylist.get(n).put("TicketString", TicketString.substring(0, TicketString.length() - 3));
                                    break;
                                }
                            }
                        }
                        cTicketID = rs.getLong(6);
                        TicketString = "";
					}
                    // Line total = (packs + units/parts) × price × (100 − discount)/100 × (100 −
                    // extra discount)/100; e.g. 2 packs, 6 units, 12 parts, price 10, discount 10
                    // and extra 0 give 2.5 × 10 × 0.9 = 22.5.
                    TicketString = TicketString + rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4) + "|" + Utilities.FormatNumber((rs.getLong(2) + rs.getDouble(3)/rs.getDouble(5)) * rs.getDouble(4) * (100.0 - rs.getDouble(7)) / 100.0 * (100.0 - rs.getDouble(8)) / 100.0) + ":=:";
                }
                //set values of last ticket
                for (int n = 0; n < mylist.size(); n++) {
                    if (mylist.get(n).get("TicketId").compareTo(String.valueOf(cTicketID)) == 0) {
                        mylist.get(n).put("TicketString", TicketString.substring(0, TicketString.length() - 3));
                        break;
                    }
                }
			} catch (final SQLException e) {
                // SQL errors here are shown in a dialog; tickets added before the error stay in
                // mylist.
                thisActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Utilities.MessageBox(thisActivity, e.toString());
                    }
                });
			}
            db.CloseConnection();
            // The last step brings the dialog to its maximum of 5.
            publishProgress(5);
			return null;
		}
	}

	/**
	 * Draws item rows from the list it was built on; a new adapter is set whenever the rows or the
	 * selected row change.
	 */
	public class MyAdapter extends ArrayAdapter<HashMap<String, String>>{

		List<HashMap<String, String>> itemsList;
		public MyAdapter(Context context, int resource,
				List<HashMap<String, String>> objects) {
			super(context, resource, objects);
			itemsList = objects;
		}
		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Reuses a recycled row view when one is given and inflates a new one only otherwise.
			if(convertView == null){
				convertView=getActivity().getLayoutInflater().inflate(R.layout.posmonitoritemsrow,null);
			}
			
			try {
				TextView text= (TextView) convertView.findViewById(R.id.ItemName);
				text.setText(itemsList.get(position).get("ItemName"));
                android.util.Log.d("dkdk",itemsList.get(position).get("ItemName") + "bdfgdf");
				text= (TextView) convertView.findViewById(R.id.SalesPrice);
				text.setText(itemsList.get(position).get("SalesPrice"));
				text= (TextView) convertView.findViewById(R.id.Packs);
				text.setText(itemsList.get(position).get("Packs"));
                text= (TextView) convertView.findViewById(R.id.Units);
                text.setText(itemsList.get(position).get("Units"));
				text= (TextView) convertView.findViewById(R.id.LineTotal);
				text.setText(itemsList.get(position).get("LineTotal"));
            } catch (Exception ex) {
                Utilities.MessageBox(thisActivity, "2\n" + ex.toString());
            }
			MainActivity.fragmentName = "PosMonitor";
			// The selected row gets one background and every other row the other, which also
			// resets recycled views.
			convertView.setBackgroundColor(position == selectedPos ? Color.parseColor("#BEDADF") : Color.parseColor("#D7D4D4"));
			return convertView;
		}
		
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	/**
	 * Horizontal swipes on the item list change tickets: right-to-left moves to the next older
	 * ticket and left-to-right to the newer one. A swipe counts only when vertical drift stays
	 * within 250 px, horizontal travel exceeds 120 px and horizontal speed exceeds 200 px/s; the
	 * method always returns false.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
        try {
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                return false;
            // right to left swipe
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                if (currentTicketPosition < mylist.size() - 1) {
                    currentTicketPosition++;
                    ShowTicket();
                }
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                if (currentTicketPosition != 0) {
                    currentTicketPosition--;
                    ShowTicket();
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

    /**
     * Posts a runnable every TimeInSec seconds that checks whether to fetch another page; it keeps
     * reposting itself until StopTimer is set.
     */
    protected void StartTimer(long TimeInSec) {
        long elapse = TimeInSec * 1000;
        Runnable t = new Runnable() {
            @Override
            public void run() {
                if(StopTimer == false){
                    // load older tickets once the user has browsed past a third of the loaded ones
                    if (currentTicketPosition > (mylistSize / 3)) {
                        // With 50 tickets loaded, 50/3 is 16 in integer division, so any position
                        // of 17 or more starts a load.
                        bg = new myAsyncWorker();
                        bg.execute(50);
                        // execute runs onPreExecute at once on this thread, which sets
                        // TaskFinished to false, so the runnable reposts after starting a worker.
                        if(TaskFinished == false){
                            taskHandler.postDelayed(this, elapse);
                        }
                    } else {
                        taskHandler.postDelayed(this, elapse);
                    }
                }
            }
        };
        taskHandler.postDelayed(t, elapse);
    }       
}
