/*
 * Shows the checks whose due date falls in a chosen range, each with its beneficiary and amount,
 * plus the summed amount. When the view is created, the range defaults to the current month and a
 * background task queries the checks and fills the list. The date icon opens a dialog whose two
 * picker buttons fill the from and to fields. They do this through static fields shared with the
 * nested date-picker fragment. OK then copies those statics into the instance range and reruns the
 * task. Each date is kept as day/month/year for display and as year/month/day for the query.
 */
package com.bravania;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ChecksCalendar extends Fragment {

    TextView StartDateTV, EndDateTV, TotalTV;
    ImageView checksSelectDateButton;
    RelativeLayout layout1, main;
    ListView list;
    Button ok, cancel;
    ImageView from, to;
    private int width, height;
    /**
     * Written by SelectDateFragment.populateSetDate and read by the OK handler. The "1" variants
     * are in year/month/day order for the query; the plain ones are in day/month/year order for
     * display.
     */
    static String fromDate = "";
    static String fromDate1 = "";
    static String toDate ;
    static String toDate1 ;
    /**
     * Seed values for the next DatePickerDialog. The month is zero-based, as Calendar uses it,
     * which is why the picker code stores month1 - 1.
     */
    static int day, month, year;
    /**
     * Tells populateSetDate which field the picked date fills: true for the start, false for the
     * end. It is set just before the picker is shown.
     */
    static Boolean from1;
    android.widget.ListAdapter mSchedule;


    /**
     * The range currently applied. StartDate1/EndDate1 are the only values the query reads;
     * StartDate/EndDate are what the labels and dialog fields show.
     */
    String StartDate = "", EndDate = "", StartDate1 = "", EndDate1 ="";
    HashMap<String, String> map;

    /**
     * Rows for the list adapter; onPreExecute clears it before each query.
     */
    ArrayList<HashMap<String, String>> mylist = new ArrayList<>();


    public void OnClick()
    {
        checksSelectDateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showDateDialoge();

            }
        });


    }

    /**
     * Builds the date range dialog. Its OK button commits the picked dates to the instance range
     * and starts a new query; Cancel leaves the current range unchanged.
     */
    public void showDateDialoge(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.date_layout1);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View Viewlayout = inflater.inflate(R.layout.date_layout1, null);
        dialog.setContentView(Viewlayout);
        layout1 = (RelativeLayout) dialog.findViewById(R.id.layout1);
        dialog.setTitle("Select date range");
        from = (ImageView) dialog.findViewById(R.id.from);
        to = (ImageView) dialog.findViewById(R.id.to);
        fromEd = (EditText) dialog.findViewById(R.id.fromEd);
        toEd = (EditText) dialog.findViewById(R.id.toEd);
        // An alpha of 127 out of 255 draws the picker icons at about half opacity.
        from.setAlpha(127);
        to.setAlpha(127);
        ok = (Button) dialog.findViewById(R.id.ok);
        cancel = (Button) dialog.findViewById(R.id.cancel);

        fromEd.setText(StartDate);
        toEd.setText(EndDate);
        // Only dates picked in this dialog replace the range.
        fromDate = "";
        toDate1 = null;

        from.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                from1 = true;
                DialogFragment newFragment = new SelectDateFragment();
                newFragment.show(getFragmentManager(), "DatePicker");
            }
        });

        to.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                from1 = false;
                DialogFragment newFragment = new SelectDateFragment();
                newFragment.show(getFragmentManager(), "DatePicker");
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Both picker paths set toDate1: picking a start sets it to that month's end, and
                // picking an end sets it directly. A non-null value therefore means at least one
                // date was picked since the dialog opened; otherwise the previous range is kept.
                if (toDate1 != null) {
                    StartDate = fromDate;
                    StartDate1 = fromDate1;
                    EndDate1 = toDate1;
                    EndDate = toDate;
                }
                StartDateTV.setText(StartDate);
                EndDateTV.setText(EndDate);
                myWorker l = new myWorker();
                // The arguments go unused: doInBackground builds its query from the StartDate1 and
                // EndDate1 fields, so they must be set before execute.
                l.execute(StartDate, EndDate);
                dialog.dismiss();

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {


                dialog.dismiss();

            }
        });
        dialog.show();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.checkscalendar, container, false);

        list = (ListView) rootView.findViewById(R.id.listView1);
        TotalTV = (TextView) rootView.findViewById(R.id.TotalText);
        StartDateTV = (TextView) rootView.findViewById(R.id.StartDateTV);
        EndDateTV = (TextView) rootView.findViewById(R.id.EndDateTV);
        checksSelectDateButton = (ImageView) rootView.findViewById(R.id.checksSelectDateButton);

        Calendar dt = Calendar.getInstance();
        // The default range runs from day 01 to the month's last day. MONTH is zero-based, hence
        // the +1. Nothing is zero-padded, so the third month shows as "01/3/" followed by the
        // year.
        StartDate = "01" + "/" + (dt.get(Calendar.MONTH) + 1) + "" + "/" + dt.get(Calendar.YEAR);
        EndDate = "" + dt.getActualMaximum(Calendar.DAY_OF_MONTH) + "/" + (dt.get(Calendar.MONTH)+1) + "" + "/" + dt.get(Calendar.YEAR);
        StartDate1 = dt.get(Calendar.YEAR) + "/" + (dt.get(Calendar.MONTH) + 1) + "/01";
        EndDate1 = dt.get(Calendar.YEAR) + "/" + (dt.get(Calendar.MONTH)+1) + "/" + dt.getActualMaximum(Calendar.DAY_OF_MONTH);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();

        // The list takes two thirds of the display height.
        list.getLayoutParams().height = height *2/3;
        StartDateTV.setText(StartDate);
        EndDateTV.setText(EndDate);

        MainActivity.fragmentName = "ChecksCalendar";
        // Starts the picker on today's date.
        month = dt.get(dt.MONTH);
        day = dt.get(dt.DAY_OF_MONTH);
        year = dt.get(dt.YEAR);

        OnClick();
        myWorker l = new myWorker();
        l.execute();
        return rootView;
    }


    /**
     * Being static, this dialog reaches the outer fragment only through its static fields and the
     * static fromEd/toEd views.
     */
    public static class SelectDateFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            return new DatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, this, year, month,
                    day);

        }

        @Override
        public void onDateSet(DatePicker view, int yy, int mm, int dd) {
            // DatePicker reports a zero-based month; the +1 turns it into the calendar month
            // number used in both strings.
            populateSetDate(yy, mm+1, dd);
        }

        public void populateSetDate(int year1, int month1, int day1) {
            if (from1) {
                fromDate1 = year1 + "/" + month1 + "/" + day1;
                fromDate = day1 + "/" + month1 + "/" + year1;
                fromEd.setText(fromDate);
                day = day1;
                month = month1 -1;
                year = year1;
                // Choosing a start date also moves the end date to the last day of that month
                Calendar now = Calendar.getInstance();
                // The day is set to 1 first so that getActualMaximum measures the picked month.
                // For example, picking the second month of a leap year gives an end day of 29.
                now.set(year1, month1-1, 1);
                now.set(Calendar.DAY_OF_MONTH, now.getActualMaximum(Calendar.DAY_OF_MONTH));
                int lastDayOfCurrentMonth = now.getActualMaximum(Calendar.DAY_OF_MONTH);
                toDate = lastDayOfCurrentMonth + "/" + month1 + "/" + year1;
                toDate1 = year1 + "/" + month1 + "/" + now.getActualMaximum(Calendar.DAY_OF_MONTH);
                toEd.setText(toDate);
            } else {

                toDate = day1 + "/" + month1 + "/" + year1;
                toDate1 = year1 + "/" + month1 + "/" + day1;
                // If an end date is picked with no start chosen in this dialog, the start becomes
                // the same day, giving a one-day range.
                if (fromDate.equals("")) {
                    fromDate1 = year1 + "/" + month1 + "/" + day1;
                    fromDate = day1 + "/" + month1 + "/" + year1;
                }
                day = day1;
                month = month1 -1;
                year = year1;
                toEd.setText(toDate);
            }
        }
    }

    /**
     * Static so that SelectDateFragment can write the picked dates into the dialog's fields. Each
     * showDateDialoge call reassigns them to the new dialog's views.
     */
    static EditText fromEd, toEd;

    /**
     * Reloads the list: onPreExecute clears the rows and shows a progress bar out of 4.
     * doInBackground queries and builds the rows and the total, and onPostExecute binds the
     * adapter and shows the total.
     */
    class myWorker extends AsyncTask<String, Integer, Void> {
        ProgressDialog pro;
        float TotalValue =0;

        @Override
        protected void onPreExecute() {
            pro = new ProgressDialog(getActivity());
            pro.setMax(4);
            pro.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pro.setCancelable(true);
            pro.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the progress dialog with back cancels the task.
                    cancel(true);

                }
            });
            mylist.clear();
            list.setAdapter(null);
            pro.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            SqlServerClass db = new SqlServerClass(getActivity(),Settings.SqlServerString,"sa",Settings.SqlServerPassword);
            if (db.OpenConnection()) {
                publishProgress(1);
                // The columns are the due date as 10-character yyyy-mm-dd text, the amount with
                // null read as 0, and the name on the check falling back to the card name. The
                // right join keeps checks that have no matching card. Results are indexed column
                // first, as result[column][row].
                String[][] result = db.FindStringArray("select convert(varchar(10), duedate, 121), isnull(amount, 0), ISNULL(Cards.NameOnCheck, CARDS.NAME)" +
                    " from Cards Right JOIN CHECKS ON CARDS.ID=CHECKS.BENEFECIARY where duedate between '"+ StartDate1 +"'" +
                        " and '"+ EndDate1+"' order by convert(varchar(10), duedate, 121)");
                db.CloseConnection();
                publishProgress(2);

                // With no rows, mSchedule is not rebuilt and TotalValue stays 0. Any earlier
                // adapter wraps the same cleared mylist, so the list shows empty; on the first run
                // it stays null.
                if(db.RecordCount() > 0)
                {
                    for (int i = 0; i < db.RecordCount(); i++)
                    {
                        map = new HashMap<>();
                        map.put("CheckDate", String.valueOf(result[0][i]));
                        map.put("CheckBenef", String.valueOf(result[2][i]));
                        map.put("CheckValue", String.valueOf(result[1][i]));
                        // The total is summed as a float from each amount's text.
                        TotalValue += Float.valueOf(result[1][i]);
                        mylist.add(map);
                    }
                    publishProgress(3);
                    // Maps each row's three keys to the three views in checksrow, in matching
                    // order.
                    mSchedule = new SimpleAdapter(getActivity(), mylist, R.layout.checksrow,new String[] {"CheckDate", "CheckBenef","CheckValue"},
                                new int[] {R.id.CheckDate, R.id.CheckBenef,R.id.CheckValue});
                    publishProgress(4);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            pro.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the UI thread after doInBackground, so the views are only touched here and
            // in onPreExecute.
            list.setAdapter(mSchedule);
            TotalTV.setText(String.valueOf(TotalValue));
            pro.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            cancel(true);
            super.onCancelled();
        }

    }

}
