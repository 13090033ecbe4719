/*
 * Runs the font download queue. The singleton opens the xUtils database when writing to storage is
 * permitted and loads the saved FontDownloadInfo rows into tasks. startDownload then reuses or
 * creates a row, wraps the caller's DownloadCallback in a DownloadHandler and starts an xUtils
 * HTTP GET on the shared executor. Running handlers are kept in requestMap, keyed by their entry,
 * and stopDownload and getRequest look them up there. While db is null, the update, lookup and
 * removal methods skip their database work; only startDownload opens the database itself.
 */
package com.transsion.fantasyfont.fonts.download;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.common.util.LogUtil;
import org.xutils.db.converter.ColumnConverterFactory;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

import com.transsion.fantasyfont.fonts.permission.PermissionManager;

/**
 * manager those download tasks
 * providing start download ,end download method
 */
public final class DownloadManager {

    /**
     * Volatile, so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile DownloadManager instance;

    /**
     * All downloads share one xUtils priority pool of 30 threads, which takes tasks first in,
     * first out.
     */
    private final Executor executor = new PriorityExecutor(30, true);
    /**
     * Every known entry in display order. It is loaded from the database in the constructor and
     * kept current by startDownload and removeDownload.
     */
    private final List<FontDownloadInfo> tasks = new ArrayList<>();
    /**
     * Maps each entry to its running handler. startDownload either reuses that handler or cancels
     * it, and stopDownload cancels through it.
     */
    private final ConcurrentHashMap<FontDownloadInfo, DownloadHandler> requestMap = new ConcurrentHashMap<>(5);

    private DbManager db;

    /**
     * Static, and refreshed on every getInstance call before any new instance is built. The
     * constructor reads it to decide whether to open the database.
     */
    private static boolean sStoragePermitted;

    private DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
            .setDbName("magicfons") // 创建数据库的名称
            .setDbVersion(3)
            .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                @Override
                public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                    try {
                        List<FontDownloadInfo> entities = db.selector(FontDownloadInfo.class)
                                .findAll();
                        if (entities == null) {
                            return;
                        }
                        int size = entities.size();
                        if (size == 0) {
                            return;
                        }
                        db.dropTable(FontDownloadInfo.class);
                        db.save(entities);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }

                }
            });

    static {
        // Must run before any DownloadState column is read or written, so it sits in the static
        // block that runs when the class loads.
        ColumnConverterFactory.registerColumnConverter(DownloadState.class, new DownloadStateConverter());
    }

    private DownloadManager() {
        // Without storage permission, db stays null and tasks stays empty until startDownload
        // opens the database.
        if (sStoragePermitted) {
            db = x.getDb(daoConfig);
            try {
                List<FontDownloadInfo> infos = db.selector(FontDownloadInfo.class).findAll();
                if (infos != null) {
                    Iterator<FontDownloadInfo> iterator = infos.iterator();
                    while (iterator.hasNext()) {
                        FontDownloadInfo info = iterator.next();
                        // An entry whose state value is below FINISHED's was interrupted by the
                        // previous run. It is shown as WAITING; the change is made only in memory,
                        // not written back.
                        if (info.getState().getValue() < DownloadState.FINISHED.getValue()) {
                            info.setState(DownloadState.WAITING);
                        }
                        tasks.add(info);
                    }
                }
            } catch (DbException e) {
                LogUtil.e(e.getMessage(), e);
            }
        }

    }

    public static DownloadManager getInstance() {
        sStoragePermitted = PermissionManager.getInstance()
                .isGranted(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The instance is rebuilt when none exists, or when permission is now granted but the
        // database file is missing. For example, an instance first built without permission has db
        // null; after the permission is granted, the next call builds a fresh one that opens the
        // database. The check is repeated inside the lock, because another thread may have rebuilt
        // the instance in the meantime.
        if (instance == null
                || (!x.app().getDatabasePath("magicfons").exists()
                && sStoragePermitted)) {
            synchronized (DownloadManager.class) {
                if (instance == null
                        || (!x.app().getDatabasePath("magicfons").exists()
                        && sStoragePermitted)) {
                    Log.i("DownloadManager", "new DownloadManager()");
                    instance = new DownloadManager();

                }
            }
        }
        return instance;
    }

    public void updateEntity(FontDownloadInfo entity) throws DbException {
        if (db != null) {
            db.update(entity);
        }
    }

    /**
     * Returns an empty new entry when db is null or the query throws, and the query's result,
     * which may be null, when nothing matches the path.
     */
    public FontDownloadInfo findByPath(String path) {
        FontDownloadInfo info = new FontDownloadInfo();
        try {
            if (db != null) {
                info =
                db.selector(FontDownloadInfo.class).where("font_path", "=", path).findFirst();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Synchronized, so that the lookup, the handler swap and the updates to requestMap and tasks
     * happen as one step per call.
     */
    public synchronized void startDownload(String url, String fontName, String fileName, String fontId, String target, boolean autoResume, boolean autoRename, DownloadCallback callbackHandler) throws DbException {

        if (db == null) {
            db = x.getDb(daoConfig);
        }

        // Turns the target into an absolute path so that it matches the font_path stored by
        // earlier calls; a relative and an absolute spelling of one file would otherwise create
        // two rows.
        target = new File(target).getAbsolutePath();

        Log.i("DownloadManager", "startDownload -> db = " + db);
        FontDownloadInfo info = db.selector(FontDownloadInfo.class)
                .where("font_name", "=", fontName)
                .and("font_path", "=", target)
                .findFirst();

        if (info != null) {
            // A finished entry whose file still exists is not downloaded again, and neither is a
            // finished entry with no stored path. Only a finished entry whose file has gone is
            // queued again.
            if (info.getState() == DownloadState.FINISHED) {
                if (info.getFontPath() == null) {
                    return;
                }
                File file = new File(info.getFontPath());
                if (file.exists()) {
                    return;
                }
                info.setState(DownloadState.WAITING);

            } else {
                info.setState(DownloadState.WAITING);
            }

            final DownloadHandler handler = requestMap.get(info);
            // If a request for this entry is still running and accepts the new callback, it simply
            // keeps going. Otherwise it is cancelled before a fresh request replaces it.
            if (handler != null) {
                if (callbackHandler == null) {
                    callbackHandler = new DownloadCallbackAdapter(null, info);
                }
                if (handler.switchViewHolder(callbackHandler)) {
                    return;
                } else {
                    handler.cancel();
                }
            }

        } else {

            info = new FontDownloadInfo();
            info.setFontId(fontId);
            info.setFontUrl(url);
            info.setFontName(fontName);
            info.setFileName(fileName);
            info.setFontPath(target);
            info.setAutoRename(autoRename);
            info.setAutoResume(autoResume);
            // saveBindingId inserts the row and writes the generated id back into info, so later
            // updates and deletes find it.
            db.saveBindingId(info);
        }

        // A missing callback is replaced by a DownloadCallbackAdapter bound to the entry, so the
        // handler always has a view holder to report to.
        DownloadCallback viewHolder = callbackHandler;
        if (viewHolder == null) {
            viewHolder = new DownloadCallbackAdapter(null, info);
        } else {
            viewHolder.setEntity(info);
        }

        final DownloadHandler downloadHandler = new DownloadHandler(viewHolder);
        downloadHandler.setDownloadManager(this);
        downloadHandler.switchViewHolder(viewHolder);

        final RequestParams params = new RequestParams(url);
        params.setAutoResume(info.isAutoResume());
        params.setAutoRename(info.isAutoRename());
        // The response is written straight to the entry's font path. autoResume lets an
        // interrupted file continue rather than restart.
        params.setSaveFilePath(info.getFontPath());
        params.setExecutor(executor);
        params.setCancelFast(true);

        Callback.Cancelable cancelable = x.http().get(params, downloadHandler);
        // The cancelable is handed to the handler before it is stored in requestMap, so that
        // stopDownload can cancel the HTTP request through the handler.
        downloadHandler.setCancelable(cancelable);
        requestMap.put(info, downloadHandler);

        // An equal entry already in the list is replaced by this instance at the same index; the
        // list keeps its order and holds the object that the handler now updates.
        if (tasks.contains(info)) {
            int index = tasks.indexOf(info);
            tasks.remove(info);
            tasks.add(index, info);
        } else {
            tasks.add(info);
        }
    }

    public DownloadHandler getRequest(FontDownloadInfo info) {
        return requestMap.get(info);
    }

    public void stopDownload(FontDownloadInfo info) {
        // The stored DownloadHandler is itself a Callback.Cancelable, so a running request is
        // stopped through it. With no running request, the entry is marked STOPPED and the change
        // is saved directly.
        Callback.Cancelable cancelable = requestMap.get(info);
        if (cancelable != null) {
            cancelable.cancel();

        } else {
            Log.d("DownloadManager", "stopDownload -> cancelable = null");
            info.setState(DownloadState.STOPPED);
            try {
                if (db != null) {
                    db.update(info);
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    public void removeDownload(FontDownloadInfo info) {
        // The row is deleted first, then any running request is stopped, and finally the entry
        // leaves the in-memory list. A DbException only logs and does not block the other two
        // steps.
        try {
            if (db != null) {
                db.delete(info);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        stopDownload(info);
        tasks.remove(info);
    }
}
