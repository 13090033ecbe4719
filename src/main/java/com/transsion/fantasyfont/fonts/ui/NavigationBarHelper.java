package com.transsion.fantasyfont.fonts.ui;

import android.content.Context;
import android.content.res.Resources;

/**
 * Reads the system's navigation bar settings.
 */
public class NavigationBarHelper {

    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id != 0 && res.getBoolean(id);
    }

    /**
     * The bar's height in pixels, or 0 when the system does not say.
     */
    public static int navigationBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id != 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
