/*
 * An LruCache keyed by package name whose entries are weighed in bitmap bytes, so the limit given
 * to the constructor is a byte budget rather than an entry count.
 */
package app.shelf;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache {

    @Override
    public final int sizeOf(Object key, Object value) {
        String pkg = (String) key;
        Bitmap bitmap = (Bitmap) value;
        Intrinsics.checkNotNullParameter(pkg, "key");
        Intrinsics.checkNotNullParameter(bitmap, "value");
        return bitmap.getByteCount();
    }

    public BitmapCache(int maxBytes) {
        super(maxBytes);
    }
}
