/*
 * Serves app icons by package name from a shared byte-limited cache and loads missing ones in the
 * background, one at a time on a single thread. loadIcon returns a bitmap only on a cache hit. On
 * a miss it returns null and queues an IconLoader, unless that package is already pending or
 * recorded as failed.
 */
package app.shelf;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class IconCache {
    public static final BitmapCache cache;
    public static final HashSet failed;
    public static final HashSet pending;
    public static final ExecutorService executor;
    public static final Handler mainHandler;

    static {
        // The limit is in bytes because BitmapCache weighs entries by byte count. 8388608 bytes is
        // 8 MiB, which holds about 227 icons of 96×96 pixels.
        cache = new BitmapCache(8388608);
        failed = new HashSet<>();
        pending = new HashSet<>();
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static Bitmap loadIcon(Context context, String pkg, int size, Function0 action) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        Bitmap bitmap = (Bitmap) cache.get(pkg);
        if (bitmap != null) {
            return bitmap;
        }
        // pending.add returns false when a load for the package is already queued, so repeated
        // calls during a load queue nothing more.
        if (!failed.contains(pkg) && pending.add(pkg)) {
            // The loader gets the application context, so the background task does not hold on to
            // the context passed in as ctx.
            Context applicationContext = context.getApplicationContext();
            executor.execute(new IconLoader(applicationContext, pkg, size, action));
        }
        return null;
    }
}
