/*
 * Dialog click listener whose kind selects one of four actions, reading its three untyped slots as
 * that kind needs: a context, name and link for opening a link; an activity, note URL and details
 * task for blanking a note; a file list, listing and activity for fetching a remote file; or a
 * checkbox, account and activity for starting BackgroundTask2. Slow work goes to new threads, so
 * the click returns at once.
 */
package app.shelf;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class DialogActionHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0:
                Link link = (Link) third;
                // Button 0 opens the link's releases page; any other button opens an obtainium add
                // link built from the trimmed URL, passing second along.
                if (which == 0) {
                    NoteStore
                            .open(
                                    (Context) first,
                                    ShelfUtilKt.releasesUrl(link.url),
                                    null);
                } else {
                    NoteStore
                            .open(
                                    (Context) first,
                                    "obtainium://add/"
                                            + StringsKt.trim(link.url).toString(),
                                    ((String) second));
                }
                return;
            case 1:
                // Saves an empty note under the URL in second, then runs the details task after
                // the write.
                NoteStore.instance.saveNote((MainActivity) first, (String) second, "");
                ((ShowDetailsTask) third).invoke();
                return;
            case 2:
                MainActivity activity =
                        (MainActivity) third;
                // Only the first file of the list is used; an empty list makes CollectionsKt.first
                // throw NoSuchElementException.
                String remoteName = ((FileEntry) CollectionsKt.first((List) first)).name;
                DirectoryListing dir = (DirectoryListing) second;
                String folderPath = dir.path;
                // An empty listing path means the root, shown with the dav_root_files string, and
                // the remote path is then the bare name; e.g. path docs and name a.json give
                // docs/a.json.
                String source = folderPath.length() == 0
                        ? activity.getString(R.string.dav_root_files)
                        : folderPath;
                String prefix = dir.path;
                String remotePath = prefix.length() == 0
                        ? remoteName
                        : prefix
                                + "/"
                                + remoteName;
                // A fresh Account built from the activity is passed to the fetch.
                Account fetchAccount = new Account(activity);
                new Thread(new FetchTask(activity, fetchAccount, remotePath, source)).start();
                return;
            default:
                CheckBox encryptToggle = (CheckBox) first;
                Account syncAccount = (Account) second;
                MainActivity syncActivity = (MainActivity) third;
                // When checked, a passphrase is asked for first and the work continues through the
                // callback; otherwise BackgroundTask2 starts at once with null in place of one.
                if (encryptToggle.isChecked()) {
                    ActivityCallback passphraseCallback = new ActivityCallback(syncActivity, syncAccount, 2);
                    Intrinsics.checkNotNullParameter(syncActivity, "a");
                    ShelfUtilKt.showPassphraseDialog(syncActivity, true, passphraseCallback);
                } else {
                    new Thread(new BackgroundTask2(syncActivity, null, syncAccount, 3)).start();
                }
                return;
        }
    }

    /**
     * Three-argument form, used for kind 1 only.
     */
    public DialogActionHandler(MainActivity activity, String noteUrl, ShowDetailsTask task) {
        this.kind = 1;
        this.first = activity;
        this.second = noteUrl;
        this.third = task;
    }

    /**
     * Parameter order is first, third, second, then kind, unlike the field order.
     */
    public DialogActionHandler(Object first, Object third, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.third = third;
        this.second = second;
    }
}
