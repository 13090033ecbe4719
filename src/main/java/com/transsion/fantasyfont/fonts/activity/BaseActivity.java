/*
 * Sets up custom-font inflation, closes the activity when a font is applied, and keeps on-screen
 * text in step with the system font scale. attachBaseContext wraps the context with ViewPump so
 * its interceptors act on layouts inflated later. When FontApplyRecorder flags a change, onCreate
 * rebuilds the global ViewPump configuration with a Calligraphy default font, then registers a
 * local receiver that onDestroy unregisters. onConfigurationChanged compares the new font scale
 * with the stored one and rescales all TextViews when it has moved.
 */
package com.transsion.fantasyfont.fonts.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.fonts.util.FontApplyRecorder;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayDeque;

public class BaseActivity extends Activity {

    public boolean pendingFontChange = false;
    private float lastFontScale;
    private BroadcastReceiver fontAppliedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A local broadcast with this action finishes every live instance, since each one
            // registers its own receiver in onCreate.
            if ("com.transsion.fantasyfont.ACTION_FONT_APPLIED".equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastFontScale = getResources().getConfiguration().fontScale;
        // The flag is cleared right after, so only the first activity created after a font change
        // rebuilds the configuration and later ones reuse it.
        if (FontApplyRecorder.fontChanged) {
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(
                            new CalligraphyConfig.Builder()
                                    .setDefaultFontPath(FontApplyRecorder.getInstance(this).getFontPath())
                                    .setFontAttrId(R.attr.fontPath)
                                    .build()))
                    .build());
            FontApplyRecorder.fontChanged = false;
        }
        IntentFilter appliedFilter = new IntentFilter();
        appliedFilter.addAction("com.transsion.fantasyfont.ACTION_FONT_APPLIED");
        LocalBroadcastManager.getInstance(this).registerReceiver(fontAppliedReceiver, appliedFilter);
    }

    /**
     * Its View parameter gives it the signature a layout onClick attribute needs; the view itself
     * is ignored.
     */
    public void onBack(View view) {
        onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fontAppliedReceiver);
    }

    /**
     * Multiplies the text size of every TextView in the window by the given factor.
     */
    private void scaleTextSizes(float scale) {
        View rootView = getWindow().getDecorView();
        // Iterative depth-first walk: children are pushed last-to-first so they are popped in
        // layout order, and only TextViews are resized, never the groups that hold them.
        ArrayDeque<View> visitStack = new ArrayDeque<>();
        visitStack.addLast(rootView);
        while (!visitStack.isEmpty()) {
            View cur = visitStack.pollLast();
            if (cur instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) cur;
                for (int ch = vg.getChildCount() - 1; ch >= 0; --ch) {
                    visitStack.addLast(vg.getChildAt(ch));
                }
            } else if (cur instanceof TextView) {
                ((TextView) cur).setTextSize(((TextView) cur).getTextSize() * scale);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.fontScale != lastFontScale) {
            // Absolute difference of the two scales; a change below 0.001, such as 1.0 to 1.0005,
            // skips rescaling but still updates lastFontScale below.
            float diff = (newConfig.fontScale > lastFontScale) ? newConfig.fontScale - lastFontScale : (newConfig.fontScale - lastFontScale) * -1.0f;
            if (diff > 0.001) {
                // getTextSize is in pixels, but setTextSize(float) takes sp at the new scale,
                // hence the scaledDensity term. Example: fontScale 1.0 to 1.3 with scaledDensity
                // 3.9 gives 1.3 / 1.0 / 3.9 ≈ 0.333: a 1 px text becomes 0.333 sp, 1.3 px.
                scaleTextSizes(newConfig.fontScale / lastFontScale / getResources().getDisplayMetrics().scaledDensity);
            }
            lastFontScale = newConfig.fontScale;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
