/*
 * Each xUtils event first stores the new state, and any progress, through
 * DownloadManager.updateEntity, then forwards the event to the current viewHolder. Progress and
 * success also send broadcasts, and success tells the service through DownloadConfirmer.
 * setDownloadManager must be called before the first event, since save uses it. switchViewHolder,
 * onFinished and cancel share the object's lock, so once finished or cancelled is set, no new
 * holder is attached.
 */
package com.transsion.fantasyfont.fonts.download;

import android.content.Intent;

import com.transsion.fantasyfont.fonts.network.DownloadConfirmer;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * xUtils callback of one download request. It keeps the entry's state and progress in the
 * database, then hands each event to the current view holder, which can be swapped while the
 * request runs.
 */
public class DownloadHandler implements Callback.ProgressCallback<File>, Callback.Cancelable {
    static final String ACTION_DOWNLOAD_CHANGE = "com.transsion.fantasyfont.downloadchange";
    static final String ACTION_DOWNLOAD_SUCCESS = "com.transsion.fantasyfont.downloadsuccess";

    private final FontDownloadInfo downloadInfo;
    /**
     * Not final, because switchViewHolder replaces it while the request runs.
     */
    private DownloadCallback viewHolder;
    private DownloadManager downloadManager;
    /**
     * The request's own handle; cancel forwards to it when one is set.
     */
    private Callback.Cancelable cancelable;
    private boolean cancelled = false;
    private boolean finished = false;

    public DownloadHandler(DownloadCallback viewHolder) {
        this.viewHolder = viewHolder;
        // The entity comes from the first holder and is kept for the handler's whole life. Later
        // holders receive this same entity.
        this.downloadInfo = viewHolder.getEntity();
    }

    public void setDownloadManager(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    public void setCancelable(Callback.Cancelable cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * False once the request is finished or cancelled: a new holder then needs a new request.
     */
    public synchronized boolean switchViewHolder(DownloadCallback viewHolder) {
        if (cancelled || finished) {
            return false;
        }
        viewHolder.setEntity(downloadInfo);
        this.viewHolder = viewHolder;
        return true;
    }

    /**
     * A database failure is only logged, so the holder still hears about the event.
     */
    private void save(DownloadState state) {
        downloadInfo.setState(state);
        try {
            downloadManager.updateEntity(downloadInfo);
        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
        }
    }

    @Override
    public void onWaiting() {
        // The waiting state is stored but not passed to the holder.
        save(DownloadState.WAITING);
    }

    @Override
    public void onStarted() {
        save(DownloadState.STARTED);
        viewHolder.onStarted();
    }

    @Override
    public void onLoading(long total, long current, boolean isDownloading) {
        // Skips non-download progress and unknown lengths; a total of 0 would otherwise divide by
        // zero.
        if (!isDownloading || total <= 0) {
            return;
        }
        downloadInfo.setFileLength(total);
        // Whole percent: for example, 750 of 1000 bytes gives 75.
        downloadInfo.setProgress((int) (current * 100 / total));
        // Every progress event writes to the database and sends a broadcast.
        save(DownloadState.STARTED);
        viewHolder.onLoading(total, current);
        x.app().sendBroadcast(new Intent(ACTION_DOWNLOAD_CHANGE));
    }

    /**
     * The service is told about the finished download; state "0" sends isDownload "1".
     */
    @Override
    public void onSuccess(File result) {
        downloadInfo.setProgress(100);
        save(DownloadState.FINISHED);
        viewHolder.onSuccess(result);
        x.app().sendBroadcast(new Intent(ACTION_DOWNLOAD_SUCCESS));
        DownloadConfirmer.getInstance(x.app()).confirmDownload(downloadInfo.getFontName(), downloadInfo.getFontId(), "0");
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        LogUtil.e(ex.getMessage(), ex);
        save(DownloadState.ERROR);
        viewHolder.onError(ex, isOnCallback);
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        save(DownloadState.STOPPED);
        viewHolder.onCancelled(cex);
    }

    @Override
    public void onFinished() {
        // The flag is set under the lock, then the holder is called outside it.
        synchronized (this) {
            finished = true;
        }
        viewHolder.onFinished();
    }

    @Override
    public void cancel() {
        synchronized (this) {
            cancelled = true;
        }
        // cancelled is set even when there is no request handle, so a later switchViewHolder
        // returns false.
        if (cancelable != null) {
            cancelable.cancel();
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
