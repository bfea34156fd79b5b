package com.bravania;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.Arrays;

/**
 * The app's start. Loads the settings, keeps every screen behind the licence check, and hosts the
 * screens in frame_container, chosen from the options menu.
 */
public class MainActivity extends Activity {
	public static String fragmentName = "";
	static final int REGISTRATION = 1, SETTINGS = 2;
	Boolean Licensed = false, InFragmentBack = false;
	ListAdapter profiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Settings.InitSettings(this);
		Settings.InitScreen(this);
		CheckLicence(true);
	}

	/**
	 * While the licence is neither registered (3) nor registered with four days or fewer left (7),
	 * Registration is opened and no screen can be used.
	 */
	void CheckLicence(Boolean openRegistration) {
		TocosLok toc = new TocosLok(this, 4, "FlyDroid", 32222);
		int status = toc.Status();
		Licensed = status == 3 || status == 7;
		invalidateOptionsMenu();
		if (!Licensed) {
			if (openRegistration) {
				Intent i = new Intent(this, Registration.class);
				i.putExtra("PreActivation", toc.PreActivation());
				startActivityForResult(i, REGISTRATION);
			} else {
				finish();
			}
		} else if (Settings.SqlServerString == null) {
			startActivityForResult(new Intent(this, SettingsActivity.class), SETTINGS);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REGISTRATION) {
			CheckLicence(false);
		} else if (requestCode == SETTINGS) {
			Settings.InitSettings(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return Licensed;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Fragment fragment;
		switch (item.getItemId()) {
			case R.id.DaySimulation: fragment = new DaySimulation(); break;
			case R.id.PosMonitor: fragment = new PosMonitor(); break;
			case R.id.ItemQuery: fragment = new ItemQuery(); break;
			case R.id.CreditCustomers: fragment = new CreditCustomers(); break;
			case R.id.ChecksCalendar: fragment = new ChecksCalendar(); break;
			case R.id.MoneyShifts: fragment = new MoneyShifts(); break;
			case R.id.ReorderReport: fragment = new ReorderReport(); break;
			case R.id.Servers: ShowProfiles(); return true;
			default: return super.onOptionsItemSelected(item);
		}
		getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment)
				.addToBackStack(null).commit();
		return true;
	}

	/**
	 * Lists the server profiles. The tapped one becomes the active one, or is edited; a new one
	 * can be added.
	 */
	void ShowProfiles() {
		SqliteClass db = new SqliteClass(this, "FlySettings", null);
		db.open();
		String[][] ids = db.Find("Select ID from Settings");
		profiles = new ListAdapter(this, db.getCompanyName(), Arrays.asList(ids[0]));
		db.close();
		ListView list = new ListView(this);
		list.setAdapter(profiles);
		new AlertDialog.Builder(this).setTitle("Servers").setView(list)
				.setPositiveButton("Use", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Settings.ID = String.valueOf(profiles.IDChecked);
						Settings.InitSettings(MainActivity.this);
					}
				})
				.setNeutralButton("Edit", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(MainActivity.this, SettingsActivity.class);
						i.putExtra("setting", true);
						i.putExtra("val", String.valueOf(profiles.IDChecked));
						startActivityForResult(i, SETTINGS);
					}
				})
				.setNegativeButton("Add", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), SETTINGS);
					}
				}).show();
	}

	/**
	 * The reorder report asks for a second press while rows are ticked; its own call back here
	 * does the ordinary back.
	 */
	@Override
	public void onBackPressed() {
		Fragment shown = getFragmentManager().findFragmentById(R.id.frame_container);
		if ("ReorderReport".equals(fragmentName) && shown instanceof ReorderReport && !InFragmentBack) {
			InFragmentBack = true;
			((ReorderReport) shown).onBackPressed();
			InFragmentBack = false;
		} else if (!getFragmentManager().popBackStackImmediate()) {
			super.onBackPressed();
		}
	}
}
