/*
 * Opens a local SQLite database through SQLiteOpenHelper and returns query results as string
 * arrays. The database name and create statements are static, so each constructor call changes
 * them for every instance, and the name takes effect when open() builds the helper. Callers
 * construct, call open(), run Find or Execute, then close(). RecordCount gives the row count of
 * the last Find, and LastErrorMessage the error of the last Find or Execute.
 */
package com.bravania;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class SqliteClass {
	private DbHelper MyHelper;
	private final Context MyContext;
	private SQLiteDatabase MyDatabase;
	private int mRecordCount = 0;
	private String mLastError="";

	public static String DATABASE_NAME;
	private static final int DATABASE_VERSION = 1;
	private static ArrayList<String> mTablesToCreate;

	private static class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context){
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Both callbacks are empty; tables are created in open() instead, while the Init
		 * preference is 0.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}	    
	}



	public SqliteClass (Context ActivityContextOnly, String DatabaseName, ArrayList<String> TablesToCreate)
	{
		MyContext = ActivityContextOnly;
		DATABASE_NAME = DatabaseName;
		// A null list leaves the previously stored statements in place.
		if(TablesToCreate!=null)
			mTablesToCreate =TablesToCreate;
	}


	public SqliteClass open() throws SQLException 
	{
		MyHelper = new DbHelper(MyContext);
		MyDatabase = MyHelper.getWritableDatabase();
		// The stored statements run on every open while Init is 0, not just the first.
		if (SharedPrefrencesMethods.loadSavedPreferences(MyContext,"Init")==0 && mTablesToCreate!=null)
		{
			for (String create : mTablesToCreate) {  
				MyDatabase.execSQL(create);
			}  
		}
		return this;
	}

	public void close() 
	{
		MyHelper.close();
	}

	public int RecordCount(){return mRecordCount;}

	public String LastErrorMessage(){return mLastError;}

	public void Execute(String SQL){
		Execute(SQL, true);
	}

	public void Execute(String SQL, Boolean SilentError){
		try{
			mLastError = "";
			MyDatabase.execSQL(SQL);
		}
		catch (SQLiteException ex) 
		{ 
			mLastError = ex.toString();
			Log.e("arooooor", mLastError + "ssssss");
		}
	}

	public String[][] Find(String SqlString){
		return Find(SqlString, true);
	}

	// Result is indexed [column][row]
	public String[][] Find(String SqlString, Boolean SilentError){
		// Starts as a 0×0 array, which is what callers get after a query error.
		String [][] RetFound = new String [0] [0];
		mRecordCount = 0;
		mLastError = "";
		try{
			Cursor c = MyDatabase.rawQuery(SqlString, null);
			if (c != null )
			{    
				mRecordCount = c.getCount();
				// For 2 rows of 3 columns this is String[3][2]. SQL NULLs stay null, unlike
				// SqlServerClass, which turns them into empty strings.
				RetFound = new String [c.getColumnCount()] [c.getCount()];
				int r = 0;

				c.moveToFirst();
				while (!c.isAfterLast())
				{
					for (int i = 0; i < c.getColumnCount(); i++) {
						RetFound[i][r] =  c.getString(i);
					}
					r ++;
					c.moveToNext();
				}
				c.close();
			}
		} 
		catch (SQLiteException ex) 
		{ 
			String sStackTrace = "";
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			sStackTrace=sw.toString(); // stack trace as a string
			
			 Log.d("DHDHDHDHD",sStackTrace);
			mLastError = ex.toString();
			// Only when SilentError is false does the user see the error in a message box.
			if (!SilentError){
				Utilities.MessageBox(MyContext, mLastError );
			}
		}
		return RetFound;
	}

	public List getCompanyName() {

		List<String> list = new ArrayList<String>();

		// Uses the helper directly, so open() must have run first to create MyHelper.
		Cursor cursor = MyHelper.getReadableDatabase().rawQuery(
				"select Name from Settings", null);
		try {
			while (cursor.moveToNext()) {
				list.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}

		return list;
	}
}
