/*
 * Static UI helpers: regex validation of an EditText by data type, with a dialog and focus on
 * failure; a start/end stopwatch kept in static Dates; the one-button alert dialog that other
 * classes use for errors; and two-decimal number formatting.
 */
package com.bravania;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import java.text.NumberFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utilities {

	private static Date mStartTime;
	private static Date mEndTime;
	/**
	 * Empty text fails for every type; String checks only for emptiness and returns before any
	 * regex. The other types must match the whole text.
	 */
	public static Boolean Validated(Context context,EditText TextBox, DataTypeEnum DataType,
			String CaptionText) {
		String expression = "";
		Pattern pattern;
		Matcher matcher;

		CharSequence inputStr = TextBox.getText();
		switch (DataType) {
		case String:
			if (TextBox.getText().toString().length()==0) {
				MessageBox(context,"please enter " + CaptionText);
				TextBox.requestFocus();
				return false;
			}
			return true;
		case Numeric:
			// Accepts "12", "12." and ".5" but not ".".
			expression = "^([0-9]+\\.?[0-9]*|\\.[0-9]+)$";
			if (TextBox.getText().toString().length()==0) {
				MessageBox(context,"please enter " + CaptionText);
				TextBox.requestFocus();
				return false;
			}
			break;
		case Numbers:
			expression = "^[0-9]*$";
			if (TextBox.getText().toString().length()==0) {
				MessageBox(context,"please enter " + CaptionText);
				TextBox.requestFocus();
				return false;
			}
			break;
			
		case IpAddress:
			expression = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";
			if (TextBox.getText().toString().length()==0) {
				MessageBox(context,"please enter " + CaptionText);
				TextBox.requestFocus();
				return false;
			}
			break;

		case Email:
			expression = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
			if (TextBox.getText().toString().length()==0) {
				MessageBox(context,"please enter " + CaptionText);
				TextBox.requestFocus();
				return false;
			}
			break;
		case Date_ddmmyyyy:
			// Day 1..31 and month 1..12 with an optional leading zero, year 1900..2099.
			expression = "(0?[1-9]|[12][0-9]|3[01])/(0?[1-9]|1[012])/((19|20)\\d\\d)";
			if (TextBox.getText().toString().length()==0) {
				MessageBox(context,"please enter " + CaptionText);
				TextBox.requestFocus();
				return false;
			}
			break;
		}

		pattern = Pattern.compile(expression);
		matcher = pattern.matcher(inputStr);
		if (!matcher.matches()) {
			MessageBox(context,"Couldn't find this " + CaptionText);
			TextBox.requestFocus();
			return false;
		} else
			return true;
	}
	
	public static void Start() {
		mStartTime = new Date();
	}
	
	public static void End() {
		mEndTime = new Date();
	}
	
	/**
	 * Needs Start and End called first; the difference is truncated to whole seconds, so 2999 ms
	 * gives 2.
	 */
	public static long ElapsedTimeInSeconds() {
		
		long diffInMs = mEndTime.getTime() - mStartTime.getTime();
		
		return TimeUnit.MILLISECONDS.toSeconds(diffInMs);
	}

	public static void MessageBox(Context context, String Message) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.dialogMsg);
		alertDialog.setTitle("Message");
		alertDialog.setMessage(Message);
		alertDialog.setIcon(android.R.drawable.stat_sys_warning);
		alertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog alert = alertDialog.create();
	
		// show does not block, so callers carry on (and may return) while the dialog is open; OK
		// only dismisses it.
		alert.show();
	}

	/**
	 * Uses the default locale with exactly two decimals, e.g. 1234.5 gives "1,234.50" in an
	 * English locale.
	 */
	public static String FormatNumber(Double number) {
		NumberFormat form = NumberFormat.getInstance();
		form.setMinimumFractionDigits(2);
		form.setMaximumFractionDigits(2);
		return form.format(number);
	}

	public enum DataTypeEnum {
		String, Numeric, Numbers, IpAddress, Email, Date_ddmmyyyy
	};
}
