package app.shelf;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Sizes entries by bitmap bytes, so the constructor's limit is in bytes, not an entry count.
 */
public final class BitmapCache extends LruCache {

    @Override
    public final int sizeOf(Object obj, Object obj2) {
        String str = (String) obj;
        Bitmap bitmap = (Bitmap) obj2;
        Intrinsics.checkNotNullParameter(str, "key");
        Intrinsics.checkNotNullParameter(bitmap, "value");
        return bitmap.getByteCount();
    }

    public BitmapCache(int i) {
        super(i);
    }
}
