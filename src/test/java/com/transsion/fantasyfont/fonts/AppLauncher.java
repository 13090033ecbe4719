/*
 * Launches the app as a device would and reports what it shows. The launcher activity is read from
 * the package manager's launch intent. The test grants storage and delivers a granted result to
 * the activity's last permission request. It then polls with TestSupport.idleUntil until the grid
 * has items and the progress is hidden. Last, it prints every font name by binding each adapter
 * position into a fresh holder, and draws the window's decor view into a PNG file.
 */
package com.transsion.fantasyfont.fonts;

import static com.transsion.fantasyfont.fonts.TestSupport.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.transsion.fantasyfont.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: the app from its manifest, its launcher screen, storage permission allowed
 * as a user taps Allow, the grid loaded from the font service; prints what the screen shows and
 * saves a picture of the window to target/screen.png. Run with: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launch intent, so the test follows whichever
        // activity the manifest names.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("launcher: " + launcher.getName());

        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).grantPermissions(storage);
        // The shadow grant alone changes no screen; the activity reacts only to a result for the
        // request code it asked with, so both grants are delivered to that code.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        final RecyclerView grid = activity.findViewById(R.id.fonts_show_container);
        idleUntil("the font grid", () -> grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0
                && activity.findViewById(R.id.progressbar_view).getVisibility() == View.GONE);
        // A one-second pause lets work that arrives after the grid fills reach the views before
        // drawing; the next wait then needs at least one laid-out child.
        Thread.sleep(1000);
        idleUntil("the grid drawn", () -> grid.getChildCount() > 0);

        System.out.println("title: " + ((TextView) ((android.view.ViewGroup) activity.findViewById(R.id.title_view)).getChildAt(2)).getText());
        // Every item in grid order, bound as the grid binds it, shown on screen or not.
        RecyclerView.Adapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets its own created and bound holder because the RecyclerView keeps
            // children only for rows on screen; view type 0 is used for every row.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, 0);
            adapter.bindViewHolder(holder, i);
            TextView name = holder.itemView.findViewById(android.R.id.text1);
            System.out.println("font " + (i + 1) + ": " + name.getText()
                    + (holder.itemView.findViewById(R.id.top).getVisibility() == View.VISIBLE ? " [recommended]" : ""));
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
