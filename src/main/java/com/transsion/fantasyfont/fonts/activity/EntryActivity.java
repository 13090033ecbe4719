/*
 * Builds the UI only once storage read and write permission is held, then hands control to
 * subclasses through initViews, onReady and onFontChanged. onCreate runs checkPermissions. When
 * both permissions are already held, it shows the base layout with a progress bar and calls
 * onReady about a second later. Otherwise it shows a splash layout and asks for them, with a
 * settings-page fallback whose return arrives in onActivityResult. A receiver on the application
 * context, registered at the first resume and removed in onDestroy, reacts to font broadcasts,
 * locale changes and the home key.
 */
package com.transsion.fantasyfont.fonts.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.fonts.permission.PermissionManager;
import com.transsion.fantasyfont.fonts.permission.PermissionResultListener;
import com.transsion.fantasyfont.fonts.ui.ToastHelper;

public abstract class EntryActivity extends BaseActivity {

    /**
     * Value of the frompack intent extra, null when the launching intent lacks it.
     */
    protected String fromPackage;
    /**
     * The recentapps reason clears this flag, so the next home-key press only re-arms it instead
     * of finishing.
     */
    private boolean homeKeyPressed = false;
    ToastHelper toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromPackage = this.getIntent().getStringExtra("frompack");
        // Starting armed means the first home-key press after launch finishes the activity.
        homeKeyPressed = true;
        toast = new ToastHelper(this);
        checkPermissions();
    }

    boolean detailStarted = false;
    private boolean receiverRegistered = false;

    @Override
    protected void onResume() {
        super.onResume();
        detailStarted  = false;
        Log.i("EntryActivity", "EntryActivity onResume");
        IntentFilter filter = new IntentFilter("com.transsion.fantasyfont.downloadsuccess");
        filter.addAction("com.transsion.fantasyfont.usefont_success");
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Registered on the application context once, at the first resume, and onDestroy must
        // unregister from that same context.
        if (!receiverRegistered) {
            getApplicationContext().registerReceiver(systemReceiver, filter);
            receiverRegistered = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (systemReceiver != null) {
            getApplicationContext().unregisterReceiver(systemReceiver);
        }

        // The view references are only dropped here; none of them is assigned in this class.
        if (leftButton != null) {
            leftButton = null;
        }
        if (logoView != null) {
            logoView = null;
        }
        if (rightButton != null) {
            rightButton = null;
        }
        if (rootView != null) {
            rootView = null;
        }
        if (recyclerView != null) {
            recyclerView = null;
        }
    }
    /**
     * Stays registered while the activity is in the background, since nothing unregisters it
     * before onDestroy, so it also sees the home key and broadcasts sent while stopped.
     */
    private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            if ("com.transsion.fantasyfont.downloadsuccess".equals(intent.getAction())
                    || "com.transsion.fantasyfont.usefont_success".equals(intent.getAction())) {
                // Both the download-success and use-font-success actions lead to the subclass's
                // onFontChanged.
                onFontChanged();
            } else if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                Log.i("EntryActivity", intent.getAction());
                finish();
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                Log.i("EntryActivity","android.intent.action.ACTION_CLOSE_SYSTEM_DIALOGS");
                // The reason extra tells the home key apart from the recent-apps screen; without
                // it the broadcast is ignored.
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    Log.i("EntryActivity","reason:" + reason);
                    if (reason.equals("recentapps")) {
                        homeKeyPressed = false;
                    }
                    if (reason.equals("homekey")) {
                        // Trace: homeKeyPressed is true after onCreate, so a home press posts
                        // finish after 500 ms; after recentapps sets it false, the next home press
                        // only sets it true and the one after that finishes.
                        if (!homeKeyPressed) {
                            homeKeyPressed = true;
                        } else {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 500);
                        }
                    }
                }
            }
        }
    };

    /**
     * Package-visible view references for subclasses; this class only clears them in onDestroy.
     */
    RecyclerView recyclerView;
    View progressBarView;
    ImageButton leftButton;
    ImageView logoView;
    ImageButton rightButton;
    View rootView;

    /**
     * initViews runs after the layout is set so subclasses can look up its views, and the progress
     * bar is shown after that.
     */
    private void setupViews() {
        setContentView(R.layout.activity_base);
        initViews();
        showProgressBar();
    }

    private void showProgressBar() {
        progressBarView = findViewById(R.id.progressbar_view);
        ProgressBar progressBar = findViewById(R.id.show_progressbar);
        // findViewById returns null when the layout lacks either view, hence the separate checks.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (progressBarView != null) {
            progressBarView.setVisibility(View.VISIBLE);
        }
    }

    private void checkPermissions() {
        PermissionManager permissionManager = PermissionManager.getInstance();
        permissionManager.init(getApplicationContext());
        if (permissionManager.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)
                && permissionManager.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            setupViews();

            // Sleeps on a background thread rather than the UI thread, so the progress bar stays
            // visible for about a second before onReady runs back on the UI thread; if the sleep
            // is interrupted, onReady is never called.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(1000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onReady();
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else {
            setContentView(R.layout.splash_screen_layout);
            // The system's answer arrives in onRequestPermissionsResult, which passes it on to
            // PermissionManager.handleResult.
            permissionManager.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionResultListener() {
                @Override
                public void onRequestPermissionsResult(int requestResult, String[] permissions, int[] grantResults) {
                    // Stops at the first denial. An empty grantResults array (an interrupted
                    // request) is no grant, and the splash stays.
                    boolean success = grantResults.length > 0;
                    for (int i = 0; i < grantResults.length; ++i) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            success = false;
                            // After a denial, a false rationale flag means the system will not ask
                            // again, so a dialog offers the app's settings page; otherwise a toast
                            // explains and the activity finishes.
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(EntryActivity.this, permissions[i])) {
                                View materialDialog = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_material_dialog, null);
                                ((TextView) materialDialog.findViewById(R.id.message)).setText(getString(R.string.permissions));
                                materialDialog.findViewById(R.id.title).setVisibility(View.GONE);
                                Button cancelButton = materialDialog.findViewById(R.id.btn_n);
                                cancelButton.setText(getString(R.string.permissions_cancel));
                                cancelButton.setAllCaps(false);
                                cancelButton.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
                                Button okButton = materialDialog.findViewById(R.id.btn_p);
                                okButton.setText(getString(R.string.permissions_ok));
                                okButton.setAllCaps(false);
                                okButton.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
                                final AlertDialog dialog = new AlertDialog.Builder(EntryActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).create();
                                if (dialog != null) {
                                    // Not cancelable, so only the two buttons close the dialog.
                                    dialog.setCancelable(false);
                                    dialog.show();
                                    // The custom view is set after show() because the AlertDialog
                                    // installs its own layout when first shown, which would
                                    // replace a view set earlier.
                                    dialog.getWindow().setContentView(materialDialog);
                                    dialog.getWindow().findViewById(R.id.btn_p).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
                                            // Request code 0 is the one onActivityResult checks to
                                            // test the permissions again on return.
                                            startActivityForResult(intent, 0);
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.getWindow().findViewById(R.id.btn_n).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });
                                }
                            } else {
                                if (toast != null) {
                                    toast.setMessage(getResources().getString(R.string.authorize_sd_card_access)).show();
                                }
                                finish();
                            }
                            // Leaving at the first denial keeps to one dialog or toast even when
                            // both permissions were refused.
                            break;
                        }
                    }
                    if (success) {
                        // Unlike the already-granted path, onReady runs at once here, without the
                        // one-second progress delay.
                        setupViews();
                        onReady();
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager.getInstance().handleResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the return from the settings page opened by the permission dialog is handled; both
        // permissions must now be held, otherwise the activity finishes.
        if (requestCode == 0) {
            if (PermissionManager.getInstance().isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)
                    && PermissionManager.getInstance().isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                setupViews();
                onReady();
            } else {
                if (toast != null) {
                    toast.setMessage(getResources().getString(R.string.authorize_sd_card_access)).show();
                }
                finish();
            }
        }
    }

    /**
     * Called once the UI is built and storage permission is held.
     */
    protected abstract void onReady();

    /**
     * Called right after setContentView of the base layout and before the progress bar is shown.
     */
    protected abstract void initViews();

    /**
     * Called from the system receiver when a font download or font use success is broadcast.
     */
    protected abstract void onFontChanged();
}
