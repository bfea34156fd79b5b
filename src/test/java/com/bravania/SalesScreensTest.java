/*
 * Seeds the shop tables with Shop.data, starts MainActivity with Shop.app, puts each screen in its
 * container with Shop.show, and pumps the main looper through Shop.waitFor until the screen's
 * background load has filled its views. Totals, chart columns, ticket paging, row colours and date
 * ranges are checked, along with refused logins and the timed refresh stopping once a screen is
 * replaced. Extending Shop runs its table emptying before every test and its worker draining
 * after.
 */
package com.bravania;

import static com.bravania.Shop.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

/** Day sales chart, POS ticket monitor, money shifts and checks calendar on the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SalesScreensTest extends Shop {
	String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	/**
	 * Tomorrow is now plus 24 hours, so the seeded tickets fall on the current day and the small
	 * hours after it whenever the test runs.
	 */
	String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));

	/**
	 * Month is zero-based, as for DatePicker; after the positive button the looper is idled so the
	 * messages it posted run.
	 */
	static void pick(MainActivity app, int year, int month, int day) {
		DialogFragment picker = (DialogFragment) app.getFragmentManager().findFragmentByTag("DatePicker");
		DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether the chart's column n holds a bar. */
	static boolean bar(Graphs gv, int n) {
		Bitmap b = gv.GetBitmap();
		// Column n's centre is the left margin, n + 1 spacers, n bars and half a bar; n = 2 gives
		// LeftMargin + 3 spacers + 2.5 bars.
		float x = gv.LeftMargin + gv.barSpacer + n * (gv.barSpacer + gv.barWidth) + gv.barWidth / 2;
		return b.getPixel((int) x, (int) (b.getHeight() - gv.BottomMargin - 3)) == Color.parseColor("#636262");
	}

	@Test
	public void daySimulationChartsHoursAcrossMidnight() throws Exception {
		// With the profile's opening hour 8 and closing hour 2, tickets 1 and 2 fall in hour 8 and
		// ticket 3 in hour 1 of the next day; ticket 4 at 03:00 is past closing; tickets 5 and 6
		// sit on an earlier fixed day.
		Shop.data("INSERT INTO PosTickets (ID, zTime, SalesReturn, Total, Discount) VALUES (1, '" + today + " 08:15:00', 1, 10, 1), (2, '"
				+ today + " 08:45:00', 1, 5, 0), (3, '" + tomorrow + " 01:10:00', 1, 7, 0), (4, '" + tomorrow + " 03:00:00', 1, 50, 0),"
				+ " (5, '2026-01-05 12:00:00', 1, 40, 0), (6, '2026-01-05 13:30:00', 0, 2, 1)");
		MainActivity app = Shop.app();
		DaySimulation screen = Shop.show(app, new DaySimulation());
		Shop.waitFor(() -> text(screen.getView(), R.id.TotalText).length() > 0);
		// 10 less 1 discount, plus 5, plus 7 gives 21.00; ticket 4 is not counted.
		assertEquals("21.00", text(screen.getView(), R.id.TotalText));
		// 8..23 then 0 and 1 of the next day; hour 8 sums two tickets, hours with no sales stay 0
		assertEquals(18, screen.gv.mColumnsCount);
		// The scale is the largest column, 14, times 5/3, about 23.33.
		assertEquals(14 * 5 / 3.0, screen.gv.mMaxValue, 0.001);
		// Columns 0 and 17 are hours 8 and 1; columns 1 and 16, hours 9 and 0, are empty.
		assertTrue(bar(screen.gv, 0) && !bar(screen.gv, 1) && !bar(screen.gv, 16) && bar(screen.gv, 17));

		// Shop.sql adds a row without emptying the tables; 60 seconds of looper time lets the
		// timed refresh pick it up, so 21 + 4 = 25.
		Shop.sql("INSERT INTO PosTickets (ID, zTime, SalesReturn, Total) VALUES (7, '" + today + " 09:00:00', 1, 4)");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		Shop.waitFor(() -> text(screen.getView(), R.id.TotalText).equals("25.00"));

		screen.getView().findViewById(R.id.SelectDate).performClick();
		app.getFragmentManager().executePendingTransactions();
		// Picks the earlier fixed day seeded above; its two tickets give 43.00.
		pick(app, 2026, 0, 5);
		Shop.waitFor(() -> text(screen.getView(), R.id.TotalText).equals("43.00"));
		// leaving the chart stops its refresh
		Shop.show(app, new android.app.Fragment());
		assertFalse(screen.taskHandler.hasMessages(0));
	}

	@Test
	public void daySimulationLoadsAPickedDateAfterARefusedLogin() throws Exception {
		Shop.data("INSERT INTO PosTickets (ID, zTime, SalesReturn, Total, Discount) VALUES (1, '2026-01-05 12:00:00', 1, 40, 0)");
		MainActivity app = Shop.app();
		// The server was created with "secret", so this login is refused.
		Settings.SqlServerPassword = "wrong";
		DaySimulation screen = Shop.show(app, new DaySimulation());
		Shop.waitFor(() -> screen.isComplete);
		// The latest dialog is dismissed once the failed load completes.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Settings.SqlServerPassword = "secret";
		screen.getView().findViewById(R.id.SelectDate).performClick();
		app.getFragmentManager().executePendingTransactions();
		// With the password restored, a picked day still loads and gives that day's 40.00.
		pick(app, 2026, 0, 5);
		Shop.waitFor(() -> text(screen.getView(), R.id.TotalText).equals("40.00"));
	}

	@Test
	public void posMonitorShowsTicketsAndMoves() throws Exception {
		// Card 9 is the seller through PinNumber; ticket 0 is the oldest and has no paid amount.
		Shop.data("INSERT INTO Cards (ID, Name) VALUES (1, 'Sami'), (9, 'Cashier')",
				"INSERT INTO Items (ID, Name, Parts) VALUES (1, 'Rice', 10), (2, 'Tea', 1)",
				"INSERT INTO PosTickets (ID, zTime, CustomerType, SalesReturn, Total, Discount, CustomerID, PaidByCustomer, xMemo, xPaid, PinNumber) VALUES"
						+ " (1, '2026-12-01 09:05:00', 2, 1, 30, 0, 1, 10, 'old', 0, 9), (2, '2026-12-02 10:30:00', 1, 1, 45, 5, NULL, 0, NULL, 50, 9),"
						+ " (0, '2026-11-30 08:00:00', 1, 1, 5, 0, NULL, 0, NULL, NULL, 9)",
				"INSERT INTO PosItems (TicketID, ItemID, Packs, Units, SalesPrice, Discount, ExtraDiscount) VALUES"
						+ " (2, 1, 2, 5, 20, 10, 0), (2, 2, 1, 0, 5, 0, 20), (1, 2, 6, 0, 5, 0, 0), (0, 2, 1, 0, 5, 0, 0)");
		MainActivity app = Shop.app();
		PosMonitor screen = Shop.show(app, new PosMonitor());
		View v = screen.getView();
		Shop.waitFor(() -> text(v, R.id.txtTicketId).length() > 0);
		// The newest ticket, 2, is shown first.
		assertEquals("2", text(v, R.id.txtTicketId));
		assertEquals("2026/12/02  10:30", text(v, R.id.txtDate));
		// CustomerType 1 reads as cash and 2 as credit; a ticket with no customer shows ---.
		assertEquals("Cash sales", text(v, R.id.txtHeader));
		assertEquals("---", text(v, R.id.txtCustomerName));
		assertEquals("Seller: Cashier", text(v, R.id.SoldByTV));
		// Cash tickets show xPaid as paid and credit tickets PaidByCustomer; the total is 45 less
		// the 5 discount.
		assertEquals("50.00", text(v, R.id.PaidTV));
		assertEquals("40.00", text(v, R.id.txtTotal));
		ListView items = v.findViewById(R.id.listView1);
		assertEquals(2, items.getAdapter().getCount());
		// (2 + 5/10) x 20 less 10%, and 1 x 5 less 20%
		assertEquals("45.00", text(items.getAdapter().getView(0, null, items), R.id.LineTotal));
		assertEquals("4.00", text(items.getAdapter().getView(1, null, items), R.id.LineTotal));

		v.findViewById(R.id.cmdPrevious).performClick();
		assertEquals("1", text(v, R.id.txtTicketId));
		assertEquals("Sami", text(v, R.id.txtCustomerName));
		assertEquals("Credit sales", text(v, R.id.txtHeader));
		assertEquals("10.00", text(v, R.id.PaidTV));
		// a cash ticket with nothing recorded as paid
		v.findViewById(R.id.cmdPrevious).performClick();
		assertEquals("0.00", text(v, R.id.PaidTV));
		long t = SystemClock.uptimeMillis();
		// A left-to-right fling of 300 pixels at 1000 px/s moves one ticket newer, from 0 to 1.
		screen.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0),
				MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 400, 300, 0), 1000, 0);
		assertEquals("1", text(v, R.id.txtTicketId));
		// leaving the monitor stops its timer
		Shop.show(app, new android.app.Fragment());
		assertFalse(screen.taskHandler.hasMessages(0));
	}

	@Test
	public void posMonitorSaysWhenLoginIsRefused() throws Exception {
		MainActivity app = Shop.app();
		Settings.SqlServerPassword = "wrong";
		Shop.show(app, new PosMonitor());
		Shop.waitFor(() -> "Unable to connect to DB server".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void moneyShiftsListsNewestFirst() throws Exception {
		// Shift 2 is open, with no count and no end time.
		Shop.data("INSERT INTO Shifts (ID, Cash, Counted, zEndTime, MachineName) VALUES (1, 100, 90, '2026-12-01 10:11:12', 'POS1'), (2, 20.5, NULL, NULL, 'POS1')");
		MainActivity app = Shop.app();
		MoneyShifts screen = Shop.show(app, new MoneyShifts());
		ListView list = screen.getView().findViewById(R.id.ShiftsLV);
		// Two shifts give three adapter rows; rows 1 and 2 hold the shifts, newest first.
		Shop.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		View open = list.getAdapter().getView(1, null, list), ended = list.getAdapter().getView(2, null, list);
		assertEquals("2 --- --- 20.5 --- ---", String.join(" ", text(open, R.id.ShiftID), text(open, R.id.EndDate), text(open, R.id.EndTime),
				text(open, R.id.ExpectedCash), text(open, R.id.CountedCash), text(open, R.id.Difference)));
		// The difference is counted less expected, 90 - 100 = -10.00, while an open shift shows
		// --- for everything it lacks.
		assertEquals("1 2026/12/01 10:11 100.0 90.0 -10.00", String.join(" ", text(ended, R.id.ShiftID), text(ended, R.id.EndDate),
				text(ended, R.id.EndTime), text(ended, R.id.ExpectedCash), text(ended, R.id.CountedCash), text(ended, R.id.Difference)));
		// Clicking a row gives it the selected colour while the other row keeps the unselected
		// one.
		list.performItemClick(ended, 2, 0);
		assertEquals(Color.parseColor("#A7B09D"), ((ColorDrawable) list.getAdapter().getView(2, null, list).getBackground()).getColor());
		assertEquals(Color.parseColor("#D7D4D4"), ((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor());
	}

	@Test
	public void checksCalendarShowsMonthThenChosenRange() throws Exception {
		Calendar c = Calendar.getInstance();
		// Checks 1 and 2 fall in the current month whenever the test runs; check 3 lies far
		// outside it.
		String month = new SimpleDateFormat("yyyy-MM-").format(c.getTime());
		Shop.data("INSERT INTO Cards (ID, Name, NameOnCheck) VALUES (1, 'Nour Co', NULL), (2, 'Hadi', 'Hadi Saleh')",
				"INSERT INTO Checks (ID, DueDate, Amount, Benefeciary) VALUES (1, '" + month + "01', 100.5, 1), (2, '" + month + "15', 250, 2),"
						+ " (3, '2025-03-10', 70, 1)");
		MainActivity app = Shop.app();
		ChecksCalendar screen = Shop.show(app, new ChecksCalendar());
		View v = screen.getView();
		Shop.waitFor(() -> text(v, R.id.TotalText).length() > 0);
		// The opening range is the current month, so 100.5 + 250 = 350.5, printed without
		// two-decimal formatting.
		assertEquals("350.5", text(v, R.id.TotalText));
		ListView list = v.findViewById(R.id.listView1);
		// A card with no NameOnCheck shows its Name; otherwise NameOnCheck is shown.
		assertEquals("Nour Co", text(list.getAdapter().getView(0, null, list), R.id.CheckBenef));
		assertEquals(month + "15 Hadi Saleh 250.0", text(list.getAdapter().getView(1, null, list), R.id.CheckDate) + " "
				+ text(list.getAdapter().getView(1, null, list), R.id.CheckBenef) + " " + text(list.getAdapter().getView(1, null, list), R.id.CheckValue));

		// OK with no date picked keeps the range
		v.findViewById(R.id.checksSelectDateButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		Shop.settle();
		assertEquals("350.5", text(v, R.id.TotalText));
		v.findViewById(R.id.checksSelectDateButton).performClick();
		android.app.Dialog range = ShadowDialog.getLatestDialog();
		range.findViewById(R.id.from).performClick();
		app.getFragmentManager().executePendingTransactions();
		pick(app, 2025, 2, 1);
		// Picking the first of a month fills the end box with that month's last day, written
		// day/month/year without padding.
		assertEquals("31/3/2025", ((android.widget.EditText) range.findViewById(R.id.toEd)).getText().toString());
		range.findViewById(R.id.ok).performClick();
		// Only check 3 lies in that month, so the total is 70.0 from one row.
		Shop.waitFor(() -> text(v, R.id.TotalText).equals("70.0"));
		assertEquals(1, list.getAdapter().getCount());
	}
}
