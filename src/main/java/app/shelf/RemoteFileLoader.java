/*
 * Background runnable that downloads one chosen file from a WebDAV folder with the account's
 * credentials, parses it as a snapshot and posts the outcome to the UI thread. The outcome is
 * either the parsed snapshot or the exception thrown on the way, handed with the callback and
 * activity to ResultPost through runOnUi.
 */
package app.shelf;

import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;

import io.github.xtratter.appshelf.MainActivity;

import java.util.List;

public final class RemoteFileLoader implements Runnable {
    public final Function0 callback;
    public final MainActivity activity;
    public final Account account;
    public final DirectoryListing directory;
    public final List entries;
    public final int index;

    @Override
    public final void run() {
        Account account = this.account;
        DirectoryListing listing = this.directory;
        Object result;
        try {
            WebDavClient webDavClient = new WebDavClient(account.getServerUrl(), account.getUsername(), account.getPassword());
            int pathLength = listing.path.length();
            List shown = this.entries;
            // The entry at index is joined to the folder path with a slash unless the path is
            // empty; e.g. path backups and name s.json download backups/s.json. The bytes are
            // decoded as UTF-8 before parsing.
            result = SnapshotCodec.parseSnapshot(new String(webDavClient.download(pathLength == 0
                            ? ((FileEntry) shown.get(this.index)).name
                            : listing.path
                                    + "/"
                                    + ((FileEntry) shown.get(this.index)).name),
                    Charsets.UTF_8));
        } catch (Exception e) {
            // Any failure, such as a bad index or a parse error, becomes the result instead of
            // escaping the thread.
            result = e;
        }
        Function0 callback = this.callback;
        MainActivity activity = this.activity;
        ShelfUtilKt.runOnUi(activity, new ResultPost(result, callback, activity));
    }

    public RemoteFileLoader(Account account, DirectoryListing directory, List entries, int index, MainActivity activity, Function0 callback) {
        this.account = account;
        this.directory = directory;
        this.entries = entries;
        this.index = index;
        this.activity = activity;
        this.callback = callback;
    }
}
