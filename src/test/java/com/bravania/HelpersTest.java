/*
 * Checks the text validation, number formatting and timing helpers of Utilities, the screen size
 * from Values, and the bars and hour bullets that Graphs paints into its bitmap, running under
 * Robolectric with native graphics so pixels can be read back.
 */
package com.bravania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Values, Utilities and Graphs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest {
	/**
	 * A fresh instance per test gives each test its own activity as the context for boxes, Values
	 * and Graphs.
	 */
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Each call builds a new box; the label "value" appears in the prompt shown on failure.
	 */
	boolean valid(String text, Utilities.DataTypeEnum type) {
		EditText box = new EditText(activity);
		box.setText(text);
		return Utilities.Validated(activity, box, type, "value");
	}

	@Test
	public void validatesEachKindOfText() {
		assertTrue(valid("12.5", Utilities.DataTypeEnum.Numeric) && !valid("1.2.3", Utilities.DataTypeEnum.Numeric));
		// The latest alert belongs to the last call, the rejected one.
		assertEquals("Couldn't find this value", Shop.message());
		assertTrue(valid("125", Utilities.DataTypeEnum.Numbers) && !valid("12.5", Utilities.DataTypeEnum.Numbers));
		assertTrue(valid("a.b@shop.com", Utilities.DataTypeEnum.Email) && !valid("a@shop", Utilities.DataTypeEnum.Email));
		assertTrue(valid("31/12/2026", Utilities.DataTypeEnum.Date_ddmmyyyy) && !valid("32/1/2026", Utilities.DataTypeEnum.Date_ddmmyyyy));
		assertTrue(valid("10.0.0.255", Utilities.DataTypeEnum.IpAddress) && !valid("10.0.0", Utilities.DataTypeEnum.IpAddress));
		assertFalse(valid("", Utilities.DataTypeEnum.String));
		assertEquals("please enter value", Shop.message());
	}

	@Test
	public void formatsNumbersAndTimesSpans() throws Exception {
		assertEquals("1,234.50", Utilities.FormatNumber(1234.5));
		// Two decimals with grouping: 1234.5 gives 1,234.50.
		assertEquals("-0.13", Utilities.FormatNumber(-0.125001));
		Utilities.Start();
		Thread.sleep(1100);
		Utilities.End();
		// A 1.1 second span reads as 1, so elapsed time is in whole seconds.
		assertEquals(1, Utilities.ElapsedTimeInSeconds());
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), new Values(activity).getWidth());
		assertEquals(activity.getWindowManager().getDefaultDisplay().getHeight(), new Values(activity).getHeight());
	}

	@Test
	public void drawsBarsAndBullets() {
		// With 8 as opening hour, column 0 is hour 8, which places the bullet for hour 9 in column
		// 1.
		Settings.OpeningHour = 8;
		Graphs gv = new Graphs(activity, 100, 100);
		gv.SetSize(400, 300);
		gv.AddColumn("8", 60);
		gv.AddColumn("9", 0);
		gv.AddColumn("10", 30);
		// Values 60, 0 and 30 give a scale of 100.
		assertEquals(100, gv.mMaxValue, 0.001);
		gv.DrawBarChart();
		assertEquals(400, gv.GetBitmap().getWidth());
		// Three pixels above the plot's bottom lies inside any bar of non-zero height.
		float bottom = 300 - gv.BottomMargin - 3;
		int bar = Color.parseColor("#636262");
		assertEquals(bar, gv.GetBitmap().getPixel((int) (gv.LeftMargin + gv.barSpacer + gv.barWidth / 2), (int) bottom));
		// Column 1 holds 0, so its centre keeps the colour where no bar is painted.
		assertEquals(Color.parseColor("#D7D4D4"), gv.GetBitmap().getPixel((int) (gv.LeftMargin + 2 * gv.barSpacer + 1.5 * gv.barWidth), (int) bottom));
		// a 30 bar reaches 70% down, a 60 bar 40% down
		float top30 = (300 - gv.BottomMargin) * 0.75f, x30 = gv.LeftMargin + 3 * gv.barSpacer + 2.5f * gv.barWidth;
		assertEquals(bar, gv.GetBitmap().getPixel((int) x30, (int) top30));
		assertEquals(Color.parseColor("#D7D4D4"), gv.GetBitmap().getPixel((int) x30, (int) ((300 - gv.BottomMargin) * 0.3f)));
		gv.AddBullet(9f, "Open");
		gv.DrawExtras();
		// The centre of column 0 plus one column step, a spacer and a bar width, gives the centre
		// of column 1.
		float x = gv.LeftMargin + gv.barSpacer + gv.barWidth / 2 + (gv.barSpacer + gv.barWidth);
		assertEquals(Color.LTGRAY, gv.GetBitmap().getPixel((int) x, (int) (300 - gv.BottomMargin + 25)));
		gv.ClearColumns();
		gv.AddColumn("8", 3);
		// A single column of 3 still gives 100.
		assertEquals(100, gv.mMaxValue, 0.001);
	}
}
