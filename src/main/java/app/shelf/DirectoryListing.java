/*
 * Holds one remote folder's path, empty for the root, and its untyped entry list.
 */
package app.shelf;

import java.util.List;

public final class DirectoryListing {
    public final String path;
    public final List entries;

    public DirectoryListing(String path, List entries) {
        this.path = path;
        this.entries = entries;
    }
}
