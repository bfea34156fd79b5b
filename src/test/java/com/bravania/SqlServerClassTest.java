/*
 * Exercises SqlServerClass over jTDS: a login with a wrong and then a right sa password, then
 * reading vendor rows, updating and failing statements on an open connection. Each test first adds
 * three Cards rows, two of which are vendors.
 */
package com.bravania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's SQL Server connection, through the real jTDS driver against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SqlServerClassTest extends Shop {
	String url;

	@Before
	public void vendors() throws Exception {
		Shop.sql("INSERT INTO Cards (ID, Name, ShortName, IsVendor) VALUES (1, 'Acme', NULL, 1), (2, 'Best', 'BS', 1), (3, 'Cole', 'CL', 0)");
		url = "jdbc:jtds:sqlserver://127.0.0.1:" + Shop.server.getPort() + "/POS";
	}

	@Test
	public void opensOnlyWithThePassword() {
		SqlServerClass wrong = new SqlServerClass(RuntimeEnvironment.getApplication(), url, "sa", "nope");
		assertFalse(wrong.OpenConnection());
		assertEquals("Login failed for user 'sa'.", wrong.LastErrorMessage());
		assertTrue(new SqlServerClass(RuntimeEnvironment.getApplication(), url, "sa", "secret").OpenConnection());
	}

	@Test
	public void readsRowsAndUpdates() {
		SqlServerClass db = new SqlServerClass(RuntimeEnvironment.getApplication(), url, "sa", "secret");
		db.OpenConnection();
		// The result is indexed by column, then by row. Ordered by Name, Acme's NULL ShortName
		// comes back as "" and Best's as "BS", and found[2] holds the IDs.
		String[][] found = db.FindStringArray("Select ShortName, Name, ID From Cards where IsVendor=1 Order By Name");
		assertEquals(2, db.RecordCount());
		assertArrayEquals(new String[] {"", "BS"}, found[0]);
		assertArrayEquals(new String[] {"1", "2"}, found[2]);
		assertEquals(2, db.Execute("update Cards set IsActive = 0 where IsVendor = 1"));
		// A bad column gives 0 rather than an exception, and the message is kept for
		// LastErrorMessage.
		assertEquals(0, db.Execute("update Cards set Nothing = 0"));
		assertTrue(db.LastErrorMessage().startsWith("Execute: "));
		// No vendor is active after the update, so the column is present but empty, whereas the
		// failing query below gives null.
		assertEquals(0, db.FindStringArray("Select ID From Cards where IsVendor=1 and IsActive=1")[0].length);
		assertNull(db.FindStringArray("Select Nothing From Cards"));
	}
}
