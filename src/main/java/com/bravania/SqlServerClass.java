/*
 * Wraps a JDBC connection to SQL Server through the jTDS driver. Callers construct it with a URL
 * and credentials and call OpenConnection. They then run queries through FindStringArray or
 * FindResultSet and statements through Execute, and finish with CloseConnection. The query and
 * execute methods use the shared conn, so they fail until a connection is open. Caught failures
 * are recorded in LastErrorMessage instead of thrown, and RecordCount holds the row count of the
 * last successful query.
 */
package com.bravania;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class SqlServerClass {
	String db_connect_string;
	String db_userid;
	String db_password;
	Context mContext;
	Connection conn = null;
	private String mLastErrorMessage="";
	private long mRecordCount = 0;

	public SqlServerClass(Context context, String ConnectionString, String UserId, String Password){
		db_connect_string = ConnectionString;
		db_userid = UserId;
		db_password = Password;
		mContext=context;
	}

	public String LastErrorMessage(){return mLastErrorMessage;}

	public Boolean OpenConnection(){
		try
		{
			// Loading the driver class registers it with DriverManager so the jdbc:jtds: URL can
			// be resolved.
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			
		}
		catch (ClassNotFoundException e) {
			Log.d("Tocos;;;", mLastErrorMessage);
		}
		try
		{
			conn = DriverManager.getConnection (db_connect_string, db_userid, db_password);
			Log.d("Tocos2", db_connect_string + db_userid);
			// A connection that comes back already closed counts as a failure too.
			if (conn.isClosed())
			{
				return false; 
			}
		}
		catch (Exception e) {
			mLastErrorMessage=e.getMessage();
			
			/*For get full exception Message + StackTrace*/
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String sStackTrace = sw.toString(); // stack trace as a string
			Log.d("Tocos2", sStackTrace);
			
			return false;
		}
		return true;
	}

	public void CloseConnection(){
		try
		{
			conn.close();
		}
		catch (Exception e) {

		}
	}

	public long RecordCount(){return mRecordCount;}

	public ResultSet FindResultSet(String SqlStatment){	 
		ResultSet rs = null;
		Statement statement;
		try {
			// A scrollable result set is needed so last() and beforeFirst() can count rows. For 3
			// rows, last() sits on row 3 and getRow gives 3; the cursor is then rewound so next()
			// starts at the first row.
			statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			rs = statement.executeQuery(SqlStatment);
			rs.last();
			mRecordCount = rs.getRow();
			rs.beforeFirst();
		} catch (SQLException e) {
			// On failure rs stays null and mRecordCount keeps its previous value.
			mLastErrorMessage = "FindResultSet: " + e.toString();
			Log.d("Tocos;;;", mLastErrorMessage);
		} 
		return rs;
	}

	// Result is indexed [column][row]
	public String[][] FindStringArray(String SqlStatment){
		String [][] RetFound;
		int Row = 0;
		ResultSet found = FindResultSet(SqlStatment);
		try{
			ResultSetMetaData FoundMetaData = found.getMetaData();
			// A query of 2 columns and 3 rows yields String[2][3], and SQL NULLs become empty
			// strings. A null result set from a failed query ends in the catch, and null is
			// returned.
			RetFound = new String[FoundMetaData.getColumnCount()] [(int) mRecordCount];
			if (mRecordCount == 0){
				found.getStatement().close();
				return RetFound;
			} else {
				while(found.next()){
					for (int i = 0; i < FoundMetaData.getColumnCount(); i++) {
						RetFound[i][Row] = found.getString(i + 1) == null ? "" : found.getString(i + 1);
					}
					Row++;
				}
			}
			found.getStatement().close();
			return RetFound;
		} catch (Exception e) {
			mLastErrorMessage = "FindStringArray: " + e.toString();
			Log.d("Tocos", mLastErrorMessage);
		}
		return null;
	}

	/**
	 * Returns the affected row count, or 0 on any error; LastErrorMessage then tells the error.
	 */
	public long Execute(String SqlStatment){	 
		Statement statement;
		try {
			statement = conn.createStatement();
			long count = statement.executeUpdate(SqlStatment);
			statement.close();
			return count;
		} catch (Exception e) {
			mLastErrorMessage = "Execute: " + e.toString();
			return 0;
		} 
	}	

	public String AdjustSelectyyyy_mm_dd(String xDate){
		return "Convert(Varchar(10), " + xDate + ", 111)";
	}

	public String AdjustSelectHH_NN(String xDate){
		return "Convert(VarChar(5), " + xDate + ", 108)";
	}

	public String AdjustSelectHH_NN_SS(String xDate){
		return "Convert(VarChar(8), " + xDate + ", 108)";
	}

}
