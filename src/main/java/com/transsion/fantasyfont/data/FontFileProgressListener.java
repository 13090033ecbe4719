package com.transsion.fantasyfont.data;

/**
 * Progress of one preview download, called on the main thread.
 */
public interface FontFileProgressListener {
    void onSuccess(int tag);

    void onProgress(int tag, long totalSize, long downloadedSize, int status);

    void onError(int tag, int errorType, String msg);
}
