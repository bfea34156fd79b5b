/*
 * Loads configuration from the local FlySettings SQLite database into static fields and records
 * screen metrics, so other code reads them without querying. InitSettings selects the Settings row
 * for ID, or every row when ID is "-1", and copies in the first row's columns, building a jTDS SQL
 * Server URL from the address parts. InitScreen reads size and density from an Activity's default
 * display.
 */
package com.bravania;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.util.DisplayMetrics;

import java.util.ArrayList;

public class Settings {
	public static String SqlServerString=null;
	public static String SqlServerPassword=null;
	public static int OpeningHour=0;
	public static int closingHour=0;
	
	public static  int ScreenWidth=0;
	public static  int ScreenHeight=0;
	public static  double ScreenDensity=1;
	
	public static Boolean HiddenStoresIsInit=false;
	public static String HiddenStoresString="";
	
	public static Boolean FirstOpen=false;
	/**
	 * Defaults of 30, 10 and 30 stay in force when InitSettings finds no Settings row.
	 */
	public static int ReorderStudyDays=30;
	public static int ReorderReorderWhen=10;
	public static int ReorderShelfTo=30;

	/**
	 * The value "-1" makes InitSettings read the first row of the whole table instead of filtering
	 * by ID.
	 */
	public static String ID="-1";

	public static void InitSettings(Context MyContext) {
		ArrayList<String> TablesToCreate = new ArrayList<String>();
		// Tables are only created until the "Init" preference has been set
		if (SharedPrefrencesMethods.loadSavedPreferences(MyContext,"Init")==0)
		{
			TablesToCreate.add(0, "Create Table  IF NOT EXISTS  Settings (ID INTEGER PRIMARY KEY AUTOINCREMENT, Name Text, SqlServerIP Text, SqlServerPort Text, SqlServerDatabase Text, SqlSaPassword Text, OpeningHour INTEGER, ClosingHour INTEGER, SalesStudy INTEGER, ReorderWhen INTEGER, SHELFTO INTEGER)");
			TablesToCreate.add(1, "Create Table  IF NOT EXISTS  Runs (rKey Text, rCount Integer)");
		
		}
		SqliteClass db = new SqliteClass(MyContext,"FlySettings",TablesToCreate);
		db.open();
		String[][] a = new String [0][];
		try{
			if(!Settings.ID.equals("-1"))
				a = db.Find("Select sqlserverip, SqlServerPort, SqlServerDatabase, SqlSaPassword, OpeningHour, ClosingHour, SalesStudy, ReorderWhen, SHELFTO from Settings where ID= " + DatabaseUtils.sqlEscapeString(ID),true);
			else{
				a = db.Find("Select sqlserverip, SqlServerPort, SqlServerDatabase, SqlSaPassword, OpeningHour, ClosingHour, SalesStudy, ReorderWhen, SHELFTO from Settings",true);
			}
			db.close();
		}
		catch(NullPointerException e){
			e.printStackTrace();
		}
		if (db.RecordCount()!=0)
		{
			SqlServerString = "jdbc:jtds:sqlserver://" + a[0][0] + ":" + a[1][0] + "/"  + a[2][0] ;
			SqlServerPassword = a[3][0];
			OpeningHour= Integer.parseInt(a[4][0]) ;
			closingHour= Integer.parseInt(a[5][0]) ;
			ReorderStudyDays= Integer.parseInt(a[6][0]) ;
			ReorderReorderWhen= Integer.parseInt(a[7][0]) ;
			ReorderShelfTo= Integer.parseInt(a[8][0]) ;
		}
		
	}
	
	public static void InitScreen(Activity activityInstance)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		activityInstance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		ScreenWidth = metrics.widthPixels;
		ScreenHeight = metrics.heightPixels;
		ScreenDensity=metrics.density;
	}
}
