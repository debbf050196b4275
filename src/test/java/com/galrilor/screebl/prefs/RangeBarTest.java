/*
 * Drives RangeBar with touch sequences of down, move and up, and checks both bounds after each
 * drag. Every test starts from a spectrum of 0 to 90 with bounds 20 to 40.
 */
package com.galrilor.screebl.prefs;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bar is laid out one pixel a degree, so a touch at x means the value x. */
@RunWith(RobolectricTestRunner.class)
public class RangeBarTest {

	private RangeBar bar;

	@Before
	public void layOut() {
		bar = new RangeBar(RuntimeEnvironment.getApplication());
		bar.setSpectrumMin(0);
		bar.setSpectrumMax(90);
		bar.setLowerBoundValue(20);
		bar.setUpperBoundValue(40);
		bar.measure(View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		bar.layout(0, 0, 90, bar.getMeasuredHeight());
	}

	private void drag(int pFrom, int pTo) {
		bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pFrom, 5, 0));
		bar.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, pTo, 5, 0));
		bar.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, pTo, 5, 0));
	}

	private void assertBounds(int pLower, int pUpper) {
		assertEquals(pLower, bar.getLowerBoundValue());
		assertEquals(pUpper, bar.getUpperBoundValue());
	}

	@Test
	public void aBoundStopsOneShortOfTheOther() {
		drag(20, 60);
		// Dragging the lower bound from 20 to 60 stops it at 39, one below the upper bound of 40.
		// The reverse drag then holds the upper bound at 40.
		assertBounds(39, 40);
		drag(40, 10);
		assertBounds(39, 40);
	}

	@Test
	public void theWholeRangeKeepsItsWidthAtTheSpectrumsEnds() {
		// A touch at 30 lies between the bounds, so it moves the whole range. Moving by -25 would
		// put the lower bound at -5, so the range stops at 0 and keeps its width of 20. From
		// 0..20, moving by +85 would end at 105, so the range stops at 70..90.
		drag(30, 5);
		assertBounds(0, 20);
		drag(10, 95);
		assertBounds(70, 90);
	}

	@Test
	public void eachBoundKeepsItsOwnLimits() {
		bar.setLowerBoundMin(5);
		bar.setUpperBoundMax(80);
		drag(20, 1);
		assertBounds(5, 40);
		drag(40, 89);
		assertBounds(5, 80);
	}

	@Test
	public void theRangeWidthStaysWithinItsLimits() {
		bar.setRangeMax(30);
		bar.setRangeMin(15);
		// The upper bound dragged to 80 stops at 50, which is the lower bound of 20 plus the
		// maximum width of 30. The lower bound dragged to 45 stops at 35, which is the upper bound
		// of 50 minus the minimum width of 15.
		drag(40, 80);
		assertBounds(20, 50);
		drag(20, 45);
		assertBounds(35, 50);
	}

	@Test
	public void aDisabledBarIgnoresTouches() {
		bar.setEnabled(false);
		drag(20, 10);
		assertBounds(20, 40);
	}
}
