/*
 * Shows one day's hourly net sales as a bar chart plus a day total, read from SQL Server.
 * onCreateView sets the shared date to today, sizes a Graphs bitmap to the screen, runs
 * myAsyncWorker once and starts a one-minute timer that runs it again. Each worker queries the
 * opening-to-closing window of the static year, month and day, fills gv, and shows its bitmap and
 * total. SelectDateFragment changes that date and starts a worker; a cancelled worker sets
 * isComplete and CancelWorker, which ends the timer chain and blocks later queries.
 */
package com.bravania;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;

public class DaySimulation extends Fragment {

	TextView TotalTV;
	Graphs gv;
	ImageView imageView;
	Button selectDate;
	static EditText fromEd;
	EditText toEd;
	DialogFragment newFragment;
	/**
	 * Starts true so the first worker shows a progress dialog; onPostExecute clears it, so timer
	 * refreshes run without one until a date pick sets it again.
	 */
	Boolean FetchingProgress = true;
	final int DATE_DIALOG_ID = 0;
	Boolean CancelWorker = false;
	/**
	 * Static, so every instance and SelectDateFragment share one selected date; month is
	 * zero-based, as Calendar uses it.
	 */
	protected static int year;
	protected static int month;
	protected static int day;

	private int width;
	private int height;
	private int tempW;

	protected Handler taskHandler = new Handler();
	private PowerManager.WakeLock wl;

	public DaySimulation() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);

		PowerManager pm = (PowerManager) getActivity().getSystemService(
				Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"DoNotDimScreen");

		View rootView = inflater.inflate(R.layout.daysimulation, container,
				false);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();

		imageView = (ImageView) rootView.findViewById(R.id.GraphPicture);
		TotalTV = (TextView) rootView.findViewById(R.id.TotalText);
		selectDate = (Button) rootView.findViewById(R.id.SelectDate);
		selectDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					newFragment = new SelectDateFragment();
					newFragment.setTargetFragment(DaySimulation.this, 0);
					newFragment.show(getActivity().getFragmentManager(),
							"DatePicker");
				} catch (Exception e) {
					Log.d("Tocos", "Error Z: " + e.toString());
				}
			}
		});

		try {
			Settings.InitScreen(getActivity());
			calculateDeviceResolution(getActivity());
			MainActivity.fragmentName = "DaySimulation";
			// Full width and 9/10 of the height: a 1080 by 2340 screen gives a 1080 by 2106
			// bitmap, which Graphs swaps in landscape.
			gv = new Graphs(getActivity(), width, (height * 9 / 10));
			myAsyncWorker bg = new myAsyncWorker();
			bg.execute();
			StartTimer(60); // refresh every minute
		} catch (Exception ex) {
			Utilities.MessageBox(getActivity(), "Error A:\n" + ex.toString()
					+ "\n" + ex.getMessage());
		}
		return rootView;
	}

	/**
	 * Replaces width and height with the physical resolution. API 17 and later read real metrics
	 * and swap them so width is the shorter side, e.g. 2340 by 1080 becomes 1080 by 2340. API 14
	 * to 16 call getRawWidth and getRawHeight by reflection, falling back to getWidth and
	 * getHeight if that throws, and older versions use those directly.
	 */
	@SuppressLint("NewApi")
	private void calculateDeviceResolution(Activity context) {
		Display display = context.getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayMetrics realMetrics = new DisplayMetrics();
			display.getRealMetrics(realMetrics);
			width = realMetrics.widthPixels;
			height = realMetrics.heightPixels;

			if (width > height) {
				tempW = width;
				width = height;
				height = tempW;
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				try {
					Method mGetRawH = Display.class.getMethod("getRawHeight");
					Method mGetRawW = Display.class.getMethod("getRawWidth");
					width = (Integer) mGetRawW.invoke(display);
					height = (Integer) mGetRawH.invoke(display);
				} catch (Exception ignored) {
					width = display.getWidth();
					height = display.getHeight();
				}
			} else {
				width = display.getWidth();
				height = display.getHeight();
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Settings.InitScreen(getActivity());
		// Reserves 114 dp before taking 9/10: at density 3 and height 2340 this is (2340 - 342) *
		// 9 / 10 = 1798 pixels. SetSize makes a blank bitmap, so the chart is redrawn from the
		// kept columns.
		int height = Settings.ScreenHeight - (int) (114.0 * Settings.ScreenDensity);
		gv.SetSize(Settings.ScreenWidth, height * 9 / 10);
		gv.DrawBarChart();
		imageView.setImageBitmap(gv.GetBitmap());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The refresh chain stops with the view; a new view starts its own.
		taskHandler.removeCallbacksAndMessages(null);
		if (wl.isHeld()) {
			wl.release();
		}
	}

	protected Boolean isComplete = false;

	/**
	 * Runs a worker every TimeInSec seconds on taskHandler, with 60 giving 60000 ms; the runnable
	 * reposts itself while isComplete is false, so onCancelled ends the chain.
	 */
	protected void StartTimer(long TimeInSec) {
		final long elapse = TimeInSec * 1000;
		try {
			Runnable t = new Runnable() {
				@Override
				public void run() {
					if (!isComplete) {
						myAsyncWorker bg = new myAsyncWorker();
						bg.execute();
						if (!isComplete) {
							taskHandler.postDelayed(this, elapse);
						}
					}
				}
			};
			taskHandler.postDelayed(t, elapse);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any failure inside doInBackground calls cancel, so AsyncTask runs onCancelled instead of
	 * onPostExecute, and the ImageView and total text are not updated.
	 */
	class myAsyncWorker extends AsyncTask<Void, Integer, String> {
		ProgressDialog progress;
		String ErrorMessage = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (FetchingProgress) {
				try {
					progress = new ProgressDialog(getActivity());
					progress.setMax(3);
					progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progress.setCancelable(true);
					progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the dialog cancels the task. onCancelled then stops the
							// timer and later workers until a date is picked.
							cancel(true);
						}
					});
					progress.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String s = "";
			// After a cancellation, later workers return "" without querying until a date is picked.
			if (CancelWorker) {
				return "";
			}
			Calendar SelectDateX = Calendar.getInstance();
			SelectDateX.set(year, month, day, 0, 0, 0);
			ArrayList<HourEvents> dayEvent = new ArrayList<HourEvents>();

			try {
				// One zero-valued slot per hour, from OpeningHour to 23 and then from 0 to
				// closingHour - 1: with 8 and 2 that is 8..23, 0, 1, which makes 18 slots in
				// display order.
				for (int i = Settings.OpeningHour; i <= 23; i++) {
					HourEvents hEvent = new HourEvents();
					hEvent.Hour = i;
					hEvent.SalesValue = 0;
					dayEvent.add(hEvent);
				}

				for (int i = 0; i < Settings.closingHour; i++) { 
					HourEvents hEvent = new HourEvents();
					hEvent.Hour = i;
					hEvent.SalesValue = 0;
					dayEvent.add(hEvent);
				}

				// The window runs from the selected day at OpeningHour to the next day at
				// closingHour, e.g. 08:00:00 to 02:00:00 the day after; the opening offset is
				// undone first so 24 + closingHour count from midnight.
				SelectDateX.add(Calendar.HOUR, Settings.OpeningHour);
				String date1 = "'"
						+ DateFormat.format("yyyy/MM/dd kk:mm:ss", SelectDateX)
						+ "'";
				SelectDateX.add(Calendar.HOUR, (Settings.OpeningHour * -1));
				SelectDateX.add(Calendar.HOUR, 24);
				SelectDateX.add(Calendar.HOUR, Settings.closingHour);
				String date2 = "'"
						+ DateFormat.format("yyyy/MM/dd kk:mm:ss", SelectDateX)
						+ "'";

				SqlServerClass db = new SqlServerClass(getActivity(),
						Settings.SqlServerString, "sa",
						Settings.SqlServerPassword);

				if (db.OpenConnection()) {
					publishProgress(1);
					// Net sales per two-digit hour of zTime (style 108 starts with hh); the second
					// query sums the same window for the day total.
					String[][] f1 = db
							.FindStringArray("Select Isnull(Sum(Total-(Case When SalesReturn=1 Then Discount Else -1 * Discount End)), 0), Convert(varchar(2), zTime, 108) From PosTickets "
									+ "Where zTime Between "
									+ date1
									+ " And "
									+ date2
									+ " Group By Convert(varchar(2), zTime, 108)");
					long f1Count = db.RecordCount();

					String[][] f2 = db
							.FindStringArray("Select Isnull(sum(Total-(Case When SalesReturn=1 Then Discount Else -1 * Discount End)), 0) From posTickets "
									+ "Where zTime Between "
									+ date1
									+ " And "
									+ date2);
					long f2Count = db.RecordCount();
					db.CloseConnection();

					publishProgress(2);

					gv.ClearColumns();
					gv.ClearExtras();

					for (HourEvents D : dayEvent) {
						for (int i = 0; i < f1Count; i++) {
							// f1 is indexed column then row: f1[1][i] is hour text like "08",
							// parsed as 8, and f1[0][i] is its sum. Unmatched hours keep 0, and
							// bars follow slot order.
							if (D.Hour == Integer.parseInt(f1[1][i])) {
								D.SalesValue = Double.parseDouble(f1[0][i]);
								break;
							}
						}
						gv.AddColumn(String.valueOf(D.Hour), D.SalesValue);
					}

					gv.DrawBarChart();
					publishProgress(3);

					// With no total row, s stays empty and TotalTV shows an empty string.
					if (f2Count > 0) {
						s = Utilities.FormatNumber(Double
								.parseDouble(f2[0][0]));
					}
				} else {
					cancel(true);
					ErrorMessage = db.LastErrorMessage();
				}
			} catch (Exception ex) {
				cancel(true);
				ErrorMessage = "Error in GraphActivity: \n" + ex.toString();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (FetchingProgress) {
					FetchingProgress = false;
					progress.dismiss();
				}
				TotalTV.setText(result);
				imageView.setImageBitmap(gv.GetBitmap());
				if (progress != null) {
					if (progress.isShowing()) {
						progress.dismiss();
					}
				}
			} catch (Exception ex) {
				super.onPostExecute(result);
			}
		}

		@Override
		protected void onCancelled() {
			isComplete = true;
			CancelWorker = true;
			if (progress != null) progress.dismiss();
			if (ErrorMessage.length() > 0) {
				Log.d("ERROR", ErrorMessage);
			} else {
				cancel(true);
			}
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (FetchingProgress) {
				try {
					progress.setProgress(values[0]);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
			super.onProgressUpdate(values);
		}
	}

	/**
	 * Must be shown with a DaySimulation target fragment, as onDateSet casts getTargetFragment to
	 * it.
	 */
	public static class SelectDateFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new DatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, this, year, month,
					day);
		}

		/**
		 * mm stays zero-based for Calendar.set. The pick re-enables the dialog and the queries and
		 * starts one worker; isComplete is untouched, so a cancelled timer chain does not restart.
		 */
		public void onDateSet(DatePicker view, int yy, int mm, int dd) {
			populateSetDate(yy, mm + 1, dd);
			year = yy;
			month = mm;
			day = dd;
			DaySimulation chart = (DaySimulation) getTargetFragment();
			chart.FetchingProgress = true;
			chart.CancelWorker = false;
			myAsyncWorker bg = chart.new myAsyncWorker();
			bg.execute();
		}

		public void populateSetDate(int year, int month, int day) {
		}
	}

	@Override
	public void onStop() {
		// Dismisses a visible date picker when the fragment stops.
		super.onStop();
		if (newFragment != null) {
			if (newFragment.isVisible()) {
				newFragment.dismiss();
			}
			newFragment = null;
		}
	}

	/**
	 * Hour is both the column caption and the key matched against query rows.
	 */
	class HourEvents {
		int Hour;
		int SalesCount;
		double SalesValue;
	}

}
