package app.shelf;

import java.util.Comparator;

/** Comparator that delegates to {@link CheckResultHandler#compareApps}. */
public final class ComparatorAdapter implements Comparator {
    public final CheckResultHandler adapter;
    @Override
    public final int compare(Object first, Object second) {
        // Unboxes the Integer result. Because the Comparator is raw, every element must be an
        // AppInfo.
        return ((Number) adapter.invoke(first, second)).intValue();
    }

    public ComparatorAdapter(CheckResultHandler compareCallback) {
        this.adapter = compareCallback;
    }
}
