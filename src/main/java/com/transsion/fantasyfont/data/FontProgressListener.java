package com.transsion.fantasyfont.data;

/**
 * Progress of a batch of preview downloads, called on the main thread.
 */
public interface FontProgressListener {
    /**
     * Percent of the batch done, after each file.
     */
    void onProgress(int progress);

    void onError(int errorCode, int statusCode, String message);

    void onDownloaded(int spendTime, long dataSize, long transferedDataSize, int fileCount);
}
