/*
 * Lets the user enter or edit one Settings row of the FlySettings database. The boolean extra
 * "setting" chooses between two modes. In edit mode, onCreate prefills the fields from the row
 * whose ID is in the string extra "val", and saving uses UPDATE. Otherwise a new row is saved with
 * INSERT. OnClick validates every field before writing, then closes the screen.
 */
package com.bravania;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import java.util.ArrayList;

public class SettingsActivity extends Activity{
	EditText SqlIP,SqlPassword,SqlDatabase;
	EditText SqlPort;
	EditText OpenHour;
	EditText CloseHour;
	EditText companyName;
	EditText SalesStudyDays;
	EditText ReorderWhen;
	EditText ShelfTo;
	/**
	 * True when an existing row is edited; false when a new row is inserted.
	 */
	Boolean  check;
	SqliteClass db;
	/**
	 * Never filled. Because it is non-null, each SqliteClass built here replaces the shared table
	 * list with it, so open() runs no create statements from this screen.
	 */
	ArrayList<String> TablesToCreate=new ArrayList<String>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings);
		check = getIntent().getBooleanExtra("setting", false);
		companyName =  (EditText)findViewById(R.id.nameEd);
		
		
		
		
		SqlIP =  (EditText)findViewById(R.id.txtSqlServerIp);
		SqlPort =  (EditText)findViewById(R.id.txtServerPort);
		SqlPassword =  (EditText)findViewById(R.id.txtPasswordForSA);
		SqlDatabase =  (EditText)findViewById(R.id.txtSqlDatabase);
		OpenHour =  (EditText)findViewById(R.id.txtOpenHour);
		CloseHour =  (EditText)findViewById(R.id.txtCloseHour);
		SalesStudyDays = (EditText) findViewById(R.id.SalesStudyDays);
		ReorderWhen = (EditText) findViewById(R.id.ReorderWhenFactor);
		ShelfTo = (EditText) findViewById(R.id.ShelfToFactor);
		// Runs first so that, while Init is 0, the Settings table exists before this screen's own
		// query reads it.
		Settings.InitSettings(this);
		db=new SqliteClass(this,"FlySettings",TablesToCreate);
		db.open();
		// A missing "val" extra becomes the text "null" through String.valueOf, which matches no
		// row. Passing false lets Find show a message box on SQL errors.
		String[][] a = db.Find("Select Name, SqlServerIP, SqlServerPort, SqlServerDatabase, SqlSaPassword, OpeningHour, ClosingHour, SalesStudy, ReorderWhen, SHELFTO from Settings where ID="+DatabaseUtils.sqlEscapeString(String.valueOf(getIntent().getStringExtra("val"))),false);
		
		// Fields are filled only when editing and the row exists. The column order differs from
		// the form order: a[2] is the port, a[3] the database and a[4] the password.
		if(db.RecordCount()>0&&check){
			companyName.setText(a[0][0]);
			SqlIP.setText(a[1][0]);
			SqlDatabase.setText(a[3][0]);
			SqlPassword.setText(a[4][0]);
			SqlPort.setText(a[2][0]);
			OpenHour.setText(a[5][0]);
			CloseHour.setText(a[6][0]);
			SalesStudyDays.setText(a[7][0]);
			ReorderWhen.setText(a[8][0]);
			ShelfTo.setText(a[9][0]);


		}
		db.close();
	}
	public void OnClick(View v)
	{
		switch(v.getId())
		{	
		case R.id.cmdSave: 
			// The checks run left to right and && stops at the first field that fails, so nothing
			// is written and the screen stays open until all ten pass.
			if (Utilities.Validated(this, SqlIP, Utilities.DataTypeEnum.IpAddress, "Server IP") &&
					Utilities.Validated(this, SqlPort, Utilities.DataTypeEnum.Numbers, "Server Port") &&
					Utilities.Validated(this, SqlPassword, Utilities.DataTypeEnum.String, "Password") &&
					Utilities.Validated(this, SqlDatabase, Utilities.DataTypeEnum.String, "Database") &&
					Utilities.Validated(this, OpenHour, Utilities.DataTypeEnum.Numbers, "Open hour") &&
					Utilities.Validated(this, CloseHour, Utilities.DataTypeEnum.Numbers, "Close hour") &&
					Utilities.Validated(this, SalesStudyDays, Utilities.DataTypeEnum.Numbers, "Sales study days") &&
					Utilities.Validated(this, ReorderWhen, Utilities.DataTypeEnum.Numbers, "reorder decision days") &&
					Utilities.Validated(this, ShelfTo, Utilities.DataTypeEnum.Numbers, "Shelf quantity days") &&
					Utilities.Validated(this, companyName, Utilities.DataTypeEnum.String, "Company name"))

			{
				db=new SqliteClass(this,"FlySettings",TablesToCreate);
				db.open();
				// Free text values are escaped for use inside SQL string literals
				if(check){
					db.Execute("Update Settings Set Name='" + companyName.getText().toString().replace("'", "''") + "', "+
							"SqlServerIP='" + SqlIP.getText() + "', " +
							"SqlServerPort='" + SqlPort.getText() + "', " +
							"SqlServerDatabase='" + SqlDatabase.getText().toString().replace("'", "''") + "', " +
							"SqlSaPassword='" + SqlPassword.getText().toString().replace("'", "''") + "', " +
							"OpeningHour=" + OpenHour.getText().toString() + ", " + 
							"ClosingHour=" + CloseHour.getText().toString() + ", " +
							"SalesStudy=" + SalesStudyDays.getText().toString() + ", " +
							"ReorderWhen=" + ReorderWhen.getText().toString() + ", " +
							"ShelfTo=" + ShelfTo.getText().toString() + 
							" where ID="+DatabaseUtils.sqlEscapeString(String.valueOf(getIntent().getStringExtra("val"))),false);
				}else{
					// The last three factors are written as quoted text; SQLite's INTEGER column
					// affinity stores such numeric text as integers.
					db.Execute("Insert into Settings (Name, SqlServerIP, SqlServerPort, SqlServerDatabase, SqlSaPassword, OpeningHour, ClosingHour, SalesStudy, ReorderWhen, SHELFTO) Values ('" + companyName.getText().toString().replace("'", "''")
							+"','" + SqlIP.getText().toString() + "'," +
							SqlPort.getText().toString() + ",'" + SqlDatabase.getText().toString().replace("'", "''")
							+"','" + SqlPassword.getText().toString().replace("'", "''") + "'," +
							OpenHour.getText().toString() + "," +
							CloseHour.getText().toString() + ",'" +
							SalesStudyDays.getText().toString() + "','" +
							
							ReorderWhen.getText().toString() + "','" +
							ShelfTo.getText().toString() +
							"')");
				}db.close();
				
				
				finish();
			}
			
			break;
		// Closes the screen without validating or saving.
		case R.id.ExitButton: 
			finish();
			break;
		}
		
	}
}
