/*
 * Builds a list of items that need restocking from a SQL Server database and lets the user tick
 * items and assign them to a vendor. On view creation myWorker loads stock and recent sales in the
 * background, works out daily consumption and a quantity to order per item, keeps the items that
 * qualify and fills mylist, which MyAdapter shows. When it finishes it starts loadVendors, which
 * fills the shared bundle with vendor columns. Ticked item IDs collect in checkedID; button1 opens
 * VendorSelect with that bundle, and an OK result starts UpdateData to write the chosen vendor and
 * a status text to the ticked items.
 */
package com.bravania;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ReorderReport extends Fragment {
    SqlServerClass db;
    Activity this_;
    TextView tv, tvId;
    Button button1;
    ListView ReorderResult;
    HashMap<String, String> map;
    /**
     * reorder holds every visible item from the stock query, sold holds per-item sales in the
     * analysis period, and found holds the subset of reorder that qualifies for listing.
     */
    ArrayList<Reorder> reorder = new ArrayList<>(), found = new ArrayList<>(),
            sold = new ArrayList<>();
    ResultSet rs, RsQ;
    Calendar dt;
    long SalesAnalysisDays = Settings.ReorderStudyDays;
    /**
     * ShelfFactorDays decides whether an item is listed (days of consumption that stock must
     * cover), while StockFactorDays sets how many days of consumption are ordered.
     */
    long ShelfFactorDays = Settings.ReorderReorderWhen;
    long StockFactorDays = Settings.ReorderShelfTo;
    CheckBox cb;
    /**
     * Item IDs of ticked rows, kept as strings; joined into ItemsIds for the SQL IN list.
     */
    ArrayList<String> checkedID = new ArrayList<>();
    String VendorShort, VendorId, ItemsIds;
    String stat;
    /**
     * Filled by loadVendors after myWorker finishes and handed to VendorSelect, so it holds no
     * vendor rows until then.
     */
    Bundle bundle = new Bundle();
    ViewGroup headerView;
    myWorker worker;

    /**
     * With no ticked items the button does nothing; otherwise VendorSelect is started with request
     * code 0.
     */
    public void OnClick() {
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkedID.size() > 0) {
                    Intent i = new Intent(this_, VendorSelect.class);
                    i.putExtras(bundle);
                    startActivityForResult(i, 0);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            VendorShort = data.getStringExtra("VendorShort");
            VendorId = data.getStringExtra("VendorId");
            // loadVendors sends "-" for a vendor without a short name; it is stored as "NIL" for
            // the status text.
            if (VendorShort.equals("-"))
                VendorShort = "NIL";
            ItemsIds = checkedID.toString();
            // Strips the brackets of the list's text form, e.g. [12, 40] becomes "12, 40" for the
            // IN clause.
            ItemsIds = ItemsIds.substring(1, ItemsIds.length() - 1);

            Calendar dt = Calendar.getInstance();

            // Status text is fixed wording around the vendor short name and day-month; MONTH is
            // zero-based in Calendar, hence the +1.
            stat = "طلب من" + VendorShort + "يوم" + dt.get(Calendar.DAY_OF_MONTH) + "-" + (dt.get(Calendar.MONTH) + 1);
            UpdateData updateData = new UpdateData();
            // UpdateData runs in the background and the fragment is left right after starting it,
            // without waiting for the write.
            updateData.execute();

            MainActivity.fragmentName = "ReorderReport";
            getActivity().onBackPressed();
        } else
            Log.d("Tocos", "Cancelled");
    }

    public void OnCheck(View view) {
        LinearLayout parent = (LinearLayout) view.getParent();

        // Adds the text of tv to checkedID when cb is ticked, removes it otherwise.
        if (cb.isChecked())
            checkedID.add(tv.getText().toString());
        else
            checkedID.remove(tv.getText().toString());
    }

    Date LastBackPressed = new Date();
    Toast t1 = null;

    /**
     * With nothing ticked the activity goes back at once; otherwise a second press is needed.
     * toSeconds truncates, so a gap of 1500 ms gives 1, which is not above 1, and the activity
     * goes back; a gap of 2000 ms or more only shows the toast and restarts the window.
     * LastBackPressed starts at fragment creation, so a first press soon after it also goes back.
     */
    public void onBackPressed() {
        Date ThisPressDate = new Date();
        if (checkedID.size() == 0) {
            this_.onBackPressed();
        } else {
            long diffInMs = ThisPressDate.getTime() - LastBackPressed.getTime();

            if (TimeUnit.MILLISECONDS.toSeconds(diffInMs) > 1) {
                LastBackPressed = new Date();
                t1 = Toast.makeText(this_, "Press Back again to exit", Toast.LENGTH_SHORT);
                t1.show();
            } else {
                if (t1 != null) t1.cancel();
                this_.onBackPressed();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reorderreport, container, false);
        this_ = getActivity();

        // Rows can be ticked in several places, so the list uses multiple choice mode and lets row
        // children take focus.
        ReorderResult = rootView.findViewById(R.id.listView1);

        ReorderResult.setFocusableInTouchMode(true);
        ReorderResult.setItemsCanFocus(true);

        button1 = rootView.findViewById(R.id.button1);

        headerView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.reorder_header, ReorderResult, false);
        ReorderResult.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ReorderResult.removeHeaderView(headerView);
        ReorderResult.addHeaderView(headerView);
        MainActivity.fragmentName = "ReorderReport";
        OnClick();

        // A new load is started each time the view is created; onConfigurationChanged checks this
        // worker's status.
        worker = new myWorker();
        worker.execute();

        return rootView;
    }

    /**
     * One map per listed item, keyed ItemId, ItemName, SalesPrice, Qnt, QntInHand, LastVendor and
     * Notes; filled by myWorker and read by MyAdapter.
     */
    ArrayList<HashMap<String, String>> mylist = new ArrayList<>();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilt only after the worker finished, since mylist is still being filled before that.
        // The adapter is cleared so the new header is added while no adapter is set, then a fresh
        // MyAdapter wraps the same mylist.
        if (worker.getStatus() == AsyncTask.Status.FINISHED) {
            ReorderResult.removeHeaderView(headerView);
            headerView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.reorder_header, ReorderResult, false);
            ReorderResult.setAdapter(null);
            ReorderResult.addHeaderView(headerView);
            ReorderResult.setAdapter(new MyAdapter(this.getActivity(), R.layout.reorderreportrow, mylist));
        }
    }

    /**
     * One item; quantities are in packs, and Parts is the divisor that turns loose units into
     * packs.
     */
    class Reorder {
        long ItemID;
        String ItemsName, VendorName;
        Double SalesPrice, QntInHand, DayConsumtion,
                QntToOrder, PacksSold, UnitsSold, Minimum, Maximum, OrderSize, QntInDefaultStore;
        int Parts;
        String Status;
        String LastVendor;
        Date ReorderDateRank;
    }

    /**
     * Reports progress in steps 1 to 9 against a maximum of 10.
     */
    class myWorker extends AsyncTask<Void, Integer, Void> {
        ProgressDialog progress;
        ListAdapter mSchedule;

        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(getActivity());
            progress.setMax(10);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setCancelable(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog cancels the task, so onCancelled runs instead of
                    // onPostExecute.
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
        protected Void doInBackground(Void... params) {
            // Cleared so a second run does not add rows twice.
            reorder.clear();
            found.clear();
            sold.clear();
            mylist.clear();

            db = new SqlServerClass(this_, Settings.SqlServerString, "sa", Settings.SqlServerPassword);
            if (db.OpenConnection()) {    // create a connection to SQL server
                publishProgress(1);
                // Hidden store IDs are loaded once per process into Settings. FindStringArray
                // results are indexed column first, so [0][n] is the ID of row n; IDs 3 and 7 give
                // "(3, 7)", and no hidden stores give an empty string, which drops the store
                // filter below.
                if (!Settings.HiddenStoresIsInit) {
                    String[][] StoresHidden = db.FindStringArray("SELECT ID FROM  STORES WHERE HIDDEN=1");
                    for (int n = 0; n < db.RecordCount(); n++)
                        Settings.HiddenStoresString += (Settings.HiddenStoresString.length() > 0 ? ", " : "") + StoresHidden[0][n];
                    Settings.HiddenStoresString = Settings.HiddenStoresString.length() > 0 ? "(" + Settings.HiddenStoresString + ")" : "";
                    Settings.HiddenStoresIsInit = true;
                }
                // The right join keeps items with no work rows, whose StoreID is null and so
                // passes the hidden-store filter. Columns: 1 ID, 2 name, 3 price, 4 vendor short
                // name or vendor ID when blank, 5 parts, 6 packs, 7 units, 8 status, 9 last
                // vendor, 10 minimum (0 when null), 11 maximum (999999999 when null), 12 order
                // size, 13 packs in store 1, 14 rank date.
                rs = db.FindResultSet("select items.id, items.name, items.SalesPrice, Case When Len(Cards.shortname)=0 or Cards.shortname Is Null then Convert(Varchar(6), Cards.id) Else Cards.shortname End, parts, sum(isnull(packs, 0)), sum(isnull(units, 0)), isnull(reorderstatus, ''), isnull(LastVendor, '-'), Isnull(Minimum, 0), Isnull(Maximum, 999999999), OrderSize, Sum(Case When StoreID = 1 Then Packs Else 0 End), Items.ReOrderDateRank, LastOrderTime, LastPOFrom from [work] right join (Cards inner join items on items.vendor_id=Cards.id) on [work].item_id=items.id where ReOrderVisible=1 " + (Settings.HiddenStoresString.length() > 0 ? "And (StoreID Is Null Or StoreID Not In " + Settings.HiddenStoresString + ") " : " ") + "GROUP by items.id, items.name, items.SalesPrice, Cards.shortname, Cards.id, parts, reorderstatus, Items.ReOrderDateRank, LastVendor, Minimum, Maximum, OrderSize, LastOrderTime, LastPOFrom order by reorderstatus, Items.ReOrderDateRank desc, Cards.shortname, items.name");
                publishProgress(2);
                try {
                    while ((rs.next())) {
                        Reorder r = new Reorder();
                        r.ItemID = rs.getLong(1);
                        r.ItemsName = rs.getString(2);
                        r.SalesPrice = rs.getDouble(3);
                        r.VendorName = rs.getString(4);
                        // Packs plus units converted to packs: 4 packs, 6 units and 12 parts give
                        // 4.5.
                        r.QntInHand = rs.getDouble(6) + (rs.getDouble(7) / rs.getDouble(5));
                        r.DayConsumtion = 0.0;
                        r.QntToOrder = 0.0;
                        r.Parts = rs.getInt(5);
                        r.Status = rs.getString(8);
                        r.LastVendor = rs.getString(9);
                        r.Minimum = rs.getDouble(10);
                        r.Maximum = rs.getDouble(11);
                        r.OrderSize = rs.getDouble(12);
                        r.QntInDefaultStore = rs.getDouble(13);
                        r.ReorderDateRank = rs.getDate(14);
                        reorder.add(r);
                    }
                    publishProgress(3);
                } catch (SQLException ex) {
                    // cancel(true) marks the task cancelled, so onPostExecute is not called.
                    cancel(true);
                }
            } else {
                cancel(true);
                // Without a connection nothing else is tried.
                return null;
            }

            // sales of the analysis period, per item
            RsQ = db.FindResultSet("select items.id, isnull(sum(packs), 0), isnull(sum(units), 0) from items left join (posItems left join posTickets on posItems.ticketID = posTickets.id) on items.id=positems.itemID where ReOrderVisible=1 and postickets.ztime between DateAdd(day, " + (-1L * SalesAnalysisDays) + ", GetDate()) and GetDate() GROUP BY items.id");
            publishProgress(4);
            if (db.RecordCount() > 0) {
                try {
                    while ((RsQ.next())) {
                        Reorder r = new Reorder();
                        r.ItemID = RsQ.getLong(1);
                        r.PacksSold = RsQ.getDouble(2);
                        r.UnitsSold = RsQ.getDouble(3);
                        sold.add(r);
                    }
                    publishProgress(5);
                } catch (SQLException ex) {
                    // Without the sales rows the quantities would be wrong, so nothing is listed.
                    cancel(true);
                }
            }
            db.CloseConnection();

                // Each item takes its first matching sales row. 20 packs and 24 units sold, 12
                // parts and 30 days give (20 + 2) / 30, about 0.733 packs a day.
                for (Reorder r: reorder) {
                    for (Reorder s: sold) {
                        if (r.ItemID == s.ItemID) {
                            r.DayConsumtion = (s.PacksSold + (s.UnitsSold / r.Parts)) / SalesAnalysisDays;
                            break;
                        }
                    }
                }
            publishProgress(6);

            // quantity to order: fixed order size capped at the maximum, otherwise stock-days of consumption less what is in hand
            for (Reorder r: reorder) {
                // Without an order size: 0.733 a day over 30 days gives ceil(22) = 22, and with
                // 4.5 in hand 17.5 is ordered, or 1 if the difference is under 1. With order size
                // 10, 4.5 in hand and maximum 12, 14.5 exceeds 12, so 12 - 4.5 = 7.5 is ordered.
                r.QntToOrder = Math.ceil((r.OrderSize != 0) ? r.OrderSize : r.DayConsumtion * StockFactorDays);
                if (r.OrderSize != 0)
                    r.QntToOrder = (r.OrderSize + r.QntInHand) > r.Maximum ? r.Maximum - r.QntInHand : r.OrderSize;
                else
                if (r.QntToOrder > r.Maximum)
                    r.QntToOrder = r.Maximum - r.QntInHand;
                else r.QntToOrder = (r.QntToOrder - r.QntInHand) < 1 ? 1 : (r.QntToOrder - r.QntInHand);
                // A zero result, e.g. when stock in hand equals the maximum, is raised to 1.
                if (r.QntToOrder == 0)
                    r.QntToOrder = 1.0;
            }
            publishProgress(7);

            for (Reorder r: reorder) {
                // Any one of three rules lists an item, each only while stock is below the
                // maximum: stock at or below the minimum; ShelfFactorDays of consumption reaching
                // the stock (0.733 times 7 is 5.13, at least 4.5, so listed); or less than one
                // pack in hand.
                if (r.QntInHand <= r.Minimum && r.QntInHand < r.Maximum)
                    found.add(r);
                else if (r.DayConsumtion * ShelfFactorDays - r.QntInHand >= 0 && r.QntInHand < r.Maximum)
                    found.add(r);
                else if (r.QntInHand < 1 && r.QntInHand < r.Maximum)
                    found.add(r);
            }
            publishProgress(8);
            for (Reorder f:found) {
                // A new map per row, since mylist keeps a reference to each one.
                map = new HashMap<String, String>();
                map.put("ItemId", String.valueOf(f.ItemID));
                map.put("ItemName", f.ItemsName);
                map.put("SalesPrice", String.valueOf(f.SalesPrice));
                map.put("Qnt", Utilities.FormatNumber(f.QntToOrder));
                map.put("QntInHand", Utilities.FormatNumber(f.QntInHand));
                map.put("LastVendor", f.LastVendor);
                map.put("Notes", f.Status);

                mylist.add(map);
            }
            publishProgress(9);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread; the list appears only now, and vendors are loaded after it.
            ReorderResult.setAdapter(new MyAdapter(getActivity(), R.layout.reorderreportrow, mylist));
            progress.dismiss();

            loadVendors lvendors = new loadVendors();
            lvendors.execute();
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            // Only the dialog is closed; no adapter is set, so the list stays empty.
            cancel(true);
            progress.dismiss();
            super.onCancelled();
        }
    }

    /**
     * getView reads mylist directly rather than itemsList; both are the same list when built with
     * mylist as here.
     */
    public class MyAdapter extends ArrayAdapter<HashMap<String, String>> {
        List<HashMap<String, String>> itemsList;

        public MyAdapter(Context context, int resource, List<HashMap<String, String>> objects) {
            super(context, resource, objects);
            itemsList = objects;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused; only a missing row is inflated.
            if (convertView == null)
                convertView = this_.getLayoutInflater().inflate(R.layout.reorderreportrow, null);

            tvId = (TextView) convertView.findViewById(R.id.ItemId);
            tvId.setText(mylist.get(position).get("ItemId"));

            tv = (TextView) convertView.findViewById(R.id.ItemName);
            tv.setText(mylist.get(position).get("ItemName"));

            tv = (TextView) convertView.findViewById(R.id.SalesPrice);
            tv.setText(mylist.get(position).get("SalesPrice"));

            tv = (TextView) convertView.findViewById(R.id.Qnt);
            tv.setText(mylist.get(position).get("Qnt"));

            tv = (TextView) convertView.findViewById(R.id.LastVendor);
            tv.setText(mylist.get(position).get("LastVendor"));

            tv = (TextView) convertView.findViewById(R.id.QntInHand);
            tv.setText(mylist.get(position).get("QntInHand"));

            tv = (TextView) convertView.findViewById(R.id.Notes);
            tv.setText(mylist.get(position).get("Notes"));

            cb = (CheckBox) convertView.findViewById(R.id.checkBox1);
            // The listener is replaced before setChecked below, so restoring a recycled row's
            // state goes to this position's item and cannot change the entry of the item the row
            // showed before.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // position is final, so each row's listener keeps its own item ID. A
                        // recycled row is ticked again below, so an ID is added only once.
                        if (!checkedID.contains(mylist.get(position).get("ItemId")))
                            checkedID.add(mylist.get(position).get("ItemId"));
                    } else
                        checkedID.remove(mylist.get(position).get("ItemId"));
                }
            });

            // Tick state comes from checkedID on every bind, because recycled rows would otherwise
            // show another item's state; exceptions here are ignored.
            try {
                if (checkedID.contains(mylist.get(position).get("ItemId")))
                    cb.setChecked(true);
                else cb.setChecked(false);

            } catch (Exception ex) {
            }

            return convertView;
        }
    }

    /**
     * Writes the chosen vendor, status text, NetExport = 1 and the current time to every ticked
     * item in one update.
     */
    class UpdateData extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            SqlServerClass db2 = new SqlServerClass(getActivity(), Settings.SqlServerString, "sa", Settings.SqlServerPassword);
            long vendorId;
            try {
                // The vendor ID must parse as a number, e.g. " 15 " gives 15; a null or
                // non-numeric ID writes nothing.
                vendorId = Long.parseLong(VendorId == null ? "" : VendorId.trim());
            } catch (NumberFormatException ex) {
                return null;
            }
            db2.OpenConnection();
            // Single quotes in stat are doubled so the status stays one SQL string literal.
            db2.Execute("update items set LastPOFrom = " + vendorId + ", reorderstatus= '" + stat.replace("'", "''") + "', NetExport = 1, LastOrderTime=GetDate() where id IN (" + ItemsIds + ")");
            db2.CloseConnection();
            return null;
        }
    }

    class loadVendors extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            SqlServerClass dbBack = new SqlServerClass(this_, Settings.SqlServerString, "sa", Settings.SqlServerPassword);
            if (dbBack.OpenConnection()) { // create a connection to SQL server
                String[][] rs1 = dbBack.FindStringArray("Select IsNull(ShortName, '-'), Name, ID From Cards where IsVendor=1 and IsActive=1 Order By Name ASC");
                if (dbBack.RecordCount() > 0) {
                    // Because results are column first, count is the number of columns, three
                    // here.
                    int count = rs1.length;

                    // Bundle layout is RowsCount plus Array0 to Array2, one per column: the short
                    // names (or "-"), the names and the IDs, each with one entry per vendor.
                    bundle.putInt("RowsCount", (int) dbBack.RecordCount());

                    for (int n = 0; n < count; n++) {
                        bundle.putStringArray("Array" + n, rs1[n]);
                    }
                }
            }
            // Closed even when opening failed.
            dbBack.CloseConnection();
            return null;
        }
    }
}
