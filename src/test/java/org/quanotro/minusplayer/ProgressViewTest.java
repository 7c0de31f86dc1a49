/*
 * Tests ProgressView on its own inside a bare activity, with native graphics so that drawing
 * yields real pixels. vertical builds a 200-tall bar from layout attributes and records each
 * listener call in heard. touch sends one event and runs the looper. draw fixes the colors, a
 * range of 0 to 10 and a value of 3, then renders the bar to a bitmap, where any pixel outside the
 * filled part equals BG.
 */
package org.quanotro.minusplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The ProgressView widget: its layout attributes, drag, listener, inactive state and drawing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgressViewTest {
	/**
	 * The background color set by draw; a pixel that differs from it is part of the fill or of the
	 * text.
	 */
	private static final int BG = 0xff0000ff;
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh activity and an empty
	 * heard.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<Integer> heard = new ArrayList<Integer>();

	private ProgressView vertical() {
		ProgressView bar = new ProgressView(activity, Robolectric.buildAttributeSet()
			.addAttribute(R.attr.orientation, "vertical")
			.addAttribute(R.attr.progressHeight, "20px")
			.addAttribute(R.attr.max, "200")
			.addAttribute(R.attr.progress, "40")
			.build());
		bar.setOnProgressChangedListener(new ProgressView.OnProgressChangedListener() {
			@Override
			public void onProgressChanged(ProgressView view, int progress) {
				heard.add(progress);
			}
		});
		// A width spec of 0 is unspecified, so the bar picks its own width, which the first test
		// expects to be the 20px progressHeight.
		bar.measure(0, 200);
		bar.layout(0, 0, bar.getMeasuredWidth(), 200);
		return bar;
	}

	private static boolean touch(ProgressView bar, int action, float y) {
		long now = SystemClock.uptimeMillis();
		// Only y matters for a vertical bar, so x stays at 5.
		boolean used = bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		return used;
	}

	private static Bitmap draw(ProgressView bar, int width, int height) {
		bar.setBgColor(BG);
		bar.setProgressColor(0xff00ff00);
		bar.setRound(0);
		bar.setMax(10);
		bar.setProgress(3);
		bar.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void layoutAttributesSetTheBarAndAVerticalDragTellsTheListenerOnlyAtRelease() {
		ProgressView bar = vertical();
		assertEquals(20, bar.getMeasuredWidth());
		assertEquals(40, bar.getProgress());
		touch(bar, MotionEvent.ACTION_DOWN, 50);
		// The vertical value counts up from the bottom: y 50 on a 200-tall bar with max 200 gives
		// 200 − 50 = 150, and y 150 gives 50.
		assertEquals(150, bar.getProgress());
		touch(bar, MotionEvent.ACTION_MOVE, 150);
		assertEquals(50, bar.getProgress());
		assertEquals(0, heard.size());
		touch(bar, MotionEvent.ACTION_UP, 150);
		assertEquals(List.of(50), heard);
		touch(bar, MotionEvent.ACTION_DOWN, 250);
		// y 250 lies below the bar and is clamped to 0.
		touch(bar, MotionEvent.ACTION_UP, 250);
		assertEquals(List.of(50, 0), heard);
	}

	@Test
	public void anInactiveBarIgnoresTouchesAndDrawsFull() {
		ProgressView bar = vertical();
		bar.setActive(false);
		assertFalse(touch(bar, MotionEvent.ACTION_DOWN, 50));
		touch(bar, MotionEvent.ACTION_UP, 50);
		assertEquals(40, bar.getProgress());
		assertEquals(0, heard.size());
		// At 3 of 10 the fill covers only the bottom 30 px of this 100-tall bar, so a
		// non-background pixel at y 20 shows that the inactive bar is drawn full.
		assertNotEquals(BG, draw(bar, 20, 100).getPixel(10, 20));
	}

	@Test
	public void drawsTheValueAlongEachOrientationWithItsTexts() {
		ProgressView bar = new ProgressView(activity);
		Bitmap horizontal = draw(bar, 100, 20);
		// At 3 of 10 the fill reaches x 30 on a 100-wide bar, so x 15 is filled and x 80 is not.
		assertNotEquals(BG, horizontal.getPixel(15, 10));
		assertEquals(BG, horizontal.getPixel(80, 10));
		bar.setOrientation(ProgressView.Orientation.Vertical);
		Bitmap vertical = draw(bar, 40, 100);
		// The vertical fill grows from the bottom and covers y 70 to 100.
		assertNotEquals(BG, vertical.getPixel(20, 90));
		assertEquals(BG, vertical.getPixel(20, 20));
		bar.setPrimaryText("W");
		bar.setSecondaryText("W");
		bar.setTextSize(16);
		// Adding text and a size changes the rendered pixels.
		assertFalse(vertical.sameAs(draw(bar, 40, 100)));
	}
}
