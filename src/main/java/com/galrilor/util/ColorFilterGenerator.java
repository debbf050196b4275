/*
 * Builds a ColorMatrix filter that shifts red, green and blue by a constant offset and leaves
 * alpha untouched.
 */
package com.galrilor.util;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Builds colour filters for drawing views in another light.
 */
public class ColorFilterGenerator {

	/**
	 * A filter that adds pValue to the red, green and blue of each pixel (negative dims).
	 */
	public static ColorFilter adjustBrightness(int pValue) {
		// The fifth column is the offset, and results clamp to 0..255, so -50 turns (200, 100, 30)
		// into (150, 50, 0).
		ColorMatrix lMatrix = new ColorMatrix(new float[] {
				1, 0, 0, 0, pValue,
				0, 1, 0, 0, pValue,
				0, 0, 1, 0, pValue,
				0, 0, 0, 1, 0 });
		return new ColorMatrixColorFilter(lMatrix);
	}
}
