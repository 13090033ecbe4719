/*
 * Shows the detail page for one font passed in the launch extras: its name, size, version, a
 * coloured preview, and either a download panel or a use button, depending on whether the font
 * file is on disk. onCreate reads the extras, reuses or builds an entry in the shared
 * DownloadManager and binds views. onResume reattaches the download panel and decides again which
 * controls show. Download broadcasts check a finished file and reject it unless it parses as a
 * font of about the declared size. Applying passes storage, permission and confirm steps before a
 * view intent hands the file path to the font URI handler.
 */
package com.transsion.fantasyfont.fonts.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.data.FontDownloader;
import com.transsion.fantasyfont.data.FontFile;
import com.transsion.fantasyfont.data.FontFileProgressListener;
import com.transsion.fantasyfont.fonts.ThemeColors;
import com.transsion.fantasyfont.fonts.analytics.FontAnalytics;
import com.transsion.fantasyfont.fonts.application.MagicFontApp;
import com.transsion.fantasyfont.fonts.callback.StateListener;
import com.transsion.fantasyfont.fonts.download.DownloadManager;
import com.transsion.fantasyfont.fonts.download.DownloadState;
import com.transsion.fantasyfont.fonts.download.FontDownloadInfo;
import com.transsion.fantasyfont.fonts.network.NetworkStateChecker;
import com.transsion.fantasyfont.fonts.permission.PermissionManager;
import com.transsion.fantasyfont.fonts.permission.PermissionResultListener;
import com.transsion.fantasyfont.fonts.storage.StorageUtil;
import com.transsion.fantasyfont.fonts.ui.MaterialDialog;
import com.transsion.fantasyfont.fonts.ui.NavigationBarHelper;
import com.transsion.fantasyfont.fonts.ui.TranphoneDownloadLayout;
import com.transsion.fantasyfont.fonts.ui.ToastHelper;
import com.transsion.fantasyfont.fonts.ui.WordTextView;
import com.transsion.fantasyfont.fonts.util.FontApplyRecorder;
import com.transsion.fantasyfont.fonts.util.FontFileFinder;
import com.transsion.fantasyfont.fonts.util.FontFileParser;
import com.transsion.fantasyfont.fonts.util.FontNames;
import com.transsion.fantasyfont.fonts.util.StorageSpaceChecker;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import org.xutils.x;

/**
 * The activity is the click listener for its own views and the StateListener that the download
 * panel calls when a download starts and finishes.
 */
public class FontActivity extends BaseActivity implements View.OnClickListener, StateListener {

    /**
     * Font shown by this page, read from the "tag" extra; most methods skip their work or return
     * early when it is null.
     */
    private FontFile fontItem;

    /**
     * Copied from the font in setupView; when it is null, updatePreview replaces the preview words
     * with a default sample string.
     */
    private String fontId = null;

    /**
     * Caller package from the "frompack" extra; when non-empty, the apply intent is limited to
     * that package.
     */
    private String fromPackage;

    private Button useButton;
    private Button deleteButton;

    /**
     * Palette index from the extras, -1 when absent; any value of zero or more takes precedence
     * over viewPosition, which defaults to 4.
     */
    private int colorId;
    private int viewPosition;

    /**
     * Main-looper handler with three codes: 0 polls whether this font has become the selected one,
     * 1 closes the page, and 2 shows the success toast.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Each handled poll counts one attempt, and pending polls are dropped so only
                    // one retry chain is ever queued.
                    retryCount++;
                    handler.removeMessages(0);
                    if (fontItem != null && fontItem.getFileName() != null) {
                        // The font counts as selected when the selected font name is a substring
                        // of this font's file name.
                        if (fontItem.getFileName().contains(FontNames.getSelectedFontName())) {
                            updateViewVisibility();
                            retryCount = 0;
                        } else if (retryCount < 8) {
                            handler.sendEmptyMessageDelayed(0, 200);
                        } else {
                            //clear count
                            retryCount = 0;
                        }
                    }
                    break;
                // Queued by the system receiver 500 ms after a repeated home-key press.
                case 1:
                    finish();
                    break;
                case 2:
                    if (tipToast != null) {
                        tipToast.setMessage(getResources().getString(R.string.used_success)).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private ToastHelper tipToast;
    private TranphoneDownloadLayout downloadLayout;
    private TranphoneDownloadLayout.DownloadViewHolder downloadLayoutController;
    /**
     * Poll attempts for message 0; reset on resume, on pause, on success and when polling gives
     * up.
     */
    private int retryCount;
    /**
     * Expected location of the full font file, the font locale's directory plus the file name; it
     * is also the key used to look up entries in the DownloadManager.
     */
    private String fontPath;
    private DownloadManager downloadManager;
    /**
     * Entry shown by the download panel: an existing manager entry for fontPath, or a fresh
     * waiting one.
     */
    private FontDownloadInfo downloadTask;
    private WordTextView wordTextLayout;
    private ScrollView scrollLayout;
    private FontFileFinder fontFileFinder;

    /**
     * A second place a font file may exist; when it exists but the font's own file does not, the
     * page still offers the use button.
     */
    private File localFile;

    private String fontFamily;

    /**
     * Store prompt shown when nothing handles the apply intent; kept so onDestroy can dismiss it.
     */
    private MaterialDialog confirmDialog;
    private boolean resumeFlag = false;
    private String locale;
    private int localType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting this true overrides the field initializer, so the first home-key press after
        // opening schedules finish unless a recent-apps press has cleared the flag first.
        homePressed = true;
        Log.i("FontActivity", "FontActivity onCreate");
        x.Ext.init(getApplication());
        readIntentExtras(getIntent());
        // Created before setupView, so the preview load can show its toast.
        tipToast = new ToastHelper(getApplicationContext());
        // setupView depends on readIntentExtras having already set fontItem.
        setupView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("FontActivity", "FontActivity onResume");
        // Every return to the foreground starts the poll budget from zero.
        retryCount = 0;
        PermissionManager.getInstance().init(getApplicationContext());
        // The panel is given this activity, its resumed state and this activity as start-download
        // callback on every resume, which is how start and finished reach this page.
        if (downloadLayout != null) {
            downloadLayout.setActivity(this);
            downloadLayout.setActivityResume(true);
            downloadLayout.setStartDownloadCallback(this);
        }
        resumeFlag = false;
        // A download may have progressed or the selected font changed while paused, so progress is
        // redrawn and the visible controls decided again.
        refreshDownloadProgress();
        updateViewVisibility();
    }

    private void readIntentExtras(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                fontItem = (FontFile) bundle.getSerializable("tag");
                // Missing keys fall back to defaults: position 4, colour -1 (meaning use the
                // position) and local type 0; without "tag", fontItem stays null.
                viewPosition = bundle.getInt("view_position", 4);
                colorId = bundle.getInt("ColorId", -1);
                localType = bundle.getInt("local_type", 0);
                fromPackage = bundle.getString("frompack");
                Log.i("chuanyinads", "mLocalType:" + localType);
            }
        }
    }

    private void setupView() {
        PermissionManager.getInstance().init(getApplicationContext());
        // finish only schedules closing, so setup still runs and each later step checks fontItem
        // for null itself.
        if (fontItem == null) {
            finish();
        }
        if (fontItem != null) {
            locale = fontItem.getLocale();
        }
        setContentView(R.layout.activity_font);
        // Paired with unregisterSystemReceiver in onDestroy, one registration per activity
        // instance.
        registerSystemReceiver();
        FontFileFinder.getInstance().listFontFiles();
        if (fontItem != null) {
            fontId = fontItem.getId();
        }
        initFontFileFinder();
        // The download entry has to exist before bindViews, which hands it to the download panel.
        initDownloadTask();
        bindViews();
        // Receives download-success and download-change actions; released in onDestroy.
        IntentFilter downloadFilter = new IntentFilter("com.transsion.fantasyfont.downloadsuccess");
        downloadFilter.addAction("com.transsion.fantasyfont.downloadchange");
        registerReceiver(downloadReceiver, downloadFilter);
        if (fontItem != null && fontItem.getFileName() != null) {
            fontFamily = fontFileFinder.simplifyFontName(fontItem.getFileName());
        }
    }

    private void initFontFileFinder() {
        fontFileFinder = FontFileFinder.getInstance();
    }

    private void adjustButtonLayoutPadding() {
        // Bottom padding equal to the navigation bar height keeps the use button above the bar;
        // without a bar the layout is left unchanged.
        if (NavigationBarHelper.hasNavigationBar(getApplicationContext())) {
            LinearLayout buttonLayout = findViewById(R.id.use_button_layout);
            if (buttonLayout != null) {
                buttonLayout.setPadding(0, 0, 0, NavigationBarHelper.navigationBarHeight(getApplicationContext()));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the poll chain while the page is in the background; onResume starts a fresh count.
        retryCount = 0;
        if (handler != null) {
            handler.removeMessages(0);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("FontActivity", "onDestroy mReceiver:" + downloadReceiver);
        // Both receivers registered in setupView are released here, and the store prompt is closed
        // if still open so it does not outlive the activity.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
        }
        unregisterSystemReceiver();
    }

    /**
     * bind views
     */
    private void bindViews() {
        wordTextLayout = findViewById(R.id.word_text_layout);
        TextView nameView = wordTextLayout.getFontNameView();
        TextView sizeView = findViewById(R.id.size);
        TextView versionView = findViewById(R.id.version);
        useButton = findViewById(R.id.use);
        deleteButton = findViewById(R.id.delete);
        downloadLayout = findViewById(R.id.download_layout);
        if (fontItem != null) {
            if (downloadLayout != null) {
                downloadLayout.setFileSize(fontItem.getSize());
            }
        }
        // The panel keeps its controller as its view tag; this activity later uses it to refresh
        // progress and to reset the panel after a rejected download.
        downloadLayoutController = (TranphoneDownloadLayout.DownloadViewHolder) downloadLayout.getTag();

        if (wordTextLayout != null) {
            // The preview and delete views also get this listener, but onClick only has a case for
            // the use button.
            wordTextLayout.setOnClickListener(this);
        }
        if (useButton != null) {
            useButton.setOnClickListener(this);
        }
        if (deleteButton != null) {
            deleteButton.setOnClickListener(this);
        }

        String name = null;
        if (fontItem != null) {
            name = fontItem.getName();
        }
        if (name != null && nameView != null) {
            nameView.setText(name);
        }
        String versionText;
        String sizeText;
        DecimalFormat df = new DecimalFormat("##0.00");
        if (fontItem != null && fontItem.getSize() != null) {
            // Declared size in bytes is shown in megabytes with two decimals: "2097152" gives 2.00
            // and "1572864" gives 1.50.
            sizeText = getString(R.string.font_size) + df.format(Integer.parseInt(fontItem.getSize()) / 1024.0 / 1024.0);
            // For Spanish, every dot in the whole string, label included, becomes a comma, so
            // "1.50" shows as "1,50".
            if (Locale.getDefault().getLanguage() != null && Locale.getDefault().getLanguage().equals("es")) {
                if (sizeText != null && sizeText.contains(".")) {
                    sizeText = sizeText.replace(".", ",");
                }
            }
            if (sizeView != null) {
                sizeView.setText(sizeText + getString(R.string.size_unit));
            }
        }

        if (fontItem != null && fontItem.getVersion() != null) {
            versionText = fontItem.getVersion();
            // A "v" is added unless the version already contains a lowercase v: "1.2" becomes
            // "v1.2" and "v1.2" stays as it is.
            if (!versionText.contains("v")) {
                versionText = "v" + versionText;
            }
            if (versionView != null) {
                versionView.setText(getString(R.string.font_version) + versionText);
            }
        }

        // Ensures the panel receives an entry even if initDownloadTask made none; when fontItem is
        // null the new entry has its fields unset.
        if (downloadTask == null) {
            createDownloadTask();
        }
        if (downloadLayout != null) {
            if (downloadTask != null) {
                downloadLayout.setDownloadInfo(downloadTask);
            }
        }

        //get navigationbar height
        adjustButtonLayoutPadding();

        TextView title = findViewById(R.id.chuanyin_font_title);
        if (title != null) {
            if (fontItem != null && fontItem.getName() != null) {
                title.setText(fontItem.getName());
            }
        }

        // The name view inside the preview is hidden; the title bar shows the name instead.
        if (nameView != null) {
            nameView.setVisibility(View.INVISIBLE);
        }
        scrollLayout = findViewById(R.id.scroll_layout);
        TextView detailView = findViewById(R.id.font_detail);
        if (detailView != null) {
            detailView.setText(getResources().getString(R.string.details) + ": ");
        }
        //update preview words' data
        updatePreview();
    }

    private void initDownloadTask() {
        downloadManager = DownloadManager.getInstance();
        if (fontItem != null) {
            fontPath = StorageUtil.getFontDirectory(fontItem.getLocale()) +
                    File.separator + fontItem.getFileName();
            // Reusing the manager's entry for the same path lets the panel show a download that is
            // already under way.
            downloadTask = downloadManager.findByPath(fontPath);
            if (downloadTask == null || downloadTask.getFileName() == null) {
                createDownloadTask();
            } else if (!fontItem.exists() && downloadTask.getState() == DownloadState.FINISHED) {
                try {
                    downloadManager.removeDownload(downloadTask);
                    createDownloadTask();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * builds a new waiting download entry for the current font
     */
    private void createDownloadTask() {
        // The entry starts in WAITING with the font's locale, names, URL, target path and id; this
        // method does not add it to the manager.
        downloadTask = new FontDownloadInfo();
        if (downloadTask != null && fontItem != null) {
            downloadTask.setLocale(fontItem.getLocale());
            downloadTask.setFontName(fontItem.getName());
            downloadTask.setFileName(fontItem.getFileName());
            downloadTask.setFontUrl(fontItem.getURL());
            downloadTask.setFontPath(fontPath);
            downloadTask.setFontId(fontItem.getId());
            downloadTask.setState(DownloadState.WAITING);
            downloadTask.setAutoRename(false);
            downloadTask.setAutoResume(true);
        }
    }

    /**
     * update  preview data
     */
    private void updatePreview() {
        if (wordTextLayout != null) {
            List<TextView> wordTextViews = wordTextLayout.getWordTextViews();
            if (wordTextViews != null && wordTextViews.size() > 0) {
                for (TextView wordView : wordTextViews) {
                    // A colorId from the extras is taken modulo 8 for the text color as for the
                    // background. Without it, viewPosition modulo 8 picks both colors.
                    if (colorId >= 0) {
                        // For example colorId 11 picks index 3, while with no colorId the default
                        // position 4 picks index 4; the background below uses the same index.
                        wordView.setTextColor(ThemeColors.primaryColors[colorId % 8]);
                    } else {
                        wordView.setTextColor(ThemeColors.primaryColors[viewPosition % 8]);
                    }
                    if (fontId == null) {
                        wordView.setText(getResources().getString(R.string.famous_0));
                    }
                }
            }
        }
        //set layout background color
        if (scrollLayout != null) {
            if (colorId >= 0) {
                scrollLayout.setBackgroundColor(ThemeColors.secondaryColors[colorId % 8]);
            } else {
                scrollLayout.setBackgroundColor(ThemeColors.secondaryColors[viewPosition % 8]);
            }
        }

        try {
            // Preference order: the full font file if present, then the smaller preview file once
            // write permission is held, otherwise a permission request first.
            if (fontItem != null && fontItem.exists()) {
                if (wordTextLayout != null) {
                    wordTextLayout.setTypeface(Typeface.createFromFile(fontItem.getFile()));
                }
            } else {
                // Only write permission is checked, but the request asks for both read and write.
                if (PermissionManager.getInstance().isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    loadPreviewFont();
                } else {
                    PermissionManager.getInstance().requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionResultListener() {
                        @Override
                        public void onRequestPermissionsResult(int requestResult, String[] permissions, int[] grantResults) {
                            // Only result 1 (all granted) loads the preview; any other result
                            // shows the storage access hint.
                            if (requestResult == 1) {
                                loadPreviewFont();
                            } else {
                                if (tipToast != null) {
                                    tipToast.setMessage(getResources().getString(R.string
                                            .authorize_sd_card_access)).show();
                                }
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Failures such as an unreadable font file end here, leaving the preview in its
            // default typeface.
            e.printStackTrace();
        }
    }

    /**
     * Handles broadcasts from the download layer: success triggers validation of the finished
     * file, change triggers a progress redraw.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.transsion.fantasyfont.downloadsuccess".equals(intent.getAction())) {
                Log.i("FontActivity", "downloadsuccess");
                if (fontItem != null && fontItem.getFile() != null) {
                    FontFileParser parser = new FontFileParser();
                    Log.i("FontActivity", "file exit ? " + fontItem.exists());
                    FontAnalytics.getInstance(MagicFontApp.getAppContext()).logFontDownload(fontItem.getId());
                    String path = fontItem.getFile().getPath();
                    // A path rejected by isValidFontPath ends handling quietly, leaving the file
                    // and the views as they are.
                    if (!FontNames.isValidFontPath(path)) {
                        return;
                    }
                    File file = new File(path);
                    try {
                        parser.parse(file.getAbsolutePath());
                        long actualSize = file.length();
                        // A non-numeric declared size throws here and leads to rejection in the
                        // catch below.
                        long normalSize = Long.parseLong(fontItem.getSize());
                        Log.d("FontActivity", "getFontName:" + parser.getFontName());
                        Log.d("FontActivity", "getVersion:" + parser.getVersion());
                        Log.d("FontActivity", "actualSize:" + actualSize);
                        Log.d("FontActivity", "normalSize:" + normalSize);
                        // The file is rejected if it has no font name or version, or if it falls
                        // more than 100 bytes short: with a declared 50000, 49899 is rejected and
                        // 49900 passes; larger files always pass on size.
                        if (parser.getFontName() == null || parser.getVersion() == null || actualSize < normalSize - 100) {
                            rejectDownload(file);
                            return;
                        } else {
                            // A valid file switches the page from the download panel to the use
                            // button.
                            updateViewVisibility();
                        }
                    } catch (IOException | NumberFormatException e) {
                        // A file that cannot be read as a font, or a font with no declared size
                        // to check it against, is rejected the same way.
                        e.printStackTrace();
                        rejectDownload(file);
                    }
                }
            } else if ("com.transsion.fantasyfont.downloadchange".equals(intent.getAction())) {
                Log.i("FontActivity", "downloadchange");
                if (downloadLayoutController != null) {
                    // Progress changes only redraw the panel; visibility is not re-evaluated here.
                    downloadLayoutController.refreshProgress();
                }
            }
        }
    };

    /**
     * Deletes the file first so that updateViewVisibility sees it missing and shows the download
     * panel again; the manager entry for the task's path is removed so a later attempt starts
     * fresh, and the panel returns to its waiting state.
     */
    private void rejectDownload(File file) {
        file.delete();
        FontDownloadInfo task = downloadManager.findByPath(downloadTask.getFontPath());
        if (task != null) {
            try {
                downloadManager.removeDownload(task);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        updateViewVisibility();
        if (downloadLayoutController != null) {
            downloadLayoutController.resetView();
            downloadLayoutController.markWaiting();
        }
        if (tipToast != null) {
            tipToast.setMessage(getString(R.string.file_isnot_exsits)).show();
        }
    }

    private void refreshDownloadProgress() {
        if (downloadLayoutController != null) {
            downloadLayoutController.refreshView();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.use:
                // Low storage blocks applying with a toast; otherwise permission is checked next.
                if (StorageSpaceChecker.getInstance().isLowStorage()) {
                    if (tipToast != null) {
                        tipToast.setMessage(getString(R.string.data_is_full)).show();
                    }
                } else {
                    ensureStoragePermission();
                }
                break;
        }
    }

    private void ensureStoragePermission() {
        // Only read permission is checked here, and result 1 from the request means all were
        // granted, as in updatePreview.
        if (PermissionManager.getInstance().isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showUseConfirmDialog();
        } else {
            PermissionManager.getInstance().requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionResultListener() {
                @Override
                public void onRequestPermissionsResult(int requestResult, String[] permissions, int[] grantResults) {
                    if (requestResult == 1) {
                        showUseConfirmDialog();
                    } else {
                        if (tipToast != null) {
                            tipToast.setMessage(getString(R.string.authorize_sd_card_access)).show();
                        }
                    }
                }
            });
        }
    }

    private void showUseConfirmDialog() {
        new MaterialDialog(this)
                .setTitle(getResources().getString(R.string.use_font_title))
                .setMessage(getResources().getString(R.string.use_font_massage))
                .setPositiveButton(getResources().getString(android.R.string.ok),
                        new MaterialDialog.OnPositiveClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only the positive button leads on to applying; the negative
                                // button's listener does nothing.
                                markAndApplyFont();
                            }
                        })
                .setNegativeButton(getResources().getString(android.R.string.cancel),
                        new MaterialDialog.OnNegativeClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }).show();
    }

    private void markAndApplyFont() {
        // Applying needs a font whose file exists; otherwise the tap ends here with no message.
        if (fontItem == null
                || fontItem.getFile() == null) {
            return;
        }
        if (fontItem != null && fontItem.exists()) {
            String filePath = fontItem.getFile().getAbsolutePath();
            // Analytics is logged before the intent is resolved, so it is also logged when the
            // store prompt appears instead.
            FontAnalytics.getInstance(MagicFontApp.getAppContext()).logFontApply(fontItem.getId());
            applyFontFromPath(filePath);
        }
    }

    private void applyFontFromPath(String fontPath) {
        // The path is appended unencoded as the fontPath query value of the font-apply URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fontprotocol://font_apply_activity?fontPath=" + fontPath));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking resolveActivity first avoids the ActivityNotFoundException that startActivity
        // throws when nothing handles the intent.
        if (intent.resolveActivity(getPackageManager()) != null) {
            // The package limit is set after the resolve check, so the check accepts a handler in
            // any package.
            if (!TextUtils.isEmpty(fromPackage)) {
                intent.setPackage(fromPackage);
            }
            startActivity(intent);
            // Only after launching is the path recorded, the shared applied flag set, and the
            // applied action broadcast to in-process listeners through LocalBroadcastManager.
            FontApplyRecorder.getInstance().recordApply(fontPath);
            FontApplyRecorder.applied = true;
            Intent appliedIntent = new Intent("com.transsion.fantasyfont.ACTION_FONT_APPLIED");
            LocalBroadcastManager.getInstance(this).sendBroadcast(appliedIntent);
        } else {
            // With no handler, a prompt offers the launcher's store listing; it is kept in
            // confirmDialog so onDestroy can close it.
            confirmDialog = new MaterialDialog(this)
                    .setTitle(getResources().getString(R.string.use_font_title))
                    .setMessage(getResources().getString(R.string.jump_launcher_gp))
                    .setPositiveButton(getResources().getString(android.R.string.ok),
                            new MaterialDialog.OnPositiveClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openStoreListing(FontActivity.this, "com.transsion.XOSLauncher");
                                }
                            })
                    .setNegativeButton(getResources().getString(android.R.string.cancel),
                            null);
            confirmDialog.show();
        }
    }

    /**
     * Opens the store listing for the given package; an empty name does nothing, and any
     * exception, such as no store app installed, is ignored.
     */
    public void openStoreListing(Context context, String appPackageName) {
        try {
            if (!TextUtils.isEmpty(appPackageName)) {
                Uri uri = Uri.parse("market://details?id=" + appPackageName);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.setPackage("com.android.vending");
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(goToMarket);
            }
        } catch (Exception anfe) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Three cases set the use button: this font is selected, or a local file holds the selected
     * font, both show "in use" and disable it; otherwise it is clickable as "use".
     */
    private void updateUseButtonState() {
        if (fontItem != null && fontItem.getFileName() != null
                && fontItem.getFileName().contains(FontNames.getSelectedFontName())) {
            //update  use button
            if (useButton != null) {
                useButton.setClickable(false);
                useButton.setText(R.string.useing);
                useButton.setBackgroundResource(R.drawable.used_btn_bg);
            }
            if (deleteButton != null) {
                deleteButton.setVisibility(View.GONE);
            }
        } else if (localFile != null && localFile.exists()) {
            // The selected font is matched by substring against the name derived from the local
            // file.
            if (FontNames.getNameFromFile(localFile).contains(FontNames.getSelectedFontName())) {
                if (useButton != null) {
                    useButton.setClickable(false);
                    useButton.setText(R.string.useing);
                    useButton.setBackgroundResource(R.drawable.used_btn_bg);
                }
                if (deleteButton != null) {
                    deleteButton.setVisibility(View.GONE);
                }
            } else {
                if (useButton != null) {
                    useButton.setClickable(true);
                    useButton.setText(R.string.use);
                    useButton.setBackgroundResource(R.drawable.download_use_btn_bg);
                }
                if (deleteButton != null) {
                    deleteButton.setVisibility(View.GONE);
                }
            }
        } else {
            if (useButton != null) {
                useButton.setClickable(true);
                useButton.setText(R.string.use);
                useButton.setBackgroundResource(R.drawable.download_use_btn_bg);
            }
            if (deleteButton != null) {
                if (fontItem != null && fontItem.getFile() != null && fontItem.getFile().getPath()
                        != null && fontItem.getFile().getPath().contains("Fantasyfont/download/fonts/")) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
            }
        }
        // Whichever branch ran, the delete button ends up GONE.
        if (deleteButton != null) {
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * update view visibility
     */
    private void updateViewVisibility() {
        // The font's own file is checked first, then localFile; with neither, only the download
        // panel shows.
        if (fontItem != null && fontItem.exists()) {
            if (useButton != null) {
                useButton.setVisibility(View.VISIBLE);
            }
            if (downloadLayout != null) {
                downloadLayout.setVisibility(View.GONE);
            }
            updateUseButtonState();
        } else if (localFile != null && localFile.exists()) {
            if (useButton != null) {
                useButton.setVisibility(View.VISIBLE);
            }
            if (deleteButton != null) {
                deleteButton.setVisibility(View.GONE);
            }
            if (downloadLayout != null) {
                downloadLayout.setVisibility(View.GONE);
            }
            updateUseButtonState();
        } else {
            if (useButton != null) {
                useButton.setVisibility(View.GONE);
            }
            if (deleteButton != null) {
                deleteButton.setVisibility(View.GONE);
            }
            if (downloadLayout != null) {
                downloadLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadPreviewFont() {
        if (fontItem == null || fontItem.getFileName() == null) {
            return;
        }
        // The preview uses the font's smaller sub-file rather than the full font.
        File destFile = fontItem.getSubFile();
        if (destFile.exists()) {
            try {
                if (wordTextLayout != null) {
                    wordTextLayout.setTypeface(Typeface.createFromFile(destFile));
                }
                // Returns only once the typeface is set; if loading the cached file throws,
                // control falls through and the file is fetched again.
                return;
            } catch (Exception e) {
                Log.e("FontActivity", e.toString());
            }
        }

        // Without a connection the user gets a toast and the preview keeps its default typeface.
        if (!NetworkStateChecker.isNetworkConnected(this)) {
            if (tipToast != null) {
                tipToast.setMessage(getResources().getString(R.string.check_network)).show();
            }
            return;
        } else {
            //download
            final FontFile fontFile = new FontFile();
            fontFile.setSubFile(destFile);
            if (fontItem.getSubURL() != null) {
                fontFile.setSubURL(fontItem.getSubURL());
            }
            if (fontItem.getSize() != null) {
                fontFile.setSize(fontItem.getSize());
            }
            // Only success is acted on; progress and errors are ignored, so a failed preview
            // download leaves the default typeface without a message.
            FontDownloader.download(
                    fontFile, new FontFileProgressListener() {
                        @Override
                        public void onSuccess(int tag) {
                            try {
                                if (wordTextLayout != null) {
                                    wordTextLayout.setTypeface(Typeface.createFromFile(fontFile.getSubFile()));
                                }
                            } catch (Exception e) {
                                Log.e("FontActivity", e.toString());
                            }
                        }

                        @Override
                        public void onProgress(int tag,
                                               long totalSize, long downloadedSize, int status) {
                        }

                        @Override
                        public void onError(int tag, int errorType, String msg) {
                        }
                    });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are forwarded to PermissionManager, which delivers them to the listener passed
        // to requestPermissions.
        PermissionManager.getInstance().handleResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void start() {
        // Called by the download panel when a download starts.
        onFontChanged();
    }

    @Override
    public void finished() {
        // Posted to the main-looper handler so the typeface is set on the UI thread, whichever
        // thread calls finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The typeface is set only if the full font file exists once the download has
                // finished.
                if (fontItem != null && fontItem.exists() && wordTextLayout != null) {
                    wordTextLayout.setTypeface(Typeface.createFromFile(fontItem.getFile()));
                }
            }
        });
    }

    private void onFontChanged() {
    }


    private boolean homePressed = false;
    /**
     * Watches system-dialog closes and locale changes; registered in setupView.
     */
    private BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    Log.i("FontActivity", "reason:" + reason);
                    // A recent-apps press clears the flag, so the next home-key press only sets it
                    // again and the one after that closes the page.
                    if (reason.equals("recentapps")) {
                        homePressed = false;
                    }
                    if (reason.equals("homekey")) {
                        // With the flag already set, the press queues message 1, and the page
                        // finishes 500 ms later.
                        if (!homePressed) {
                            homePressed = true;
                        } else {
                            handler.sendEmptyMessageDelayed(1, 500);
                        }
                    }
                }
            }
            // Any locale change closes the page immediately.
            if (intent.getAction() != null && Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                Log.i("FontActivity", "android.intent.action.LOCALE_CHANGED");
                finish();
            }
        }
    };

    /**
     * Both actions go to one receiver, which checks the action of each broadcast it gets.
     */
    private void registerSystemReceiver() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(systemReceiver, intentFilter);
    }

    private void unregisterSystemReceiver() {
        if (systemReceiver != null) {
            unregisterReceiver(systemReceiver);
        }
    }
}
