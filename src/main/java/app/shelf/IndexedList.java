/*
 * Pairs a list with an int index, both stored as passed.
 */
package app.shelf;

import java.util.List;

public final class IndexedList {

    public final int index;

    public final List items;

    public IndexedList(
        List items,
        int index
    ) {
        this.items = items;
        this.index = index;
    }
}
