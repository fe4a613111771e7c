package io.github.xtratter.appshelf;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.shelf.AppRow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone's part for tests: installed apps in Robolectric's package manager, the app started from its manifest,
 * and what a user does on its screen (finding, reading and clicking views, dialogs).
 */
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

    /** Settles until done holds (background work may outlast one settle on a busy machine), at most 60 times; whether it holds. */
    public static boolean until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            settle();
        }
        return done.getAsBoolean();
    }

    public static AppRow row(MainActivity a, String label) {
        for (Object o : (List<?>) a.cachedRows) {
            if (o instanceof AppRow && ((AppRow) o).app.label.equals(label)) {
                return (AppRow) o;
            }
        }
        throw new AssertionError("no row " + label + " in " + labels(a));
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // --- the screen ----------------------------------------------------------------------------

    /** The views of this kind in root (root itself included), depth first. */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        ArrayList<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(find(group.getChildAt(i), type));
            }
        }
        return out;
    }

    /** The first view in root (shown or not) showing exactly text, or a field hinting it; null if none. */
    public static TextView find(View root, String text) {
        return find(root, text, false);
    }

    /** As find(root, text); part: the text need only be contained in what the view shows. */
    public static TextView find(View root, String text, boolean part) {
        for (TextView view : find(root, TextView.class)) {
            String says = view.getText().toString();
            boolean hinted = view instanceof EditText && view.getHint() != null && view.getHint().toString().equals(text);
            if ((part ? says.contains(text) : says.equals(text)) || hinted) {
                return view;
            }
        }
        return null;
    }

    /** As find(root, text), but there must be one. */
    public static TextView withText(View root, String text) {
        TextView view = find(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts(root));
        }
        return view;
    }

    /** The texts in root that are on screen, fields' contents left out, depth first. */
    public static List<String> texts(View root) {
        ArrayList<String> out = new ArrayList<>();
        for (TextView view : find(root, TextView.class)) {
            if (!(view instanceof EditText) && view.isShown()) {
                out.add(view.getText().toString());
            }
        }
        return out;
    }

    /** Clicks the view showing exactly this text (or its clickable row), then lets the work settle. */
    public static void click(View root, String text) throws InterruptedException {
        View target = withText(root, text);
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        assertTrue(text, target.performClick());
        settle();
    }

    public static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The window of the dialog shown last, which is still open. */
    public static View dialogView() {
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /** Presses a button of the dialog shown last, then lets the work settle. */
    public static void press(int button) throws InterruptedException {
        latestDialog().getButton(button).performClick();
        settle();
    }
}
