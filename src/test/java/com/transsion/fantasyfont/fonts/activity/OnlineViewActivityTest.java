/*
 * Drives the manifest's launcher activity, an OnlineViewActivity, through the storage permission
 * gate, the font grid and the broadcasts it reacts to. launcher only creates the activity, so a
 * test can look at it before the rest of the lifecycle; start runs that lifecycle, and
 * startGranted grants storage first. awaitGrid and awaitPreviews poll the main looper until the
 * service's list and the preview typefaces reach the views. answerStorage and tap replay the
 * system's permission answer and a finger tap.
 */
package com.transsion.fantasyfont.fonts.activity;

import static com.transsion.fantasyfont.fonts.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.data.FontDownloader;
import com.transsion.fantasyfont.data.FontFile;
import com.transsion.fantasyfont.data.FontProgressListener;
import com.transsion.fantasyfont.fonts.TestSupport;
import com.transsion.fantasyfont.fonts.ThemeColors;
import com.transsion.fantasyfont.fonts.adapter.FontItemHolder;
import com.transsion.fantasyfont.fonts.permission.PermissionManager;
import com.transsion.fantasyfont.fonts.util.FontPrefs;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The storage permission gate, the online font grid and opening a font: the manifest's launcher run
 * against the stand-in font service. LEGACY graphics: a typeface there names the file it came from.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class OnlineViewActivityTest {
    /**
     * The test machine's font directory: the grid is expected to list every .ttf file in it, and
     * files are copied from it to pose as finished downloads.
     */
    private static final String DEJAVU = "/usr/share/fonts/truetype/dejavu";
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Total, free and available storage are all 100000 blocks, so no space check fails.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
    }

    /** The manifest's launcher, only created; the caller runs the rest of the lifecycle. */
    private ActivityController<? extends OnlineViewActivity> launcher(String fromPackage) throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // frompack is added only when given, so a launch without a caller has no such extra, as
        // the last test checks.
        if (fromPackage != null) launch.putExtra("frompack", fromPackage);
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(OnlineViewActivity.class), launch).create();
    }

    private ActivityController<? extends OnlineViewActivity> start(String fromPackage) throws Exception {
        // postCreate(null) passes no saved state.
        return launcher(fromPackage).start().postCreate(null).resume().visible();
    }

    private ActivityController<? extends OnlineViewActivity> startGranted(String fromPackage) throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        return start(fromPackage);
    }

    private static void idleFor(long ms) {
        // idleFor moves the main looper's clock forward and runs what falls due, for delays the
        // activity posts; unlike idleUntil it does not wait on real background threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for the grid loaded from the service and laid out, the progress hidden. */
    private static RecyclerView awaitGrid(Activity activity) {
        idleUntil("the font grid", () -> {
            RecyclerView grid = activity.findViewById(R.id.fonts_show_container);
            // A null grid means the stub has not been inflated yet, so the check keeps polling.
            return grid != null && grid.getVisibility() == View.VISIBLE && grid.getChildCount() > 0
                    && activity.findViewById(R.id.progressbar_view).getVisibility() == View.GONE;
        });
        return activity.findViewById(R.id.fonts_show_container);
    }

    /** Waits until every shown name is drawn in the typeface of its downloaded preview file. */
    private static void awaitPreviews(RecyclerView grid) {
        idleUntil("names in their preview typefaces", () -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                FontItemHolder holder = holder(grid.getChildAt(i));
                Typeface typeface = holder.nameText.getTypeface();
                // In LEGACY mode a typeface's family name is the file it came from, so a name
                // counts only when that equals its preview file's name; a missing preview file or
                // typeface keeps the wait going.
                if (!holder.font.getSubFile().isFile() || typeface == null || !holder.font.getSubFile().getName()
                        .equals(shadowOf(typeface).getFontDescription().getFamilyName())) return false;
            }
            return true;
        });
    }

    private static FontItemHolder holder(View item) {
        // Each grid item carries its FontItemHolder as the view tag.
        return (FontItemHolder) item.getTag();
    }

    private static String lastToast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /** The user's answer to the storage request, as the system hands it to the activity. */
    private static void answerStorage(Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One result per requested permission, all with the same value, so a single answer grants
        // or denies both storage permissions.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static void tap(RecyclerView grid, View item) {
        // The tap point is the item's centre in the grid's coordinates; for example, left 0 and
        // width 360 give x 180.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP follows DOWN at the same point 50 ms later, well short of a long press; idling then
        // runs the click the grid posts.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Storage granted -> activity_base with the progress at once, onReady (stub, grid) 1 s later.
    @Test
    public void grantedStorageShowsBaseScreenThenGridAfterOneSecond() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        long started = System.nanoTime();
        ActivityController<? extends OnlineViewActivity> controller = launcher(null);
        OnlineViewActivity activity = controller.get();
        assertNotNull("activity_base", activity.findViewById(R.id.title_view));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressbar_view).getVisibility());
        assertNotNull("stub not inflated before onReady", activity.findViewById(R.id.viewstub_online));
        // With storage already granted, no request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        controller.start().postCreate(null).resume().visible();
        assertTrue(awaitGrid(activity).getAdapter().getItemCount() > 0);
        // At least 950 ms of wall time must pass: the one-second delay less 50 ms of slack.
        assertTrue((System.nanoTime() - started) / 1000000 >= 950);
        assertNull("stub inflated", activity.findViewById(R.id.viewstub_online));
    }

    // Not granted -> splash and a request for both permissions. A denial with rationale shows the
    // toast and closes; a grant shows the base screen and the grid.
    @Test
    public void splashAsksForStorageAndTheAnswerDecides() throws Exception {
        for (String permission : STORAGE) {
            // With a rationale to show, a denial counts as an ordinary one, so the toast path runs
            // instead of the settings dialog.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        // Denial goes first, because once granted the permissions stay granted for the rest of the
        // test and a later start would skip the splash.
        for (boolean granted : new boolean[]{false, true}) {
            OnlineViewActivity activity = start(null).get();
            assertNull("splash, not activity_base", activity.findViewById(R.id.title_view));
            assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
            // The shadow grant comes before the answer, so any check of the permission agrees with
            // the result delivered.
            if (granted) shadowOf(app).grantPermissions(STORAGE);
            answerStorage(activity, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            assertNull("no dialog", ShadowDialog.getLatestDialog());
            assertEquals(!granted, activity.isFinishing());
            if (granted) {
                assertEquals(View.VISIBLE, activity.findViewById(R.id.progressbar_view).getVisibility());
                assertTrue(awaitGrid(activity).getAdapter().getItemCount() > 0);
            } else {
                assertEquals(app.getString(R.string.authorize_sd_card_access), lastToast());
            }
        }
    }

    // An interrupted request (empty arrays) is no grant, on the splash as in the manager; a
    // request for permissions that are all granted already asks for them all and reports success.
    @Test
    public void interruptedRequestIsNoGrantAndAGrantedOneSucceeds() throws Exception {
        OnlineViewActivity splash = start(null).get();
        int code = shadowOf(splash).getLastRequestedPermission().requestCode;
        // Empty arrays are what the system delivers when a request is interrupted; the splash must
        // stay.
        splash.onRequestPermissionsResult(code, new String[0], new int[0]);
        assertNull("still the splash", splash.findViewById(R.id.title_view));

        OnlineViewActivity activity = startGranted(null).get();
        // The font screen's order, not the splash's.
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        List<Integer> results = new ArrayList<>();
        for (boolean interrupted : new boolean[]{false, true}) {
            PermissionManager.getInstance().requestPermissions(activity, asked, (result, permissions, grants) -> results.add(result));
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Arrays.asList(asked), Arrays.asList(request.requestedPermissions));
            if (interrupted) {
                activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
            } else {
                answerStorage(activity, PackageManager.PERMISSION_GRANTED);
            }
        }
        // The first pass is granted and reports 1; the second is interrupted and reports 0.
        assertEquals(List.of(1, 0), results);
    }

    // A blocked denial (no rationale) shows the dialog. Cancel closes; Settings opens the app's
    // details for result 0, and the return re-checks: still denied closes, granted shows the grid.
    @Test
    public void blockedDenialDialogCancelsOrOpensSettings() throws Exception {
        // Each outcome uses a fresh activity; no rationale is set, so the denial counts as blocked
        // and brings up the dialog.
        for (String outcome : new String[]{"cancel", "denied in settings", "granted in settings"}) {
            OnlineViewActivity activity = start(null).get();
            answerStorage(activity, PackageManager.PERMISSION_DENIED);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(outcome, dialog != null && dialog.isShowing() && !activity.isFinishing());
            assertEquals(app.getString(R.string.permissions), ((TextView) dialog.getWindow().findViewById(R.id.message)).getText().toString());
            if (outcome.equals("cancel")) {
                dialog.getWindow().findViewById(R.id.btn_n).performClick();
                assertTrue(!dialog.isShowing() && activity.isFinishing());
                continue;
            }
            dialog.getWindow().findViewById(R.id.btn_p).performClick();
            assertFalse(dialog.isShowing());
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
            assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
            assertEquals(0, settings.requestCode);
            boolean granted = outcome.startsWith("granted");
            if (granted) shadowOf(app).grantPermissions(STORAGE);
            // The result code is RESULT_CANCELED in both settings outcomes, so what decides
            // whether the screen closes is the permission's state on return, not the code.
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            assertEquals(outcome, !granted, activity.isFinishing());
            if (granted) {
                assertTrue(awaitGrid(activity).getAdapter().getItemCount() > 0);
            } else {
                assertEquals(app.getString(R.string.authorize_sd_card_access), lastToast());
            }
        }
    }

    // The service's fonts for the phone's language, recommended first with the badge, two columns,
    // names in their preview typefaces, card colours by position.
    @Test
    public void gridShowsServiceFontsRecommendedFirstInPreviewTypefaces() throws Exception {
        RecyclerView grid = awaitGrid(startGranted(null).get());
        awaitPreviews(grid);
        List<String> served;
        // The expected font set is every .ttf file in the font directory; try-with-resources
        // closes the listing stream.
        try (Stream<Path> files = Files.list(Paths.get(DEJAVU))) {
            served = files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".ttf")).collect(Collectors.toList());
        }
        List<String> recommended = Files.readAllLines(Paths.get("stubs/font-service/recommended.txt"));
        // recommended.txt lists one recommended file name per line; blank lines are dropped so
        // they don't count.
        recommended.removeIf(String::isEmpty);
        assertEquals(served.size(), grid.getAdapter().getItemCount());
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // More children than recommended entries means at least one ordinary item is checked too.
        assertTrue(grid.getChildCount() > recommended.size());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            int position = grid.getChildAdapterPosition(item);
            FontFile font = holder(item).font;
            assertTrue(font.getFileName(), served.contains(font.getFileName()));
            assertEquals(Locale.getDefault().getLanguage(), font.getLocale());
            // An item is recommended exactly when its position is below the recommended count, so
            // recommended fonts come first.
            assertEquals(font.getFileName(), position < recommended.size(), recommended.contains(font.getFileName()));
            // Ordinary items hide the badge with INVISIBLE, which keeps its space in the layout.
            assertEquals(position < recommended.size() ? View.VISIBLE : View.INVISIBLE, item.findViewById(R.id.top).getVisibility());
            TextView name = item.findViewById(android.R.id.text1);
            assertEquals(font.getName().trim(), name.getText().toString());
            assertEquals(ThemeColors.primaryColors[position % 8], name.getCurrentTextColor());
            // Card drawables are numbered from 1: position 9 gives primaryColors[1] and
            // reflection_grid_item_card_bg2.
            int card = app.getResources().getIdentifier("reflection_grid_item_card_bg" + (position % 8 + 1), "drawable", app.getPackageName());
            assertEquals(card, shadowOf(item.findViewById(R.id.item_root).getBackground()).getCreatedFromResId());
        }
    }

    // A failing service -> no-network view; "click refresh" toasts offline and reloads online.
    // (HttpsURLConnection consults a HostnameVerifier only when the certificate's name does not match,
    // so the service is made to fail by trusting no certificate.)
    @Test
    public void loadErrorShowsNoNetworkViewAndRefreshReloadsWhenOnline() throws Exception {
        // The default factory is process-wide, so the working one is kept to be restored in
        // finally, before the refresh needs the service again.
        SSLSocketFactory working = HttpsURLConnection.getDefaultSSLSocketFactory();
        OnlineViewActivity activity;
        try {
            SSLContext failing = SSLContext.getInstance("TLS");
            failing.init(null, new TrustManager[0], null); // no trust manager: every certificate refused
            HttpsURLConnection.setDefaultSSLSocketFactory(failing.getSocketFactory());
            // shown is a final copy of activity for the lambda, since activity is assigned inside
            // the try.
            OnlineViewActivity shown = activity = startGranted(null).get();
            idleUntil("the no-network view", () -> shown.findViewById(R.id.no_network_view) != null
                    && shown.findViewById(R.id.no_network_view).getVisibility() == View.VISIBLE);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(working);
        }
        View noNetwork = activity.findViewById(R.id.no_network_view);
        assertEquals(View.GONE, activity.findViewById(R.id.fonts_show_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar_view).getVisibility());

        TestSupport.network(-1);
        activity.findViewById(R.id.click_refresh).performClick();
        assertEquals(app.getString(R.string.no_network_massage), lastToast());
        // Offline, the refresh only toasts; 100 ms later the no-network view is still shown.
        idleFor(100);
        assertEquals(View.VISIBLE, noNetwork.getVisibility());

        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        activity.findViewById(R.id.click_refresh).performClick();
        // Online, the refresh hides the no-network view and shows the progress at once, before the
        // reload completes.
        assertEquals(View.GONE, noNetwork.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressbar_view).getVisibility());
        assertTrue(awaitGrid(activity).getAdapter().getItemCount() > 0);
        assertEquals(View.GONE, noNetwork.getVisibility());
    }

    /** The grid once the SDK's preview downloads have all reported (an empty batch queued behind them
     * answers last), then the first font put on disk as a finished download does: only a redraw marks
     * it (R.id.local, see firstIcon). */
    private static RecyclerView gridWithFirstFontOnDisk(Activity activity) throws Exception {
        RecyclerView grid = awaitGrid(activity);
        AtomicBoolean drained = new AtomicBoolean();
        // The empty batch is only a marker: its onDownloaded sets the flag, and the progress and
        // error callbacks are ignored.
        FontDownloader.download(new ArrayList<>(), new FontProgressListener() {
            public void onProgress(int progress) {}
            public void onError(int errorCode, int statusCode, String message) {}
            public void onDownloaded(int time, long size, long transferred, int count) { drained.set(true); }
        });
        idleUntil("the preview downloads", drained::get);
        FontFile font = holder(grid.getChildAt(0)).font;
        // Files.copy without REPLACE_EXISTING throws if the file exists, so the first font must
        // not already be on disk.
        Files.copy(Paths.get(DEJAVU, font.getFileName()), font.getFile().toPath());
        idleFor(100);
        // 100 ms after the copy the local icon is still invisible, which shows that the file alone
        // does not change the drawn item.
        assertEquals(View.INVISIBLE, firstIcon(grid));
        return grid;
    }

    private static int firstIcon(RecyclerView grid) {
        // findViewHolderForAdapterPosition returns null when position 0 is not laid out, so this
        // is read only before the grid is scrolled.
        return grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.local).getVisibility();
    }

    // A pull-down logs the event and redraws, offline it also asks to check the network; scrolled
    // to the bottom (and not before) the grid says "no more data".
    @Test
    public void pullDownAndScrollToBottom() throws Exception {
        OnlineViewActivity activity = startGranted(null).get();
        RecyclerView grid = gridWithFirstFontOnDisk(activity);
        PtrFrameLayout frame = activity.findViewById(R.id.test_recycler_view_frame);
        // The pull-to-refresh handler is read by reflection so that onRefreshBegin can be called
        // directly, without a drag gesture.
        PtrHandler pull = ReflectionHelpers.getField(frame, "mPtrHandler");
        int toasts = ShadowToast.shownToastCount();
        pull.onRefreshBegin(frame);
        // Exactly one FontListDropdown event must be logged for one pull.
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(log -> log.msg.startsWith("logEvent FontListDropdown")).count());
        // Online, the pull redraws within 1.5 s and shows no toast, so the count is unchanged.
        idleFor(1500);
        assertEquals("redrawn", View.VISIBLE, firstIcon(grid));
        assertEquals(toasts, ShadowToast.shownToastCount());

        TestSupport.network(-1);
        pull.onRefreshBegin(frame);
        idleFor(1000);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.check_network), lastToast());

        // Scrolling 100000 pixels goes past any content to the end; only then does the
        // no-more-data toast appear, as the second new toast.
        grid.scrollBy(0, 100000);
        idleFor(500);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.no_more_data), lastToast());
    }

    // A download-success broadcast redraws; after "recentapps" the second "homekey" closes; a
    // locale change closes.
    @Test
    public void broadcastsRedrawOrCloseTheGrid() throws Exception {
        ActivityController<? extends OnlineViewActivity> controller = startGranted(null);
        OnlineViewActivity activity = controller.get();
        RecyclerView grid = gridWithFirstFontOnDisk(activity);
        // Resumed again (back from another screen): each broadcast still arrives once.
        controller.pause().resume();
        app.sendBroadcast(new Intent("com.transsion.fantasyfont.downloadsuccess"));
        idleFor(100);
        assertEquals("redrawn", View.VISIBLE, firstIcon(grid));

        Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        app.sendBroadcast(new Intent(closeDialogs).putExtra("reason", "recentapps"));
        app.sendBroadcast(new Intent(closeDialogs).putExtra("reason", "homekey"));
        // 600 ms of looper time lets any delayed handling of each press run before the check.
        idleFor(600);
        assertFalse("first home press only arms", activity.isFinishing());
        app.sendBroadcast(new Intent(closeDialogs).putExtra("reason", "homekey"));
        idleFor(600);
        assertTrue("second home press closes", activity.isFinishing());

        // A fresh activity is started because the previous one is already finishing.
        OnlineViewActivity other = start(null).get();
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
    }

    // A tap on a grid item opens FontActivity with the font, its card colour, position, type, caller.
    @Test
    public void tapOnFontOpensFontActivity() throws Exception {
        OnlineViewActivity activity = startGranted("com.example.caller").get();
        RecyclerView grid = awaitGrid(activity);
        View item = grid.getChildAt(1);
        FontFile font = holder(item).font;
        tap(grid, item);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("FontActivity started", intent);
        assertEquals(FontActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(font.getFile(), ((FontFile) intent.getSerializableExtra("tag")).getFile());
        int position = grid.getChildAdapterPosition(item);
        // The colour index is stored under the file name part before the first "-", for example
        // "DejaVuSans" for DejaVuSans-Bold.ttf, and equals position % 8, so position 1 stores 1.
        assertEquals("the card's colour", position % 8, FontPrefs.getFontIndex(app, font.getFileName().split("-")[0]));
        assertEquals(position % 8, intent.getIntExtra("ColorId", -1));
        assertEquals(position, intent.getIntExtra("view_position", -1));
        assertEquals(1, intent.getIntExtra("local_type", -1));
        assertEquals("com.example.caller", intent.getStringExtra("frompack"));
    }

    // Launched without a caller there is no "frompack"; back on the grid, a font whose file lies
    // outside the font locations does not open.
    @Test
    public void tapWithoutCallerOrOnFileOutsideFontLocations() throws Exception {
        ActivityController<? extends OnlineViewActivity> controller = startGranted(null);
        RecyclerView grid = awaitGrid(controller.get());
        tap(grid, grid.getChildAt(0));
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(intent);
        assertFalse(intent.hasExtra("frompack"));

        // A full pause, stop, restart and resume plays the return from the opened screen.
        controller.pause().stop().restart().start().resume();
        FontFile outside = holder(grid.getChildAt(2)).font;
        // The file is moved into the app's internal files directory, outside the font locations,
        // so a tap on that item must start nothing.
        outside.setFile(new File(app.getFilesDir(), outside.getFileName()));
        tap(grid, grid.getChildAt(2));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // An ignored tap does not block the next one.
        tap(grid, grid.getChildAt(1));
        assertNotNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
