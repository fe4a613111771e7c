package io.github.xtratter.appshelf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.shelf.AppRow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The phone's part for tests: installed apps in Robolectric's package manager, the app started from its manifest. */
public final class Phone {
    private Phone() {
    }

    public static ShadowPackageManager packages() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    public static void install(String pkg, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        if (system) {
            info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        }
        packages().installPackage(info);
    }

    /** Starts the launcher activity the manifest names, as the system does. */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> launch() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        String name = ctx.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        launch.setClassName(ctx, name);
        ActivityController<MainActivity> c = Robolectric.buildActivity((Class<MainActivity>) Class.forName(name), launch).setup();
        settle();
        return c;
    }

    /** Lets the app's background threads finish and runs what they posted to the main thread. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(i < 10 ? 20 : 50);
            if (i >= 10 && !appWorking()) {
                ShadowLooper.idleMainLooper();
                return;
            }
        }
    }

    private static boolean appWorking() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : e.getValue()) {
                String c = frame.getClassName();
                if (c.startsWith("app.") || c.startsWith("io.github.xtratter.")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static List<String> labels(MainActivity a) {
        ArrayList<String> out = new ArrayList<>();
        for (Object o : (List<?>) a.cachedRows) {
            if (o instanceof AppRow) {
                out.add(((AppRow) o).app.label);
            }
        }
        return out;
    }

    public static File screenshot(MainActivity a, File out) throws Exception {
        View d = a.getWindow().getDecorView();
        for (int i = 0; i < 2; i++) {
            d.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
            d.layout(0, 0, 1080, 2200);
            settle();
        }
        Bitmap b = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(out)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return out;
    }
}
