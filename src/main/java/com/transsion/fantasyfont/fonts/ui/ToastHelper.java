/*
 * Wraps one reusable Toast whose view is a single-line, centered TextView with a background
 * drawable, white text and the font path currently recorded by FontApplyRecorder. The constructor
 * builds both the view and the Toast once. setMessage swaps the text on that same view and returns
 * this, so a call can chain into show(). Until setMessage is called, the view shows the no-network
 * string.
 */
package com.transsion.fantasyfont.fonts.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.fonts.util.DensityUtil;
import com.transsion.fantasyfont.fonts.util.FontApplyRecorder;

import io.github.inflationx.calligraphy3.TypefaceUtils;

public class ToastHelper {

    private final Context appContext;
    private TextView messageView;
    private Toast toast;

    public ToastHelper(Context context){
        // Only the application context is kept, so the helper holds no reference to the caller's
        // Activity.
        appContext = context.getApplicationContext();
        initToast();
    }

    private void initToast() {
        messageView = new TextView(appContext);
        if(messageView != null){
            messageView.setMaxLines(1);
            int minWidth = DensityUtil.dpToPx(appContext, 120f);
            messageView.setMinWidth(minWidth);
            messageView.setBackgroundResource(R.drawable.toast_bg);
            messageView.setText(R.string.no_network_massage);
            messageView.setTextSize(12);
            int paddingHorizontal = DensityUtil.dpToPx(appContext, 16f);
            int paddingTop = DensityUtil.dpToPx(appContext, 8f);
            int paddingBottom = DensityUtil.dpToPx(appContext, 10f);
            messageView.setPadding(paddingHorizontal, paddingTop, paddingHorizontal, paddingBottom);
            messageView.setGravity(Gravity.CENTER);
            // If loading the recorded font returns null, the TextView keeps its default typeface.
            Typeface tf = TypefaceUtils.load(appContext.getAssets(), FontApplyRecorder.getInstance().getFontPath());
            if(tf != null){
                messageView.setTypeface(tf);
            }
            messageView.setTextColor(Color.parseColor("#ffffff"));
        }
        toast = new Toast(appContext);
        if(toast != null){
            // Anchored at bottom center and lifted by 75dp converted to pixels.
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                    DensityUtil.dpToPx(appContext, 75f));
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(messageView);
        }
    }

    public ToastHelper setMessage(String msg){
        if(messageView != null){
            messageView.setText(msg);
        }
        return this;
    }

    public void show() {
        if(toast != null){
            toast.show();
        }
    }
}
