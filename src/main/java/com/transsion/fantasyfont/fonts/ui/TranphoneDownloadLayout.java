/*
 * Shows a font's download control and drives its download through DownloadManager. A tap on the
 * Download button passes storage, network and optional mobile-data checks before reaching
 * startDownload. startDownload secures storage permission and free space, then launchDownloadTask
 * starts the transfer with the inner DownloadViewHolder as callback. Each progress, success, error
 * or cancel callback calls refreshView, which reloads the entry from DownloadManager by font path
 * and lays out the pause icon, Download button and progress button for its state. The pause icon
 * stops a running download or resumes a stopped one. setDownloadInfo and setStartDownloadCallback
 * must come before any download starts, since those paths use them without null checks.
 */
package com.transsion.fantasyfont.fonts.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.fonts.callback.StateListener;
import com.transsion.fantasyfont.fonts.download.DownloadCallback;
import com.transsion.fantasyfont.fonts.download.DownloadHandler;
import com.transsion.fantasyfont.fonts.download.DownloadManager;
import com.transsion.fantasyfont.fonts.download.DownloadState;
import com.transsion.fantasyfont.fonts.download.FontDownloadInfo;
import com.transsion.fantasyfont.fonts.network.NetworkStateChecker;
import com.transsion.fantasyfont.fonts.permission.PermissionManager;
import com.transsion.fantasyfont.fonts.permission.PermissionResultListener;
import com.transsion.fantasyfont.fonts.resource.FontResources;
import com.transsion.fantasyfont.fonts.storage.StorageUtil;
import com.transsion.fantasyfont.fonts.util.FontFileFinder;
import com.transsion.fantasyfont.fonts.util.StorageSpaceChecker;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class TranphoneDownloadLayout extends DownloadLayout {

    /**
     * When true and mobile data is active, taps ask for confirmation before downloading. The three
     * shorter constructors set it to true; the four-argument one leaves it false.
     */
    private boolean allowMobileData = false;
    private DownloadViewHolder viewHolder;

    private FontDownloadInfo downloadInfo;

    private StateListener startDownloadCallback;

    /**
     * Last state read from the tracked entry. Each handler re-reads it before switching on it.
     */
    private DownloadState state;

    private String fileSize;
    private ProgressButton downloadButton;
    /**
     * Set through setActivityResume and cleared by every launchDownloadTask. While it is true, an
     * ERROR refresh shows no failure toast.
     */
    private boolean resumed = false;
    /**
     * While true, onStarted skips its refresh. It is set when the user resumes from the pause icon
     * or declines the mobile-data dialog, and nothing in this class clears it.
     */
    private boolean pausedByUser = false;
    /**
     * While true, onCancelled skips its refresh. The pause handlers only ever set it to false.
     */
    private boolean cancelledByUser = false;

    private Activity activity;
    private ToastHelper toastHelper;

    public TranphoneDownloadLayout(Context context) {
        super(context);
        allowMobileData = true;
    }

    public TranphoneDownloadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        allowMobileData = true;
    }

    public TranphoneDownloadLayout(Context context, AttributeSet attrs,
                                   int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        allowMobileData = true;
    }

    @SuppressLint("NewApi")
    public TranphoneDownloadLayout(Context context, AttributeSet attrs,
                                   int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void initView() {

        // Inflates the layout chosen by FontResources straight into this view and tags the root
        // with its holder. setDownloadInfo needs viewHolder, so the holder is built here before
        // any entry can be set, and setDownloadInfo passes the entry to it later.
        final View container = LayoutInflater.from(context).inflate(FontResources.getInstance().
                getDownloadLayoutId(context), TranphoneDownloadLayout.this, true);
        viewHolder = new DownloadViewHolder(container,downloadInfo);
        container.setTag(viewHolder);
        toastHelper = new ToastHelper(context);
    }

    @Override
    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    @Override
    public void setProgress(int progress) {
        // Stored in the inherited progress field and mirrored on the progress button.
        this.progress = progress;


        viewHolder.progressButton.setProgress(this.progress);
    }

    private void setTextIfPresent(TextView view, String text) {
        if(view != null){
            view.setText(text);
        }
    }
    private void setTextResIfPresent(TextView view, int resId) {
        if(view != null){
            view.setText(resId);
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setActivityResume(boolean resumed) {
        this.resumed = resumed;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Requires initView to have run, because the entry is forwarded to the holder.
     */
    public void setDownloadInfo(FontDownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
        viewHolder.setEntity(downloadInfo);
    }

    private void onPermissionGranted() {
        startDownload();
    }

    private void startDownload(){
        // With write permission: check free space against fileSize, show the pause icon and the
        // entry's saved progress, then launch. Without it, permission is requested from activity,
        // and a full grant re-enters this method.
        PermissionManager pm =PermissionManager.getInstance();
        if (pm.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            setTextIfPresent(downloadButton,"");

            // Returns before the pause icon and progress change, so a failed space check leaves
            // the layout as it was.
            if (StorageSpaceChecker.getInstance().isSpaceInsufficient(fileSize)) {
                toastHelper.setMessage(context.getString(R.string.data_is_full)).show();
                return;
            }
            viewHolder.pauseButton.setVisibility(View.VISIBLE);
            setProgress(downloadInfo.getProgress());
            launchDownloadTask();
        } else {
            // In the result callback, result 1 (all granted) retries the download and any other
            // result shows the storage-access toast.
            pm.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionResultListener() {
                @Override
                public void onRequestPermissionsResult(int requestResult, String[] permissions, int[] grantResults) {
                    if (requestResult == 1) {
                        onPermissionGranted();
                    } else {
                        toastHelper.setMessage(context.getString(R.string.authorize_sd_card_access)).show();
                    }
                }
            });
        }

    }

    private void launchDownloadTask() {
        // A missing path, or one containing the text "null", is rebuilt as the locale's font
        // directory, then File.separator, then the file name.
        if (downloadInfo != null &&
                (downloadInfo.getFontPath() == null
                        || downloadInfo.getFontPath().contains("null"))) {
            String path = StorageUtil.
                    getFontDirectory(downloadInfo.getLocale()) + File.separator
                    + downloadInfo.getFileName();
            downloadInfo.setFontPath(path);
        }

        FontFileFinder finder = FontFileFinder.getInstance();
        if (downloadInfo != null && downloadInfo.getFileName() != null) {
            finder.simplifyFontName(downloadInfo.getFileName());
        }

        // Clearing resumed means an ERROR after this launch shows the failure toast.
        resumed = false;
        try {
            // viewHolder is the callback, so progress and results come back through its overrides
            // into refreshView.
            DownloadManager.getInstance().startDownload(
                    downloadInfo.getFontUrl(),
                    downloadInfo.getFontName(),
                    downloadInfo.getFileName(), downloadInfo.getFontId(),
                    downloadInfo.getFontPath(),
                    downloadInfo.isAutoResume(),
                    downloadInfo.isAutoRename(),
                    viewHolder);
        } catch (Exception e) {
            // A failure while starting is only printed, and startDownloadCallback.start() still
            // runs below.
            e.printStackTrace();
        }

        // Not null-checked, so setStartDownloadCallback must have been called before any launch.
        startDownloadCallback.start();
    }

    public void showMobileDataDialog() {
        // OK runs startDownload, which repeats the permission and space checks. Cancel only closes
        // the dialog.
        final MaterialDialog dialog = new MaterialDialog(context);
        dialog.setTitle(getResources().getString(R.string.use_font_title)).setMessage(
                getResources().getString(R.string.confirm_use_mobile_data))
                .setPositiveButton(getResources().getString(android.R.string.ok),
                        new MaterialDialog.OnPositiveClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i("DownloadManager", "showMobileDataDialog startDownload");
                                startDownload();
                            }
                        })
                .setNegativeButton(getResources().getString(android.R.string.cancel),
                        new MaterialDialog.OnNegativeClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }).show();
    }

    public void setStartDownloadCallback(StateListener callback) {
        this.startDownloadCallback = callback;
    }

    /**
     * Holds the bound views and receives download callbacks. fontEntity, inherited from
     * DownloadCallback, is the tracked entry, and each handler replaces it with DownloadManager's
     * copy under the same font path when one exists.
     */
    public class DownloadViewHolder extends DownloadCallback {
        @ViewInject(R.id.download_button)
        ProgressButton progressButton;

        @ViewInject(R.id.pause)
        ImageView pauseButton;
        @ViewInject(R.id.download)
        Button downloadButton;

        public DownloadViewHolder(View view, FontDownloadInfo downloadInfo) {
            super(view, downloadInfo);
        }

        @Event({R.id.download})
        private void startDownloadEvent(View view) {
            FontDownloadInfo latest =
                    DownloadManager.getInstance().findByPath(fontEntity.getFontPath());
            if (latest != null) {
                fontEntity = latest;
            }

            // Checks run in order: low storage, then any connection, then mobile data. The first
            // failing check shows its toast and stops.
            if (StorageSpaceChecker.getInstance().isLowStorage()) {
                toastHelper.setMessage(context.getString(R.string.toast_sdcard_insufficient_space)).show();
                return;
            }

            state = fontEntity.getState();

            if (!NetworkStateChecker.isNetworkConnected(context)) {
                toastHelper.setMessage(context.getString(R.string.no_network_massage)).show();
                return;
            }
            // With allowMobileData true on mobile data, the confirmation dialog appears. On other
            // connections, or when the flag is false, the download starts directly.
            if (allowMobileData && NetworkStateChecker.isMobileDataActive(context)) {
                Log.i("DownloadManager", "showMobileDataDialog");
                showMobileDataDialog();
            } else {
                startDownload();
            }
        }

        @Event({R.id.download_button})
        private void downloadEvent(View view) {
            FontDownloadInfo latest =
                    DownloadManager.getInstance().findByPath(fontEntity.getFontPath());
            if (latest != null) {
                fontEntity = latest;
            }
            state = fontEntity.getState();
            switch (state) {
                case WAITING:
                    break;
                case STARTED:
                    break;
                case STOPPED:
                    break;
                case ERROR:
                    break;
                case FINISHED:
                    break;

            }
        }

        /**
         * Toggles the download. STARTED stops it and marks the icon selected; STOPPED resumes it,
         * asking first on mobile data. Other states are ignored.
         */
        @Event({R.id.pause})
        private void pauseEvent(View view) {
            FontDownloadInfo latest =
                    DownloadManager.getInstance().findByPath(fontEntity.getFontPath());
            if (latest != null) {
                fontEntity = latest;
            }
            state = fontEntity.getState();

            switch (state) {
                case WAITING:
                    break;
                case STARTED:
                    cancelledByUser = false;
                    DownloadManager.getInstance().stopDownload(fontEntity);
                    viewHolder.pauseButton.setVisibility(View.VISIBLE);
                    // The selected icon is the paused look; refreshView's STOPPED case sets the
                    // same.
                    pauseButton.setSelected(true);
                    break;
                case FINISHED:
                    break;
                case STOPPED:
                    if(allowMobileData && NetworkStateChecker.isMobileDataActive(context)){
                        final MaterialDialog dialog = new MaterialDialog(context);
                        dialog.setTitle(getResources().getString(R.string.use_font_title)).setMessage(
                                getResources().getString(R.string.confirm_use_mobile_data))
                                .setPositiveButton(getResources().getString(android.R.string.ok),
                                        new MaterialDialog.OnPositiveClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Goes through startDownload rather than
                                                // launchDownloadTask, so permission and space are
                                                // checked again on resume.
                                                startDownload();
                                            }
                                        })
                                .setNegativeButton(getResources().getString(android.R.string.cancel),
                                        new MaterialDialog.OnNegativeClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                viewHolder.pauseButton.setVisibility(View.VISIBLE);
                                                pauseButton.setSelected(true);
                                                pausedByUser = true;
                                                cancelledByUser = false;
                                            }
                                        }).show();
                    } else {
                        // Resumes straight through launchDownloadTask, skipping the permission and
                        // space checks that startDownload performs.
                        viewHolder.pauseButton.setVisibility(View.VISIBLE);
                        cancelledByUser = false;
                        // Set before the launch, so onStarted for the resumed download skips its
                        // refresh.
                        pausedByUser = true;
                        launchDownloadTask();
                        pauseButton.setSelected(false);
                    }
                    break;

                case ERROR:
                    break;

            }
        }

        @Override
        public void onStarted() {
            if (!pausedByUser) refreshView();
        }

        @Override
        public void onFinished() {
            refreshView();
        }

        @Override
        public void onLoading(long total, long current) {
            // The byte counts are ignored, and refreshView reads progress from the stored entry
            // instead.
            refreshView();
        }

        @Override
        public void onSuccess(File file) {
            refreshView();
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            refreshView();

        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
            if (!cancelledByUser) refreshView();

        }

        /**
         * Reloads the entry and relaunches a STARTED download that has no live request. It then
         * lays out the controls per state: WAITING and ERROR show Download, STARTED and STOPPED
         * show the progress button with a percentage and the pause icon (selected only when
         * STOPPED), and FINISHED shows Use.
         */
        public void refreshView() {
            FontDownloadInfo info = DownloadManager.getInstance().findByPath(fontEntity.getFontPath());
            if (info != null) {
                DownloadHandler request = DownloadManager.getInstance().getRequest(info);
                // marked as started but without a running request: start it again
                if (info.getState() == DownloadState.STARTED &&
                        request == null) {
                    launchDownloadTask();
                }
                // launchDownloadTask above works on the outer downloadInfo, not on this reloaded
                // info.
                fontEntity = info;
            }

            state = fontEntity.getState();
            switch (state) {
                case WAITING:
                    pauseButton.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);
                    downloadButton.setText(getResources().getString(R.string.download));
                    progressButton.setVisibility(View.GONE);
                    setTextResIfPresent(progressButton,R.string.download);
                    setProgress(0);

                    break;
                case STARTED:
                    pauseButton.setSelected(false);
                    pauseButton.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.GONE);
                    progressButton.setVisibility(View.VISIBLE);
                    // Example: progress 37 shows "37%" on the button and fills it to 37.
                    setTextIfPresent(progressButton,fontEntity.getProgress()+"%");
                    setProgress(fontEntity.getProgress());
                    break;
                case FINISHED:

                    // A visible progress button with Download hidden means the last layout was
                    // STARTED or STOPPED. This case then hides the progress button, so the toast
                    // and finished() fire once per completion, not on every later refresh.
                    if(progressButton.getVisibility() == View.VISIBLE && (downloadButton.getVisibility() == View.GONE)){

                        toastHelper.setMessage(context.getString(R.string.download_complete)).show();
                        startDownloadCallback.finished();
                    }
                    pauseButton.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);
                    downloadButton.setText(getResources().getString(R.string.use));
                    progressButton.setVisibility(View.GONE);
                    progressButton.setClickable(true);
                    setProgress(fontEntity.getProgress());
                    break;
                case ERROR:
                    pauseButton.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);
                    downloadButton.setText(getResources().getString(R.string.download));
                    progressButton.setVisibility(View.GONE);
                    setTextResIfPresent(progressButton,R.string.download);
                    Log.i("DownloadManager",  "mResume:" + resumed);
                    // While resumed is true the failure toast is skipped; the next
                    // launchDownloadTask clears it.
                    if (!resumed) {
                        toastHelper.setMessage(context.getString(R.string.download_failed)).show();
                    }
                    break;
                case STOPPED:
                    pauseButton.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.GONE);
                    progressButton.setVisibility(View.VISIBLE);
                    pauseButton.setSelected(true);
                    progressButton.setText(fontEntity.getProgress() + "%");
                    setProgress(fontEntity.getProgress());
                    break;

            }
        }

        /**
         * Restores the Download label, hides the pause icon and clears progress. The visibility of
         * downloadButton and progressButton is left as it was.
         */
        public void resetView() {
            pauseButton.setVisibility(View.GONE);
            downloadButton.setText(getResources().getString(R.string.download));
            progressButton.setClickable(true);
            setTextResIfPresent(progressButton,R.string.download);
            setProgress(0);
        }

        /**
         * Resets the tracked entry to WAITING at 0% and clears the shown progress. Does nothing
         * when no entry is tracked.
         */
        public void markWaiting() {
            if (fontEntity != null) {
                fontEntity.setState(DownloadState.WAITING);
                fontEntity.setProgress(0);
                setProgress(0);
            }
        }

        /**
         * Lighter than refreshView: it updates only the progress button's text and fill, leaving
         * visibility and the pause icon alone. WAITING shows the Download label; otherwise, for
         * example, 42 shows "42%".
         */
        public void refreshProgress() {

            FontDownloadInfo latest =
                    DownloadManager.getInstance().findByPath(fontEntity.getFontPath());
            if (latest != null) {
                fontEntity = latest;
            }

            if (fontEntity.getState() == DownloadState.WAITING) {
                setTextResIfPresent(progressButton,R.string.download);
            } else {
                progressButton.setProgress(fontEntity.getProgress());
                setTextIfPresent(progressButton,fontEntity.getProgress()+"%");
            }
        }
    }
}
