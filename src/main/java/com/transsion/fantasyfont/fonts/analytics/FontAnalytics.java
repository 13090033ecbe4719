/*
 * Sends three kinds of font events to Firebase Analytics, each as a named event with one string
 * parameter in a Bundle. The instance is created eagerly, and getInstance stores the passed
 * context in a static field, overwriting the previous one. So getInstance must run before any log
 * call, and every log uses the most recently passed context.
 */
package com.transsion.fantasyfont.fonts.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FontAnalytics {

    private static Context context;

    private final static FontAnalytics instance = new FontAnalytics();

    public static FontAnalytics getInstance(Context context) {
        FontAnalytics.context = context;
        return instance;
    }

    private FontAnalytics() {

    }

    public void logFontDownload(String id) {
        Bundle bundle = new Bundle();
        bundle.putString("fontId", id);
        FirebaseAnalytics.getInstance(context).logEvent("FontDownload", bundle);
    }

    public void logFontApply(String id) {
        Bundle bundle = new Bundle();
        bundle.putString("fontId", id);
        FirebaseAnalytics.getInstance(context).logEvent("FontApply", bundle);
    }

    public void logFontListDropdown() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "FontListDropdown");
        FirebaseAnalytics.getInstance(context).logEvent("FontListDropdown", bundle);
    }
}
