/*
 * Runs one of two server reads, chosen by which constructor was used, and hands the outcome to the
 * UI through ShelfUtilKt.runOnUi. Mode 0 scans the WebDAV root for other devices' folders and
 * picks the newest JSON backup in each. It passes a list of (folder, file) pairs, or a
 * Result.Failure, to PhonePickerAction. Mode 1 lists backup groups for the account and passes
 * them, or the caught exception, to ResultPost mode 5. The network work happens on the thread that
 * calls run; BackupMenuAction mode 5 starts mode 1 on a new Thread.
 */
package app.shelf;

import kotlin.Pair;
import kotlin.Result;
import kotlin.text.StringsKt;

import io.github.xtratter.appshelf.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public final class BackupLoader implements Runnable {
    public final int mode;
    public final Account account;
    public final MainActivity activity;

    /**
     * The (account, activity) order selects mode 1, and the (activity, account) order below
     * selects mode 0, so swapping the arguments changes the job.
     */
    public BackupLoader(Account account, MainActivity activity) {
        this.mode = 1;
        this.account = account;
        this.activity = activity;
    }

    public BackupLoader(MainActivity activity, Account account) {
        this.mode = 0;
        this.activity = activity;
        this.account = account;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity activity = this.activity;
                Account account = this.account;
                Serializable result;
                try {
                    // Any Throwable, from the client or from a listing, replaces the whole result
                    // with a Failure, and pairs gathered so far are dropped.
                    WebDavClient client = UpdateManager.instance.davClient(account);
                    String ownFolder = UpdateManager.instance.syncFolderName(activity, account);
                    ArrayList entries = client.list("");
                    ArrayList deviceFolders = new ArrayList();
                    Iterator entryIterator = entries.iterator();
                    while (entryIterator.hasNext()) {
                        FileEntry fileEntry = (FileEntry) entryIterator.next();
                        // Only directories are kept, excluding this device's own sync folder and
                        // the folder named "apk".
                        if (fileEntry.dir && !fileEntry.name.equals(ownFolder) && !fileEntry.name.equals("apk")) {
                            deviceFolders.add(fileEntry);
                        }
                    }
                    // For every other device folder, pick its most recently modified JSON backup
                    ArrayList latestBackups = new ArrayList();
                    Iterator folderIterator = deviceFolders.iterator();
                    while (folderIterator.hasNext()) {
                        FileEntry folder = (FileEntry) folderIterator.next();
                        ArrayList files = client.list(folder.name);
                        ArrayList backups = new ArrayList();
                        for (Object item : files) {
                            FileEntry file = (FileEntry) item;
                            // The ".json" match ignores case, so "a.JSON" is kept; "settings.json"
                            // is excluded by exact name.
                            if (!file.dir && StringsKt.endsWith(file.name, ".json", true) && !file.name.equals("settings.json")) {
                                backups.add(item);
                            }
                        }
                        FileEntry latest;
                        Iterator backupIterator = backups.iterator();
                        // Linear scan for the largest modified time. Because the comparison is
                        // strict, a tie keeps the earlier file: times 5, 9, 9 pick the first 9.
                        if (!backupIterator.hasNext()) {
                            latest = null;
                        } else {
                            Object newest = backupIterator.next();
                            if (backupIterator.hasNext()) {
                                long newestTime = ((FileEntry) newest).modified;
                                do {
                                    Object candidate = backupIterator.next();
                                    long candidateTime = ((FileEntry) candidate).modified;
                                    if (newestTime < candidateTime) {
                                        newest = candidate;
                                        newestTime = candidateTime;
                                    }
                                } while (backupIterator.hasNext());
                            }
                            latest = (FileEntry) newest;
                        }
                        // A folder with no JSON backup yields no pair and is left out of the
                        // result.
                        Pair pair = null;
                        if (latest != null) {
                            pair = new Pair(folder.name, latest.name);
                        }
                        if (pair != null) {
                            latestBackups.add(pair);
                        }
                    }
                    result = latestBackups;
                } catch (Throwable t) {
                    result = new Result.Failure(t);
                }
                // The result is either the ArrayList of pairs or a Result.Failure, and
                // PhonePickerAction receives both in the same argument.
                ShelfUtilKt.runOnUi(activity, new PhonePickerAction(result, activity, 0));
                return;
            default:
                Account source = this.account;
                MainActivity ui = this.activity;
                Object groups;
                try {
                    // Only Exception is caught here, not Throwable. The exception itself takes the
                    // place of the groups, so ResultPost gets a list or an exception in the same
                    // slot.
                    groups = ShelfUtilKt.listBackupGroups(source);
                } catch (Exception e) {
                    groups = e;
                }
                ShelfUtilKt.runOnUi(ui, new ResultPost(groups, ui, source, 5));
                return;
        }
    }
}
