/*
 * Shows one credit customer's name and balance, and opens the sales monitor for that customer. The
 * name and ID arrive as arguments from the customer list. A background task reads the customer's
 * Credit value and the sum of uncollected POS tickets. The balance shown is the ticket sum minus
 * the Credit value. The raw query results are saved in the instance state, so a recreated fragment
 * recomputes the balance without querying again.
 */
package com.bravania;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class CreditCustomerData extends Fragment{

    TextView CustomerName, Balance;
    Button cmdMonitorSales;
    /**
     * rs holds the Credit value and rs1 the ticket sum; each is read only at [0][0].
     */
    String[][] rs, rs1;
    Activity this_;
    String CustomerID;

    public void OnClick()
    {
        cmdMonitorSales.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Opens PosMonitor with the same CustomerID as its argument, replacing the frame
                // content. The transaction is added to the back stack, so back returns here.
                Fragment fragment = new PosMonitor();
                if (fragment != null)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("CustomerID", CustomerID);
                    fragment.setArguments(bundle);
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View rootView;
        rootView = inflater.inflate(R.layout.creditcustomerdata, container, false);
        CustomerName = (TextView) rootView.findViewById(R.id.lblCustomerName);
        Balance = (TextView) rootView.findViewById(R.id.lblBalance);
        cmdMonitorSales = (Button) rootView.findViewById(R.id.cmdMonitorSales);
        this_ = getActivity();
        Bundle extras = getArguments();
        MainActivity.fragmentName = "CreditCustomerData";
        if(extras != null)
        {
            CustomerName.setText(extras.getString("CustomerName"));
            CustomerID = extras.getString("CustomerID");

        }
        // Only the "rs" key is tested because onSaveInstanceState writes both keys together or
        // neither.
        if (savedInstanceState != null && savedInstanceState.getString("rs") != null)
        {
            // Balance = ticket sum - Credit; for example, a sum of 500 with a credit of 200 shows
            // 300.
            Balance.setText(Utilities.FormatNumber((Double.parseDouble(savedInstanceState.getString("rs1")) - Double.parseDouble(savedInstanceState.getString("rs")))));
        }
        else
        {
            myWorker l = new myWorker();
            // The activity is passed as the Context for the database connection.
            l.execute(this_);
        }
        OnClick();



        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The results are saved only once the task has filled both arrays; otherwise the recreated
        // fragment runs the query again.
        if (rs != null && rs1 != null) {
            outState.putString("rs", rs[0][0]);
            outState.putString("rs1", rs1[0][0]);
        }

    }

    class myWorker extends AsyncTask<Context, Integer, Void> {

        ProgressDialog progress;


        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(this_);
            progress.setCancelable(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);

                }
            });
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Context... context) {
            SqlServerClass db = new SqlServerClass(context[0], Settings.SqlServerString, "sa",Settings.SqlServerPassword);
            if(db.OpenConnection())
            {
                rs = db.FindStringArray("Select Isnull(Credit, 0) from Cards Where ID = " + CustomerID);
                // Each uncollected ticket adds Total minus PaidByCustomer, with Discount
                // subtracted on a return and added otherwise. For example, Total 100, Discount 10
                // and Paid 30 give 80 for a sale and 60 for a return. Isnull yields 0 when there
                // are no tickets.
                rs1 = db.FindStringArray("Select Isnull(Sum(Total - CASE WHEN SalesReturn=1 THEN DISCOUNT ELSE -1*DISCOUNT END - PaidByCustomer), 0) from PosTickets Where CustomerID = " + CustomerID + " and Collected=0");
                db.CloseConnection();
            }
            progress.dismiss();

            return null;
        }

        @Override
        protected void onCancelled() {
            cancel(true);
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the connection failed, both arrays stay null and the balance label is left as it
            // is.
            if (rs != null && rs1 != null)
                Balance.setText(Utilities.FormatNumber((Double.parseDouble(rs1[0][0]) - Double.parseDouble(rs[0][0]))));
            super.onPostExecute(result);
        }
    }
}
