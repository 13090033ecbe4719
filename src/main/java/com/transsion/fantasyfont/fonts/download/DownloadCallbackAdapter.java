/*
 * Gives an empty body to each download callback it overrides, so a subclass can override only the
 * events it needs; the constructor hands the view and font record unchanged to the parent
 * constructor.
 */
package com.transsion.fantasyfont.fonts.download;

import android.view.View;

import java.io.File;

import org.xutils.common.Callback;

public class DownloadCallbackAdapter extends DownloadCallback {
    public DownloadCallbackAdapter(View view, FontDownloadInfo fontDownloadInfo) {
        super(view, fontDownloadInfo);
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onLoading(long total, long current) {

    }

    @Override
    public void onSuccess(File result) {

    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {

    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {

    }

    @Override
    public void onFinished() {

    }
}
