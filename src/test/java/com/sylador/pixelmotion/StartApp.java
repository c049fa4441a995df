/*
 * Runs the app's real start-up under Robolectric with native graphics. It resolves the launcher
 * activity through the package manager, builds it with setup(), and then advances the main looper
 * until that activity starts another one, repeating with each new intent. Every activity is saved
 * as a picture right after setup and again when its wait ends. At the end the internal projects
 * folder is listed, which shows whether anything reached internal storage.
 */
package com.sylador.pixelmotion;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README), not a test of the suite: runs the launcher activity in Robolectric,
 * follows each activity it starts, writes a PNG of each activity window into target/ and prints
 * the activities it saw. With -Dstart.projects=DIR, the project folders in DIR are first placed
 * under the external files dir, where the splash's migration finds them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        String placed = System.getProperty("start.projects");
        if (placed != null) {
            // The copy happens before the launcher activity is built, so the folders are already
            // in place when start-up code looks for them.
            copy(new File(placed), new File(app.getExternalFilesDir(null), "projects"));
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
        // At least one launcher must resolve, or get(0) throws; the intent then names the first
        // one's class, which the loop turns back into an Activity subclass.
        intent.setClassName(app, launchers.get(0).activityInfo.name);
        int seen = 0;
        // At most five activities are followed; the intent stays null when no activity is started
        // during a wait, and that ends the chain.
        while (intent != null && seen < 5) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            seen++;
            System.out.println("Activity " + seen + ": " + type.getName());
            screenshot(activity, seen, "start");
            intent = null;
            // Let animations, frames (drawn as a device would), the main looper and background work
            // run until the next activity starts.
            for (int i = 0; i < 150 && intent == null; i++) {
                // Each pass advances looper time by 100 ms and also sleeps 80 ms of real time for
                // background threads, so 150 passes give up to 15 s of looper time and about 12 s
                // of wall time per activity.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                draw(activity.getWindow().getDecorView());
                Thread.sleep(80);
                intent = shadowOf(app).getNextStartedActivity();
            }
            screenshot(activity, seen, "end");
        }
        // list() returns null when the folder does not exist, which is printed as none.
        String[] projects = new File(app.getFilesDir(), "projects").list();
        System.out.println("Projects in internal storage: " + (projects == null ? "none" : String.join(", ", projects)));
    }

    /**
     * Rebuilds the folder tree depth first, making each directory before its children are copied
     * into it.
     */
    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) copy(child, new File(to, child.getName()));
        } else {
            java.nio.file.Files.copy(from.toPath(), to.toPath());
        }
    }

    private static Bitmap draw(View decor) {
        // A window not yet laid out has zero size, which createBitmap rejects, so both the
        // per-frame draw and the screenshot skip it.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void screenshot(Activity activity, int index, String moment) throws Exception {
        Bitmap bitmap = draw(activity.getWindow().getDecorView());
        if (bitmap == null) return;
        // Names such as start-2-<activity simple name>-end.png keep both shots of each activity in
        // order inside target.
        File file = new File("target", "start-" + index + "-" + activity.getClass().getSimpleName() + "-" + moment + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  window: " + file.getPath());
    }
}
