/*
 * Lets the user pick a date range on two date pickers and returns it as "FromDate" and "ToDate"
 * extras in year/month/day text, without zero padding. When started with those extras, the pickers
 * are first set to the given dates through ParseDate, so input and output share one format.
 */
package com.bravania;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import java.util.Date;

public class SelectTwoDates extends Activity {
    Intent intent = new Intent();
    DatePicker dt1, dt2;

    /**
     * Select returns both dates; months are zero-based in DatePicker, hence the +1. Cancel returns
     * an intent with no extras.
     */
    public void OnClick(View view) {

        switch (view.getId()) {

            case R.id.SelectButton:
                try {
                    intent.putExtra("FromDate", dt1.getYear() + "/" + (dt1.getMonth() + 1) + "/" + dt1.getDayOfMonth());
                    intent.putExtra("ToDate", dt2.getYear() + "/" + (dt2.getMonth() + 1) + "/" + dt2.getDayOfMonth());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } catch (Exception ex) {
                    Utilities.MessageBox(this, ex.toString());
                }
                break;

            case R.id.CancelButton:
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
                break;

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Expects a four-digit year at the start, then month and day split by the two slashes; the
     * month is lowered by 1 for Date. setYear adds 1900 to the number given and getYear subtracts
     * it, so the four-digit year read back in onCreate is the one parsed here.
     */
    private Date ParseDate(String dateString) {
        Date dt = new Date();
        int p1 = dateString.indexOf("/"), p2 = dateString.indexOf("/", p1 + 1);
        // start from the first of the month so setting year/month cannot roll over
        dt.setDate(1);
        dt.setYear(Integer.parseInt(dateString.substring(0, 4)));
        dt.setMonth(Integer.parseInt(dateString.substring(p1 + 1, p2)) - 1);
        dt.setDate(Integer.parseInt(dateString.substring(p2 + 1)));
        return dt;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selecttwodates);

        dt1 = (DatePicker) findViewById(R.id.dtFrom);
        dt2 = (DatePicker) findViewById(R.id.dtTo);
        // Extras are optional, but when present both FromDate and ToDate must be given.
        if (getIntent().getExtras() != null) {
            Date date1 = ParseDate(getIntent().getExtras().getString("FromDate"));
            Date date2 = ParseDate(getIntent().getExtras().getString("ToDate"));
            dt1.updateDate(date1.getYear(), date1.getMonth(), date1.getDate());
            dt2.updateDate(date2.getYear(), date2.getMonth(), date2.getDate());
        }
    }
}
