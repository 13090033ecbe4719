/*
 * Converts dp to pixels with the screen density; for example, 10 dp at density 1.5 gives 15.
 */
package com.transsion.fantasyfont.fonts.util;

import android.content.Context;

public class DensityUtil {
    /**
     * Rounded to the nearest pixel.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
