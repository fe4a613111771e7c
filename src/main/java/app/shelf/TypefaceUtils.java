package app.shelf;

import android.graphics.Typeface;

/**
 * Derives non-italic variants of a typeface at weight 700 and weight 800 through Typeface.create.
 */
public abstract class TypefaceUtils {
    public static Typeface bold(Typeface base) {
        return Typeface.create(base, 700, false);
    }

    public static Typeface extraBold(Typeface base) {
        return Typeface.create(base, 800, false);
    }
}
