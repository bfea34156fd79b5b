/*
 * Draws a bar chart into an off-screen bitmap for display in an ImageView. Callers add columns
 * with AddColumn, which also raises mMaxValue, then call DrawBarChart to paint the background,
 * axes, nine y ticks, and the bars and rotated labels for each column, then read GetBitmap.
 * SetSize replaces the bitmap, so a redraw must follow. Entries added with AddBullet are drawn by
 * DrawExtras as callouts below the x-axis.
 */
package com.bravania;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * This class draws graphs on bitmap and returns Bitmap object.
 */
public class Graphs {
	Context context;
	Typeface font;

	Bitmap bitmap;
	Canvas canvas;
	int mColumnsCount = 0;
	double mMaxValue = 0;

	/**
	 * Callout leader length factor, cycling 3, 2, 1 so neighbouring captions sit at different
	 * depths; DrawBarChart resets it to 3.
	 */
	int bulletsCount = 3;

	float barWidth = 0;
	/**
	 * Pixel sizes taken from Settings.ScreenDensity when the object is built.
	 */
	float barSpacer = (float) (5 * Settings.ScreenDensity); // 5
	float LeftMargin = (float) (40 * Settings.ScreenDensity); // 40
	float BottomMargin = (float) (35 * Settings.ScreenDensity);

	private ArrayList<ChartClass> Columns = new ArrayList<ChartClass>();
	private ArrayList<BulletClass> Bullets = new ArrayList<BulletClass>();

	public void SetSize(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
	}

	/**
	 * In landscape, width and height swap, so a 1080 by 2106 request gives a 2106 by 1080 bitmap.
	 */
	public Graphs(Context _context, int width, int height) {
		font = Typeface.createFromAsset(_context.getAssets(),
				"fonts/verdana.ttf");
		context = _context;
		if (_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			bitmap = Bitmap.createBitmap(height, width,
					Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
		}
		canvas = new Canvas(bitmap);
	}

	public Bitmap GetBitmap() {
		return bitmap;
	}

	private void DrawPoint(float cx, String caption) {
		Paint paint = new Paint();
		paint.setColor(Color.LTGRAY);

		Paint TextPaint = new Paint();
		TextPaint.setColor(Color.CYAN);
		TextPaint.setTextAlign(Paint.Align.LEFT);
		TextPaint.setTextSize(12 * (float) Settings.ScreenDensity);
		TextPaint.setTypeface(font);

		// Centre of the column for hour cx, counted from Settings.OpeningHour; cx = OpeningHour +
		// 1.5 falls midway between the second and third bars.
		float x = LeftMargin + barSpacer + barWidth / 2
				+ (cx - Settings.OpeningHour) * (barSpacer + barWidth);
		float y = canvas.getHeight() - BottomMargin + 25;

		// Callouts on the right half lean left with right-aligned text, and the others lean right;
		// at bulletsCount 3 the leader drops 30 px and shifts 15 px.
		if (x > (canvas.getWidth() / 2)) {
			canvas.drawLine(x, y, x - (bulletsCount * 5), y
					+ (bulletsCount * 10), paint);
			canvas.drawLine(x - (bulletsCount * 5),
					(y + (bulletsCount * 10)), x - (bulletsCount * 5) - 5,
					(y + (bulletsCount * 10)), paint);
			TextPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(caption, (x - (bulletsCount * 5)) - 8,
					(y + (bulletsCount * 10)), TextPaint);
		} else {
			canvas.drawLine(x, y, x + (bulletsCount * 5), y
					+ (bulletsCount * 10), paint);
			canvas.drawLine(x + (bulletsCount * 5),
					(y + (bulletsCount * 10)), x + (bulletsCount * 5) + 5,
					(y + (bulletsCount * 10)), paint);
			TextPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(caption, (x + (bulletsCount * 5)) + 8,
					(y + (bulletsCount * 10)), TextPaint);
		}
		canvas.drawCircle(x, y, 4, paint);

		bulletsCount--;
		if (bulletsCount < 1) {
			bulletsCount = 3;
		}
	}

	public void DrawExtras() {
		for (BulletClass b : Bullets) {
			DrawPoint(b.TimeFloat, b.Caption);
		}
	}

	public void DrawBarChart() {
		// Tick step is ceil(mMaxValue / 9): a top column of 900 gives mMaxValue 1500 and step 167.
		// Ticks from 0 to 1336 sit at (1500 - value) / 1500 of the plot height, so 0 lies on the
		// x-axis.
		double yAxisJump = Math.ceil(mMaxValue / 9);
		bulletsCount = 3;

		try {
			canvas.drawColor(Color.parseColor("#D7D4D4"));

			Paint LinePaint = new Paint();
			LinePaint.setColor(Color.BLUE);
			LinePaint.setStrokeWidth(2);

			Paint TextPaint = new Paint();
			TextPaint.setColor(Color.parseColor("#006669"));
			TextPaint.setTextAlign(Paint.Align.RIGHT);
			TextPaint.setTextSize(16 * (float) Settings.ScreenDensity);
			TextPaint.setTypeface(font);

			canvas.drawLine(LeftMargin, 3, LeftMargin, canvas.getHeight()
					- BottomMargin, LinePaint);
			canvas.drawLine(LeftMargin, canvas.getHeight() - BottomMargin,
					canvas.getWidth() - 3, canvas.getHeight() - BottomMargin,
					LinePaint);
			LinePaint.setStrokeWidth(1.0f);
			for (int i = 0; i < 9; i++) {
				canvas.drawLine(
						LeftMargin - 3,
						(int) Math.ceil((mMaxValue - (i * yAxisJump))
								/ mMaxValue
								* (canvas.getHeight() - BottomMargin)),
						LeftMargin + 3,
						(int) Math.ceil((mMaxValue - (i * yAxisJump))
								/ mMaxValue
								* (canvas.getHeight() - BottomMargin)),
						LinePaint);
				canvas.drawText(
						String.valueOf((int) (i * yAxisJump)),
						LeftMargin - 5,
						(int) Math.ceil((mMaxValue - (i * yAxisJump))
								/ mMaxValue
								* (canvas.getHeight() - BottomMargin)) + 5,
						TextPaint);
			}

			// Width left after the margin and after one more spacer than the column count: at
			// density 3, 1080 px and 18 columns give (1080 - 120 - 285) / 18 = 37.5 px.
			barWidth = (canvas.getWidth() - LeftMargin
					- (barSpacer * (mColumnsCount + 1))) / mColumnsCount;
			// Pixels per unit of value; a bar top is (mMaxValue - value) * allowedHeight, so the
			// tallest bar fills 3/5 of the plot height.
			double allowedHeight = (canvas.getHeight() - BottomMargin)
					/ mMaxValue;
			int n = 0;

			Rect r1 = new Rect();
			// Measures the first two characters; half their height shifts the rotated labels to
			// centre them on the bar.
			TextPaint.getTextBounds("XXX", 0, 2, r1);

			for (ChartClass c : Columns) {
				// Only positive values get a bar and a value label; every column gets its caption
				// below the axis.
				if (c.Value > 0) {
					DrawBar(canvas,
							LeftMargin + barSpacer
									+ (n * (barSpacer + barWidth)), (float) Math
									.ceil((mMaxValue - c.Value) * allowedHeight),
							LeftMargin + barSpacer
									+ (n * (barSpacer + barWidth)) + barWidth,
							canvas.getHeight() - BottomMargin - 1);
					TextPaint.setTextAlign(Paint.Align.LEFT);
					double d = (c.Value < 0) ? 0 : c.Value;
					DrawRotatedText(
							canvas,
							FormatNumber(c.Value),
							LeftMargin + barSpacer
									+ (n * (barSpacer + barWidth)) + barWidth
									/ 2 + r1.height() / 2,
							(int) Math.ceil((mMaxValue - d) * allowedHeight)
									- 5, TextPaint, -90);
				}
				TextPaint.setTextAlign(Paint.Align.RIGHT);
				DrawRotatedText(
						canvas,
						c.Caption,
						LeftMargin + barSpacer + (n * (barSpacer + barWidth))
								+ barWidth / 2 + r1.height() / 2,
						(canvas.getHeight() - BottomMargin) + 5, TextPaint, -90);
				n++;
			}

		} catch (Exception ex) {
			Utilities.MessageBox(context, ex.toString());
		}

	}

	/**
	 * Uses default-locale grouping with up to two decimals, e.g. 1234.5 shows as 1,234.5 in an
	 * English locale.
	 */
	private String FormatNumber(Double number) {
		NumberFormat form = NumberFormat.getInstance();
		form.setMinimumFractionDigits(0);
		form.setMaximumFractionDigits(2);
		return form.format(number);
	}

	/**
	 * bounds stays empty, so the rotation pivots on (x, y); -90 makes the text read upward.
	 */
	private void DrawRotatedText(Canvas canvas, String Text, float x, float y,
			Paint paint, float RotationAngle) {
		Rect bounds = new Rect();
		canvas.save();
		canvas.rotate(RotationAngle, x + bounds.exactCenterX(), y
				+ bounds.exactCenterY());
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(Text, x, y, paint);
		canvas.restore();
	}

	private void DrawBar(Canvas canvas, float left, float top, float right,
			float bottom) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#636262"));
		canvas.drawRect(left, top, right, bottom, paint);
	}

	public class BulletClass {
		float TimeFloat;
		String Caption;
	}

	public void AddBullet(float timeFloat, String caption) {
		BulletClass b = new BulletClass();
		b.TimeFloat = timeFloat;
		b.Caption = caption;
		Bullets.add(b);
	}

	public class ChartClass {
		String Caption;
		double Value;
	}

	/**
	 * Raises mMaxValue to value * 5/3 when that is larger, leaving headroom so the tallest bar
	 * reaches 3/5 of the plot.
	 */
	public void AddColumn(String Caption, double Value) {
		if (mMaxValue < Value + (Value / 1.5)) {
			mMaxValue = Value + (Value / 1.5);
		}
		ChartClass cC = new ChartClass();
		cC.Caption = Caption;
		cC.Value = Value;
		Columns.add(cC);
		mColumnsCount++;
	}

	public void ClearColumns() {
		mColumnsCount = 0;
		Columns.clear();
	}

	public void ClearExtras() {
		Bullets.clear();
	}
}
