package com.transsion.fantasyfont.fonts.download;

/**
 * States of a download, ordered by value; FINISHED is the highest.
 */
public enum DownloadState {
    WAITING(0), STARTED(1), STOPPED(2), ERROR(3), FINISHED(4);

    private final int value;

    DownloadState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values give WAITING.
     */
    public static DownloadState fromValue(int value) {
        for (DownloadState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return WAITING;
    }
}
