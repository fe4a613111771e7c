/*
 * Renders one app's icon into a square bitmap of the requested size on IconCache's executor
 * thread. It then posts the package name, the bitmap and the callback back to the main thread as a
 * BackgroundTask2 of kind 1.
 */
package app.shelf;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class IconLoader implements Runnable { // IconCache.loadIcon, enqueued onto IconCache.executor
    public final Context context;
    public final Function0 callback;
    public final int size;
    public final String packageName;

    public IconLoader(Context context, String packageName, int size, Function0 callback) {
        this.context = context;
        this.packageName = packageName;
        this.size = size;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String packageName = this.packageName;
        int size = this.size;
        Bitmap bitmap = null;
        try {
            // A package that is not installed leaves bitmap null, and that null result is still
            // posted rather than dropped.
            Drawable applicationIcon = context.getPackageManager().getApplicationIcon(packageName);
            Intrinsics.checkNotNullExpressionValue(applicationIcon, "getApplicationIcon(...)");
            // setBounds stretches the drawable to size×size, so the icon fills the whole square;
            // for example, size 96 gives a 96×96 ARGB_8888 bitmap.
            Bitmap drawn = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            applicationIcon.setBounds(0, 0, size, size);
            applicationIcon.draw(new Canvas(drawn));
            bitmap = drawn;
        } catch (PackageManager.NameNotFoundException unused) {
        }
        Function0 action = this.callback;
        IconCache.mainHandler.post(new BackgroundTask2(packageName, bitmap, action, 1));
    }
}
