/*
 * Font preview with a title TextView for the font name and a content TextView for sample text,
 * inflated from the layout FontResources selects. initLayout runs from the WordTextView
 * constructors, turns title mode off and registers the content view as the only word view.
 * setTypeface therefore styles the sample text and leaves the font name in its own face.
 */
package com.transsion.fantasyfont.fonts.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.fonts.resource.FontResources;

public class TranphoneWordTextView extends WordTextView {

    public TranphoneWordTextView(Context context) {
        super(context);
    }

    public TranphoneWordTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TranphoneWordTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void initLayout() {
        titleMode = false;
        LayoutInflater.from(context).inflate(FontResources.getInstance().getFontWordLayoutId(context), this, true);


        // Clearing before adding keeps the content view as the sole entry if initLayout runs
        // again.
        wordTextViews.clear();

        fontNameView = findViewById(R.id.title);
        wordTextViews.add(findViewById(R.id.content));

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void setTypeface(Typeface typeface) {
        // titleMode is false once initLayout has run, so this branch is reached only if something
        // turns it back on.
        if(titleMode){
            if(fontNameView != null){
                fontNameView.setTypeface(typeface);
            }
        } else {
            applyTypeface(typeface);
        }
    }
    public void applyTypeface(Typeface typeface) {

        if(wordTextViews != null && wordTextViews.size() > 0){
            for(TextView textview : wordTextViews) {
                textview.setTypeface(typeface);
            }
        }
    }

}
