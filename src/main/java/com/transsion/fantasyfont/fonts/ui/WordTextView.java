/*
 * Abstract FrameLayout base for font previews. It keeps a font-name TextView, a list of word
 * TextViews and a title-mode flag. Each constructor stores the context and mode, then calls the
 * subclass's initLayout to inflate and fill them. Subclasses decide in setTypeface which of these
 * views receive a face.
 */
package com.transsion.fantasyfont.fonts.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class WordTextView extends FrameLayout {
    TextView fontNameView = null;
    /**
     * Filled by initLayout. getWordTextViews returns this same list, so callers share it.
     */
    final List<TextView> wordTextViews = new ArrayList<>();
    /**
     * Defaults to true. Field initializers run before the constructor body, so a value set by
     * initLayout sticks.
     */
    boolean titleMode = true;
    final Context context;
    /**
     * 0 for the code-only constructor without a mode, 1 for both attribute-set constructors, and
     * the given value for the explicit one. The four-argument constructor leaves the initial 0.
     */
    protected int mode = 0;

    public WordTextView(Context context, int mode) {
        super(context);
        this.context = context;
        this.mode = mode;
        // initLayout runs inside this constructor, before any field initializers a subclass
        // declares, so it can rely only on fields declared here.
        initLayout();
    }

    public WordTextView(Context context) {
        super(context);
        this.context = context;
        this.mode = 0;
        initLayout();
    }

    public WordTextView(Context context,
                        AttributeSet attrs){
        super(context, attrs);
        this.context = context;
        this.mode = 1;
        initLayout();
    }

    public WordTextView(Context context,
                        AttributeSet attrs,
                        int defStyle){
        super(context, attrs, defStyle);
        this.context = context;
        this.mode = 1;
        initLayout();
    }

    @SuppressLint("NewApi")
    public WordTextView(Context context,
                        AttributeSet attrs,
                        int defStyleAttr,
                        int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initLayout();
    }

    protected abstract void initLayout();

    @Override
    protected void onAttachedToWindow(){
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

    public abstract void setTypeface(Typeface typeface);

    public TextView getFontNameView() {
        return fontNameView;
    }

    public List<TextView> getWordTextViews(){
        return wordTextViews;
    }


}
