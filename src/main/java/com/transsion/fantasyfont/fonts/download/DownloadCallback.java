/*
 * Defines the abstract listener for one font download. It holds the FontDownloadInfo entry that it
 * reports on and declares the hooks for start, progress, success, error, cancel and finish, which
 * subclasses implement. DownloadManager passes its own entry in through setEntity before it starts
 * a request.
 */
package com.transsion.fantasyfont.fonts.download;

import android.view.View;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.x;

public abstract class DownloadCallback {

    protected FontDownloadInfo fontEntity;

    public DownloadCallback(View view, FontDownloadInfo entity) {
        this.fontEntity = entity;
        // xUtils view injection binds this object's annotated fields to the given view. The entity
        // is assigned first, so it is already set if the injection runs anything that reads it.
        x.view().inject(this, view);
    }

    public final FontDownloadInfo getEntity() {
        return fontEntity;
    }

    public void setEntity(FontDownloadInfo entity) {
        this.fontEntity = entity;

    }

    public abstract void onStarted();

    public abstract void onLoading(long total, long current);

    public abstract void onSuccess(File result);

    public abstract void onError(Throwable ex, boolean isOnCallback);

    public abstract void onCancelled(Callback.CancelledException cex);

    public abstract void onFinished();

}
