/*
 * Static helpers that read colours and resource ids from a Context's theme attributes and derive
 * colours for text and inactive states.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours and resources read from the current theme.
 */
public class ThemeUtils {

	public static int getAttributeColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// Gives 0 (transparent) when the attribute is unset. recycle() hands the TypedArray back
		// to the framework, so it must come after the read.
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	// 0 when the theme does not set the attribute
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows attribute references, so resourceId is the final resource.
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	// The primary colour the given theme (style) sets
	public static int getThemeColor(Context context, int themeResId) {
		TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	// Black on light colours, white on dark ones
	public static int getContrastColor(int color) {
		// Luminance runs from 0 to 1, and exactly 0.5 counts as dark and gets white.
		return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
	}

	// The active colour halfway faded into the background colour
	public static int getInactiveColor(int backgroundColor, int activeColor) {
		return ColorUtils.blendARGB(backgroundColor, activeColor, 0.5f);
	}
}
