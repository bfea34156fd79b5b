/*
 * Lists active customers (credit or regular) and opens CreditCustomerData for the tapped one. A
 * background task loads the rows once into the static mylist, which later views reuse because the
 * load runs only while that list is empty. The search field keeps the names that contain the typed
 * text in filteredList, which becomes the adapter's data, and removes any keystroke that leaves no
 * match. MyAdapter draws the name and ID and colours the row at selectedPos.
 */
package com.bravania;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CreditCustomers extends Fragment{

    SqlServerClass db;

    TextView name, Id;
    Activity this_;
    /**
     * At -1 this matches no position, so every row gets the plain colour.
     */
    int selectedPos = -1;
    public static ResultSet rs;
    HashMap<String, String> map;
    /**
     * Static, so it outlives the fragment and is shared by the loader, which appends to it, and
     * the filter, which reads it.
     */
    public static ArrayList<HashMap<String, String>> mylist = new ArrayList<>();
    ArrayList<HashMap<String, String>> filteredList = new ArrayList<>();
    EditText SearchText;

    ListView lv;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView;
        rootView = inflater.inflate(R.layout.creditcutomers, container, false);
        lv = (ListView) rootView.findViewById(R.id.listView1);
        this_ = getActivity();
        lv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                Fragment fragment = new CreditCustomerData();
                if (fragment != null)
                {
                    Bundle bundle = new Bundle();
                    // The map comes from whichever list the adapter currently holds, so a tap on a
                    // filtered position still gets the right customer.
                    HashMap<String, String> customer = (HashMap<String, String>) parent.getItemAtPosition(position);
                    bundle.putString("CustomerName", customer.get("CustomerName"));
                    bundle.putString("CustomerID", customer.get("CustomerID"));

                    fragment.setArguments(bundle);
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        });

        SearchText = (EditText) rootView.findViewById(R.id.CustomerSearch);
        SearchText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable arg0) {
            }

            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Names shorter than the typed text are skipped before the case-sensitive contains
                // test.
                int textlength = SearchText.getText().length();
                filteredList.clear();
                for (HashMap<String, String> m : mylist) {
                    if (textlength <= m.get("CustomerName").length()) {
                        if(m.get("CustomerName").contains(SearchText.getText())) {
                            filteredList.add(m);
                        }
                    }
                }
                try {
                    // No customer matches: drop the last typed character
                    if (filteredList.size() == 0)
                    {
                        // Setting the shortened text fires onTextChanged again, which filters with
                        // one character fewer. When the text is empty, every name matches unless
                        // mylist is empty; then substring(0, -1) throws, and the catch below
                        // absorbs it.
                        SearchText.setText(SearchText.getText().toString().substring(0, SearchText.getText().length() - 1));
                        SearchText.setSelection(SearchText.getText().length());
                    }
                } catch (IndexOutOfBoundsException ec) {
                    ec.printStackTrace();
                }
                // A fresh adapter is built on every keystroke over the refilled filteredList.
                lv.setAdapter(new MyAdapter(getActivity(), R.layout.creditcutomersrow, filteredList));
            }
        });
        lv.setAdapter(new MyAdapter(getActivity(), R.layout.creditcutomersrow, mylist));

        MainActivity.fragmentName = "CreditCustomer";
        // Loads only while the static list is empty, so returning to this screen does not query
        // again.
        if (mylist.size() == 0)
        {
            myWorker l = new myWorker();
            l.execute();
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        Log.d("ffjfjfj", "");
        super.onPause();
    }

    class myWorker extends AsyncTask<Void, Integer, Void> {

        ProgressDialog progress;
        // Rows are read into their own list and join mylist, which the list view shows, on the UI
        // thread.
        ArrayList<HashMap<String, String>> loaded = new ArrayList<>();
        /**
         * Set in doInBackground when reading fails, and shown after the progress dialog closes.
         */
        String ErrorMessage;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(getActivity());
            // A max of 3 matches the three publishProgress steps in doInBackground.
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
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progress.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... params) {
            db = new SqlServerClass(this_, Settings.SqlServerString, "sa",Settings.SqlServerPassword);
            if(db.OpenConnection())
            {
                publishProgress(1);
                ResultSet rs = db.FindResultSet("Select Name, ID from CARDS WHERE (ISCREDITCUSTOMER=1 OR ISCUSTOMER=1) And IsActive=1");
                publishProgress(2);
                try
                {
                    while(rs.next()) {
                        map = new HashMap<>();
                        map.put("CustomerName", rs.getString(1));
                        map.put("CustomerID", rs.getString(2));
                        loaded.add(map);
                    }
                }
                catch (Exception ec)
                {
                    // If FindResultSet returned null, rs.next() throws. In that case the
                    // database's own last error is reported instead of the exception text.
                    ErrorMessage = rs == null ? db.LastErrorMessage() : ec.toString();
                }

                db.CloseConnection();
                publishProgress(3);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread. A cancelled task skips onPostExecute, so its loaded rows
            // never reach mylist.
            mylist.addAll(loaded);
            try {
                lv.setAdapter(new MyAdapter(getActivity(), R.layout.creditcutomersrow, mylist));

            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }

            progress.dismiss();
            if (ErrorMessage != null)
                Utilities.MessageBox(this_, ErrorMessage);
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            cancel(true);
            super.onCancelled();
        }
    }

    /**
     * Renders rows from the list it is given: either mylist or filteredList.
     */
    public class MyAdapter extends ArrayAdapter<HashMap<String, String>>
    {
        List<HashMap<String, String>> itemsList;
        public MyAdapter(Context context, int resource, List<HashMap<String, String>> objects) {
            super(context, resource, objects);
            // This is the same list passed to super, so getView reads the items ArrayAdapter
            // counts.
            itemsList = objects;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            // A recycled row view is reused; a new one is inflated only when none is given.
            if (row == null)
            {
                row = getActivity().getLayoutInflater().inflate(R.layout.creditcutomersrow, null);

            }
            try
            {
                // name and Id are fragment fields that are reassigned for each row drawn.
                name = (TextView) row.findViewById(R.id.customerName);
                name.setText(itemsList.get(position).get("CustomerName"));
                Id = (TextView) row.findViewById(R.id.customerID);
                Id.setText(itemsList.get(position).get("CustomerID"));
            }
            catch (Exception e)
            {
                Utilities.MessageBox(this_, "2\n" + e.toString());
            }
            // The row at selectedPos gets the highlight colour; all other rows get the grey one.
            row.setBackgroundColor(position == selectedPos ? Color.parseColor("#BEDADF") : Color.parseColor("#D7D4D4"));
            return row;
        }
    }
}
