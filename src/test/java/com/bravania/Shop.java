package com.bravania;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import sqlserver.TdsServer;

/**
 * Test helper: the SQL Server stand-in holding the shop's data, emptied before each test, and the
 * app started as a user starts it, behind its licence gate.
 */
class Shop {
	static TdsServer server;

	@Before
	public void emptyShop() throws Exception {
		data();
	}

	@After
	public void finishWorkers() throws Exception {
		settle();
	}

	/** Empties the shop's tables, then runs the given statements on the stand-in's database. */
	static void data(String... statements) throws Exception {
		if (server == null) server = new TdsServer(0, "secret", "POS");
		for (String table : new String[] {"Cards", "Checks", "PosTickets", "PosItems", "Items", "Work", "Stores", "Shifts"})
			sql("DELETE FROM " + table);
		sql(statements);
		Settings.ID = "-1";
		Settings.SqlServerString = null;
		Settings.HiddenStoresIsInit = false;
		Settings.HiddenStoresString = "";
		CreditCustomers.mylist.clear();
	}

	static void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection(server.url); Statement s = c.createStatement()) {
			for (String sql : statements) s.execute(sql);
		}
	}

	/** Adds a server profile that points at the stand-in. */
	static void profile(String name, int port) {
		Settings.InitSettings(RuntimeEnvironment.getApplication());
		SqliteClass db = new SqliteClass(RuntimeEnvironment.getApplication(), "FlySettings", new ArrayList<String>());
		db.open();
		db.Execute("Insert into Settings (Name, SqlServerIP, SqlServerPort, SqlServerDatabase, SqlSaPassword, OpeningHour, ClosingHour, SalesStudy, ReorderWhen, SHELFTO) Values ('"
				+ name + "', '127.0.0.1', " + port + ", 'POS', 'secret', 8, 2, 30, 10, 30)");
		db.close();
	}

	/** Starts the app with one profile on the stand-in; unregistered, it opens Registration. */
	static MainActivity app() {
		profile("Shop", server.getPort());
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Shows the screen in frame_container, as the app's menu does. */
	static <T extends Fragment> T show(MainActivity app, T screen) {
		app.getFragmentManager().beginTransaction().replace(R.id.frame_container, screen).addToBackStack(null).commit();
		app.getFragmentManager().executePendingTransactions();
		return screen;
	}

	/** Runs the main thread until the workers have done what is awaited. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Waits until the screens' workers, run one after another, have all finished. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 2; i++) {
			AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... none) {
					return null;
				}
			}.execute();
			waitFor(() -> last.getStatus() == AsyncTask.Status.FINISHED);
		}
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}
}
