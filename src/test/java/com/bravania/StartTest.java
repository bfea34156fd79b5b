/*
 * Drives the app's screens under Robolectric, on the setup inherited from Shop. At start
 * MainActivity starts Registration with a pre-activation code, and Registration refuses bad codes
 * without closing. SettingsActivity checks a server profile's fields before saving it, and
 * Settings.InitSettings reads the saved profile back as the jTDS URL and hours. The remaining
 * tests pick the active profile, open a menu screen and press back from the reorder report.
 */
package com.bravania;

import static com.bravania.Shop.message;
import static com.bravania.Shop.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start, its licence gate, registration and server profiles. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends Shop {

	@Test
	public void gateOpensRegistrationWithPreActivationCode() {
		MainActivity app = Shop.app();
		// Creating MainActivity has already started Registration, which the shadow records rather
		// than launches. The code travels as the PreActivation extra.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(Registration.class.getName(), next.getComponent().getClassName());
		String code = next.getStringExtra("PreActivation");
		System.out.println("MainActivity shows Registration, pre-activation code " + code);
		assertTrue(code.matches("[A-Z]{15}"));
		// Returning false means Android shows no options menu while the gate is up.
		assertFalse(app.onCreateOptionsMenu(new org.robolectric.fakes.RoboMenu(app)));
		// Registration closing without a key leaves the app closed
		shadowOf(app).receiveResult(next, 0, null);
		assertTrue(app.isFinishing());
	}

	@Test
	public void registrationKeepsCodeAndRefusesBadCodes() {
		Registration screen = Robolectric.buildActivity(Registration.class,
				new Intent().putExtra("PreActivation", "ABCDEFGHIJKLMNO")).setup().get();
		EditText code = screen.findViewById(R.id.RegistrationET);
		((android.widget.TextView) screen.findViewById(R.id.PreActivationTV)).setText("changed");
		assertEquals("ABCDEFGHIJKLMNO", text(screen.getWindow().getDecorView(), R.id.PreActivationTV));
		// An empty code, six letters (short of fifteen) and twenty-four letters each get their own
		// message.
		String[][] tries = {{"", "please enter كود التفعيل"}, {"ABCDEF", "الكود المدخل غير مكتمل"}, {"ABCDEFGHIJKLMNOPQRSTUVWX", "Bad code"}};
		for (String[] t : tries) {
			code.setText(t[0]);
			screen.findViewById(R.id.RegisterButton).performClick();
			assertEquals(t[1], message());
			assertFalse(screen.isFinishing());
		}
	}

	@Test
	public void addProfileChecksFieldsThenInserts() {
		SettingsActivity form = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// ids and values run in parallel, one value per field, so both arrays must keep the same
		// order.
		int[] ids = {R.id.txtSqlServerIp, R.id.txtServerPort, R.id.txtPasswordForSA, R.id.txtSqlDatabase, R.id.txtOpenHour,
				R.id.txtCloseHour, R.id.SalesStudyDays, R.id.ReorderWhenFactor, R.id.ShelfToFactor, R.id.nameEd};
		String[] values = {"127.0.0.1", "1433", "pw", "POS", "8", "2", "30", "10", "30", "Main shop"};
		for (int i = 0; i < ids.length; i++) ((EditText) form.findViewById(ids[i])).setText(values[i]);
		((EditText) form.findViewById(R.id.txtSqlDatabase)).setText("");
		form.findViewById(R.id.cmdSave).performClick();
		assertEquals("please enter Database", message());
		((EditText) form.findViewById(R.id.txtSqlServerIp)).setText("127.0.0.300");
		// Database is still empty here, so getting the IP message shows that the IP is checked
		// before the empty Database field. 300 is out of range for an IPv4 octet.
		form.findViewById(R.id.cmdSave).performClick();
		assertEquals("Couldn't find this Server IP", message());
		assertFalse(form.isFinishing());
		((EditText) form.findViewById(R.id.txtSqlServerIp)).setText("127.0.0.1");
		((EditText) form.findViewById(R.id.txtSqlDatabase)).setText("POS");
		form.findViewById(R.id.cmdSave).performClick();
		// A valid save closes the form. InitSettings then builds the URL from IP, port and
		// database, and closingHour comes from the close-hour field.
		assertTrue(form.isFinishing());
		Settings.InitSettings(form);
		assertEquals("jdbc:jtds:sqlserver://127.0.0.1:1433/POS", Settings.SqlServerString);
		assertEquals(2, Settings.closingHour);
	}

	@Test
	public void editProfileFillsFormAndUpdates() {
		Shop.profile("Old", 1500);
		// With setting true and val "1", the form opens filled from the stored profile instead of
		// empty.
		SettingsActivity form = Robolectric.buildActivity(SettingsActivity.class,
				new Intent().putExtra("setting", true).putExtra("val", "1")).setup().get();
		assertEquals("Old", text(form.getWindow().getDecorView(), R.id.nameEd));
		assertEquals("1500", text(form.getWindow().getDecorView(), R.id.txtServerPort));
		((EditText) form.findViewById(R.id.txtServerPort)).setText("1600");
		form.findViewById(R.id.cmdSave).performClick();
		Settings.InitSettings(form);
		assertEquals("jdbc:jtds:sqlserver://127.0.0.1:1600/POS", Settings.SqlServerString);
	}

	@Test
	public void chosenProfileBecomesActive() {
		MainActivity app = Shop.app();
		Shop.profile("Branch", 1777);
		shadowOf(app).clickMenuItem(R.id.Servers);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) shadowOf(dialog).getView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Branch", list.getItemAtPosition(1));
		// A fresh view is built to read the colour, so the green mark on the clicked row must be
		// held by the adapter, not only by the first view.
		list.getAdapter().getView(1, null, list).findViewById(R.id.textView1).performClick();
		assertEquals(android.graphics.Color.GREEN, ((android.widget.TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.textView1)).getCurrentTextColor());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the main looper lets work posted by the positive button finish before Settings
		// is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("2", Settings.ID);
		assertEquals("jdbc:jtds:sqlserver://127.0.0.1:1777/POS", Settings.SqlServerString);
	}

	@Test
	public void menuEntryShowsItsScreen() {
		MainActivity app = Shop.app();
		shadowOf(app).clickMenuItem(R.id.MoneyShifts);
		// Fragment transactions commit later, so they are run now, before the container is
		// checked.
		app.getFragmentManager().executePendingTransactions();
		assertTrue(app.getFragmentManager().findFragmentById(R.id.frame_container) instanceof MoneyShifts);
	}

	@Test
	public void backOnReorderReportLeavesIt() throws Exception {
		MainActivity app = Shop.app();
		Shop.show(app, new ItemQuery());
		ReorderReport report = Shop.show(app, new ReorderReport());
		// Back is pressed only once the report's AsyncTask is FINISHED. ItemQuery, shown before
		// the report, is expected in the container again.
		Shop.waitFor(() -> report.worker.getStatus() == android.os.AsyncTask.Status.FINISHED);
		app.onBackPressed();
		app.getFragmentManager().executePendingTransactions();
		assertTrue(app.getFragmentManager().findFragmentById(R.id.frame_container) instanceof ItemQuery);
	}
}
