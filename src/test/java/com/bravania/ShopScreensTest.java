/*
 * Seeds the shop tables, starts MainActivity through Shop.app and drives the item search, the
 * credit customer list and balance screen, and the reorder report with its vendor picker; the
 * vendor and two-date pickers are also built directly from the Intent extras they read. Results
 * are read from freshly drawn list rows via row, from activity results, toasts and alerts, and,
 * for placed orders, straight from the Items table through stamped. Two failure cases rename a
 * column or refuse the login, then check that the screens still finish their loads.
 */
package com.bravania;

import static com.bravania.Shop.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Date;

/** Item query, credit customers, reorder report, vendor picker and the two-date picker. */
@RunWith(RobolectricTestRunner.class)
public class ShopScreensTest extends Shop {

	static String row(ListView list, int position, int... ids) {
		// A null convertView makes the adapter build a new row view.
		View row = list.getAdapter().getView(position, null, list);
		StringBuilder b = new StringBuilder();
		// Texts are joined with single spaces, none before the first.
		for (int id : ids) b.append(b.length() > 0 ? " " : "").append(text(row, id));
		return b.toString();
	}

	@Test
	public void itemQueryFindsByNameStartAndSound() throws Exception {
		Shop.data("INSERT INTO Stores (ID, Hidden) VALUES (1, 0), (2, 1)",
				"INSERT INTO Items (ID, Name, SalesPrice, Parts) VALUES (1, 'Apple', 2.5, 10), (2, 'apricot', 3, 1), (3, 'Pepsi', 1, 1), (4, 'Apex', 1, 1)",
				"INSERT INTO Work (Item_ID, StoreID, Packs, Units) VALUES (1, 1, 3, 25), (1, 2, 9, 0), (2, 1, 4, 0), (3, 1, 1, 0)");
		MainActivity app = Shop.app();
		ItemQuery screen = Shop.show(app, new ItemQuery());
		View v = screen.getView();
		ListView list = v.findViewById(R.id.listView1);
		v.findViewById(R.id.SearchButton).performClick();
		// An empty name stops the search with an alert, and no adapter is set.
		assertEquals("please enter Item Name", Shop.message());
		assertNull(list.getAdapter());
		((EditText) v.findViewById(R.id.ItemNameTextBox)).setText("AP");
		v.findViewById(R.id.SearchButton).performClick();
		Shop.waitFor(() -> list.getAdapter() != null);
		// Names starting with ap in either case match items 1, 2 and 4, listed by ID.
		assertEquals(3, list.getAdapter().getCount());
		// 3 packs and 25 units of 10 in the shown store, the hidden store's 9 packs left out; an
		// item with no stock rows has none
		assertEquals("1 Apple 2.50 5:5", row(list, 0, R.id.ItemID, R.id.ItemName, R.id.SalesPrice, R.id.Quantity));
		assertEquals("2 apricot 3.00 4", row(list, 1, R.id.ItemID, R.id.ItemName, R.id.SalesPrice, R.id.Quantity));
		assertEquals("4 Apex 1.00 0", row(list, 2, R.id.ItemID, R.id.ItemName, R.id.SalesPrice, R.id.Quantity));
		((EditText) v.findViewById(R.id.ItemNameTextBox)).setText("bebsi");
		((CheckBox) v.findViewById(R.id.SmartSearch)).setChecked(true);
		android.widget.ListAdapter before = list.getAdapter();
		v.findViewById(R.id.SearchButton).performClick();
		// Each search sets a new adapter, so the wait is for a different one.
		Shop.waitFor(() -> list.getAdapter() != before);
		// With SmartSearch ticked, a misspelt name that matches by sound finds item 3.
		assertEquals("Pepsi", row(list, 0, R.id.ItemName));
	}

	@Test
	public void creditCustomersNarrowAndOpenTheTappedOne() throws Exception {
		Shop.data("INSERT INTO Cards (ID, Name, IsCustomer, IsCreditCustomer, IsActive, Credit) VALUES (1, 'Ali Store', 1, 0, 1, 0),"
						+ " (2, 'Bilal', 0, 1, 1, 15), (3, 'Zed', 1, 0, 0, 0), (4, 'Vendor', 0, 0, 1, 0)",
				"INSERT INTO PosTickets (ID, zTime, CustomerType, SalesReturn, Total, Discount, CustomerID, PaidByCustomer, xPaid, Collected) VALUES"
						+ " (1, '2026-12-01 09:00:00', 2, 1, 100, 10, 2, 20, 0, 0), (2, '2026-12-02 09:00:00', 2, 1, 50, 0, 2, 0, 0, 1),"
						+ " (3, '2026-12-03 09:00:00', 2, 1, 80, 0, 1, 0, 0, 0)",
				"INSERT INTO Items (ID, Name, Parts) VALUES (1, 'Tea', 1)",
				"INSERT INTO PosItems (TicketID, ItemID, Packs, SalesPrice) VALUES (1, 1, 1, 5), (2, 1, 1, 5), (3, 1, 1, 5)");
		MainActivity app = Shop.app();
		CreditCustomers screen = Shop.show(app, new CreditCustomers());
		ListView list = screen.getView().findViewById(R.id.listView1);
		// Only active cards marked as customer or credit customer are listed, which here are cards
		// 1 and 2.
		Shop.waitFor(() -> list.getAdapter().getCount() == 2);
		((EditText) screen.getView().findViewById(R.id.CustomerSearch)).setText("ila");
		// The filter applies as the text changes, without a wait.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Bilal 2", row(list, 0, R.id.customerName, R.id.customerID));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		app.getFragmentManager().executePendingTransactions();
		// Tapping a row replaces the list with that customer's balance screen in the same
		// container.
		CreditCustomerData data = (CreditCustomerData) app.getFragmentManager().findFragmentById(R.id.frame_container);
		// 100 less 10 discount less 20 paid, the collected ticket left out, less 15 credit
		Shop.waitFor(() -> text(data.getView(), R.id.lblBalance).equals("55.00"));
		assertEquals("Bilal", text(data.getView(), R.id.lblCustomerName));

		data.getView().findViewById(R.id.cmdMonitorSales).performClick();
		app.getFragmentManager().executePendingTransactions();
		View monitor = app.getFragmentManager().findFragmentById(R.id.frame_container).getView();
		Shop.waitFor(() -> text(monitor, R.id.txtTicketId).length() > 0);
		// The monitor opened from here starts at ticket 2, not at the newer ticket 3 of card 1, so
		// it holds only this customer's tickets.
		assertEquals("2", text(monitor, R.id.txtTicketId));
		monitor.findViewById(R.id.cmdPrevious).performClick();
		assertEquals("1", text(monitor, R.id.txtTicketId));
		monitor.findViewById(R.id.cmdPrevious).performClick();
		// At the oldest ticket, Previous leaves the ticket in place.
		assertEquals("1", text(monitor, R.id.txtTicketId));
	}

	@Test
	public void customerScreensAndReportSurviveServerFailures() throws Exception {
		MainActivity app = Shop.app();
		// Renaming IsActive makes the customer list's query fail.
		Shop.sql("ALTER TABLE Cards ALTER COLUMN IsActive RENAME TO Active");
		try {
			Shop.show(app, new CreditCustomers());
			Shop.settle();
			// The failure reaches the user as an alert prefixed FindResultSet: .
			assertTrue(Shop.message(), Shop.message().startsWith("FindResultSet: "));
		} finally {
			// The server outlives each test and Shop.data only deletes rows, so the column must be
			// renamed back here for later tests.
			Shop.sql("ALTER TABLE Cards ALTER COLUMN Active RENAME TO IsActive");
		}
		// a refused login leaves the balance blank and the screen's state still saves
		Settings.SqlServerPassword = "wrong";
		Bundle customer = new Bundle();
		customer.putString("CustomerID", "2");
		CreditCustomerData data = new CreditCustomerData();
		data.setArguments(customer);
		Shop.show(app, data);
		Shop.settle();
		assertEquals("", text(data.getView(), R.id.lblBalance));
		// Saving state when the balance was never loaded must not throw.
		data.onSaveInstanceState(new Bundle());
		ReorderReport report = Shop.show(app, new ReorderReport());
		// With the login refused, the report's worker still finishes and the latest dialog is
		// dismissed.
		Shop.waitFor(() -> report.worker.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Six items of vendor 7, shared by both reorder tests.
	 */
	static final String REORDER_DATA = "INSERT INTO Items (ID, Name, SalesPrice, Parts, Vendor_ID, Minimum, Maximum, OrderSize) VALUES"
			+ " (1, 'Rice', 4, 10, 7, 5, NULL, NULL), (2, 'Tea', 2, 1, 7, 0, 29, 0), (3, 'Salt', 1, 2, 7, 0, 6, 10),"
			+ " (4, 'Oil', 9, 1, 7, 5, NULL, NULL), (5, 'Sugar', 3, 1, 7, 2, NULL, 4), (6, 'Flour', 2, 1, 7, 5, NULL, NULL)";

	@Test
	public void reorderReportListsItemsAndStampsTheTickedOnes() throws Exception {
		Shop.data("INSERT INTO Stores (ID, Hidden) VALUES (1, 0), (2, 1)",
				"INSERT INTO Cards (ID, Name, ShortName, IsVendor, IsActive) VALUES (7, 'Acme Foods', 'AC', 1, 1), (8, 'Best Trade', NULL, 1, 1)",
				REORDER_DATA, "INSERT INTO Items (ID, Name, SalesPrice, Parts, Vendor_ID, Minimum) VALUES (7, 'Beans', 1, 1, 7, 2)",
				"INSERT INTO Work (Item_ID, StoreID, Packs, Units) VALUES (1, 1, 3, 5), (2, 1, 2, 0), (3, 1, 0, 1), (4, 1, 0, 0), (4, 2, 20, 0),"
						+ " (5, 1, 1, 0), (6, 1, 20, 0)",
				"INSERT INTO PosTickets (ID, zTime, SalesReturn, Total) VALUES (1, DATEADD(day, -5, GETDATE()), 1, 60)",
				"INSERT INTO PosItems (TicketID, ItemID, Packs, Units, SalesPrice) VALUES (1, 2, 30, 0, 2)");
		MainActivity app = Shop.app();
		ReorderReport report = Shop.show(app, new ReorderReport());
		ListView list = report.getView().findViewById(R.id.listView1);
		// The wait ends when the report has put RowsCount into its bundle.
		Shop.waitFor(() -> report.bundle.containsKey("RowsCount"));
		int[] ids = {R.id.ItemName, R.id.Qnt, R.id.QntInHand};
		// listed: under the minimum (Beans, with no stock rows; Oil, its hidden store left out;
		// Rice; Sugar), ten days of use or less (Tea), under one pack (Salt); quantities from
		// order size, or from 30 days of use less what is in hand, so the stock stays within the
		// maximum
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("Beans 1.00 0.00", row(list, 1, ids));
		assertEquals("Oil 1.00 0.00", row(list, 2, ids));
		// Rice in hand: 3 packs and 5 units of 10 make 3.50.
		assertEquals("Rice 1.00 3.50", row(list, 3, ids));
		// Salt in hand: 1 unit of a 2-unit pack is 0.50.
		assertEquals("Salt 5.50 0.50", row(list, 4, ids));
		// Sugar gets its order size, 4.
		assertEquals("Sugar 4.00 1.00", row(list, 5, ids));
		// For Tea, 30 days of use less 2 in hand would be 28, taking stock to 30, over the maximum
		// 29, so the quantity is 29 - 2 = 27.
		assertEquals("Tea 27.00 2.00", row(list, 6, ids));

		((CheckBox) list.getAdapter().getView(3, null, list).findViewById(R.id.checkBox1)).setChecked(true);
		((CheckBox) list.getAdapter().getView(6, null, list).findViewById(R.id.checkBox1)).setChecked(true);
		// Pressing the order button with ticks starts the vendor picker for a result, which
		// Robolectric records rather than runs, so the test builds the picker from that Intent.
		report.getView().findViewById(R.id.button1).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
		VendorSelect vendors = Robolectric.buildActivity(VendorSelect.class, pick.intent).setup().get();
		ListView vendorList = vendors.findViewById(R.id.listView1);
		// A vendor with no ShortName shows - ; each row shows short name, name and ID.
		assertEquals("- Best Trade 8", row(vendorList, 1, R.id.VendorShort, R.id.VendorName, R.id.VendorID));
		vendors.OnRowClick(vendorList.getAdapter().getView(0, null, vendorList));
		assertEquals(Activity.RESULT_OK, shadowOf(vendors).getResultCode());
		// Handing the picker's result to the app makes the report stamp the ticked items in the
		// background, hence the wait.
		shadowOf(app).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(vendors).getResultIntent());
		// Rice and Tea, items 1 and 2, are stamped with short name AC and export flag 1.
		Shop.waitFor(() -> stamped().equals("1 AC 1 2 AC 1 "));
	}

	/** Items stamped with the vendor's ID and short name, export flag and order time. */
	static String stamped() {
		// Each stamped item adds its ID, AC or ?, and NetExport, each followed by a space.
		StringBuilder b = new StringBuilder();
		try (Connection c = DriverManager.getConnection(Shop.server.url);
				ResultSet rs = c.createStatement().executeQuery("SELECT ID, ReorderStatus, NetExport FROM Items WHERE LastPOFrom = 7 AND LastOrderTime IS NOT NULL ORDER BY ID")) {
			while (rs.next()) b.append(rs.getInt(1)).append(rs.getString(2).contains("AC") ? " AC " : " ? ").append(rs.getInt(3)).append(' ');
		} catch (java.sql.SQLException e) {
			throw new RuntimeException(e);
		}
		return b.toString();
	}

	@Test
	public void backWithTicksNeedsASecondPress() throws Exception {
		Shop.data(REORDER_DATA, "INSERT INTO Cards (ID, Name, IsVendor) VALUES (7, 'Acme', 1)");
		MainActivity app = Shop.app();
		// ItemQuery goes first so that a completed back from the report lands on it.
		Shop.show(app, new ItemQuery());
		ReorderReport report = Shop.show(app, new ReorderReport());
		Shop.waitFor(() -> report.worker.getStatus() == AsyncTask.Status.FINISHED);
		int rows = ((ListView) report.getView().findViewById(R.id.listView1)).getAdapter().getCount();
		// coming back to the report lists each item once
		Shop.show(app, new android.app.Fragment());
		// Popping back redraws the report and reruns its load.
		app.getFragmentManager().popBackStackImmediate();
		Shop.waitFor(() -> report.worker.getStatus() == AsyncTask.Status.FINISHED);
		ListView list = report.getView().findViewById(R.id.listView1);
		// Rerunning the load lists the same number of rows as before.
		assertEquals(rows, list.getAdapter().getCount());
		// a ticked row drawn again in a recycled view is unticked by one untick
		((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.checkBox1)).setChecked(true);
		View recycled = list.getAdapter().getView(2, null, list);
		((CheckBox) list.getAdapter().getView(1, recycled, list).findViewById(R.id.checkBox1)).setChecked(false);
		assertEquals(0, report.checkedID.size());
		((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.checkBox1)).setChecked(true);
		// A last back press at time 0 is long past, so the next press only warns.
		report.LastBackPressed = new Date(0);
		app.onBackPressed();
		assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
		assertTrue(app.getFragmentManager().findFragmentById(R.id.frame_container) instanceof ReorderReport);
		// The second press, right after the first, leaves the report.
		app.onBackPressed();
		assertTrue(app.getFragmentManager().findFragmentById(R.id.frame_container) instanceof ItemQuery);
	}

	@Test
	public void vendorPickerWithOneVendorNarrowsAndReturns() {
		Bundle one = new Bundle();
		// Array0, Array1 and Array2 hold short names, names and IDs, and RowsCount holds the row
		// count.
		one.putInt("RowsCount", 2);
		one.putStringArray("Array0", new String[] {"AC", "BT"});
		one.putStringArray("Array1", new String[] {"Acme", "Best"});
		one.putStringArray("Array2", new String[] {"7", "8"});
		VendorSelect picker = Robolectric.buildActivity(VendorSelect.class, new Intent().putExtras(one)).setup().get();
		ListView list = picker.findViewById(R.id.listView1);
		((EditText) picker.findViewById(R.id.txtVendorSearch)).setText("b");
		// Typing b narrows the list to the one vendor, Best.
		assertEquals(1, list.getAdapter().getCount());
		picker.OnRowClick(list.getAdapter().getView(0, null, list));
		Intent back = shadowOf(picker).getResultIntent();
		// The result carries the vendor's ID, name and short name.
		assertEquals("8 Best BT", back.getStringExtra("VendorId") + " " + back.getStringExtra("VendorName") + " " + back.getStringExtra("VendorShort"));

		one.putInt("RowsCount", 1);
		one.putStringArray("Array0", new String[] {"AC"});
		one.putStringArray("Array1", new String[] {"Acme"});
		one.putStringArray("Array2", new String[] {"7"});
		picker = Robolectric.buildActivity(VendorSelect.class, new Intent().putExtras(one)).setup().get();
		assertEquals(1, ((ListView) picker.findViewById(R.id.listView1)).getAdapter().getCount());
		// A single vendor still shows as one row and raises no alert.
		assertNull(Shop.message());
		// with no vendors handed on, typing leaves the picker open and empty
		picker = Robolectric.buildActivity(VendorSelect.class).setup().get();
		((EditText) picker.findViewById(R.id.txtVendorSearch)).setText("a");
		assertEquals(0, ((ListView) picker.findViewById(R.id.listView1)).getAdapter().getCount());
	}

	@Test
	public void twoDatePickerOpensOnGivenDatesAndReturnsThem() {
		SelectTwoDates screen = Robolectric.buildActivity(SelectTwoDates.class,
				new Intent().putExtra("FromDate", "2026/3/5").putExtra("ToDate", "2026/4/9")).setup().get();
		DatePicker from = screen.findViewById(R.id.dtFrom);
		// DatePicker months are zero-based, so month 3 of the extra appears as 2.
		assertEquals("2026 2 5", from.getYear() + " " + from.getMonth() + " " + from.getDayOfMonth());
		((DatePicker) screen.findViewById(R.id.dtTo)).updateDate(2026, 11, 31);
		screen.findViewById(R.id.SelectButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		// Returned dates are year/month/day, with the month one-based and unpadded, and the From
		// date kept as given.
		assertEquals("2026/3/5 2026/12/31", result.getStringExtra("FromDate") + " " + result.getStringExtra("ToDate"));

		screen = Robolectric.buildActivity(SelectTwoDates.class).setup().get();
		screen.findViewById(R.id.CancelButton).performClick();
		// Cancel returns RESULT_CANCELED, with no dates needed in the Intent.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}
}
