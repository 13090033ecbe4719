/*
 * Base frame for a download row. All four constructors store the context and then call the
 * abstract initView. The progress value and listener are plain fields that subclasses read.
 */
package com.transsion.fantasyfont.fonts.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base of a download row. Every constructor calls initView, where subclasses build their views.
 */
public abstract class DownloadLayout extends FrameLayout {
    protected final Context context;
    protected int progress;
    protected DownloadListener downloadListener;

    /**
     * Told about the row's downloads.
     */
    public interface DownloadListener {
    }

    public DownloadLayout(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public DownloadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public DownloadLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    public DownloadLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initView();
    }

    /**
     * Runs inside the base constructor, before a subclass's own field initializers. A field the
     * subclass both initializes and assigns here ends up with the initializer's value.
     */
    protected abstract void initView();

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * Only stores the value; no redraw is requested.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }
}
