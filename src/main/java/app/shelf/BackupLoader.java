package app.shelf;

import kotlin.Pair;
import kotlin.Result;
import kotlin.text.StringsKt;

import io.github.xtratter.appshelf.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Argument order picks the mode: (Account, MainActivity) gives mode 1 and (MainActivity, Account)
 * gives mode 0. Both modes post their result to the UI thread.
 */
public final class BackupLoader implements Runnable {
    public final int mode;
    public final Account state;
    public final MainActivity activity;

    public BackupLoader(Account account, MainActivity mainActivity) {
        this.mode = 1;
        this.state = account;
        this.activity = mainActivity;
    }

    public BackupLoader(MainActivity mainActivity, Account account) {
        this.mode = 0;
        this.activity = mainActivity;
        this.state = account;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity act = this.activity;
                Account ack = this.state;
                Serializable result;
                try {
                    WebDavClient client = UpdateManager.instance.snapshotSettings(ack);
                    String ownFolder = UpdateManager.instance.syncFolderName(act, ack);
                    ArrayList entries = client.list("");
                    ArrayList new_list = new ArrayList();
                    Iterator it = entries.iterator();
                    while (it.hasNext()) {
                        FileEntry fileEntry = (FileEntry) it.next();
                        // Only folders count here. The device's own folder and the "apk" folder
                        // are skipped, so only other devices' backups are offered.
                        if (fileEntry.dir && !fileEntry.name.equals(ownFolder) && !fileEntry.name.equals("apk")) {
                            new_list.add(fileEntry);
                        }
                    }
                    // For every other device folder, pick its most recently modified JSON backup
                    ArrayList new_list2 = new ArrayList();
                    Iterator it2 = new_list.iterator();
                    while (it2.hasNext()) {
                        FileEntry entry = (FileEntry) it2.next();
                        ArrayList files = client.list(entry.name);
                        ArrayList new_list3 = new ArrayList();
                        for (Object obj2 : files) {
                            FileEntry fileEntry3 = (FileEntry) obj2;
                            // settings.json is excluded so it is never picked as a data backup.
                            if (!fileEntry3.dir && StringsKt.endsWith(fileEntry3.name, ".json", true) && !fileEntry3.name.equals("settings.json")) {
                                new_list3.add(obj2);
                            }
                        }
                        FileEntry fileEntry2;
                        Iterator it3 = new_list3.iterator();
                        if (!it3.hasNext()) {
                            fileEntry2 = null;
                        } else {
                            Object next = it3.next();
                            // This picks the entry with the largest modified time. The strict
                            // comparison keeps the earlier entry on ties: times 5, 9, 9 pick the
                            // first 9.
                            if (it3.hasNext()) {
                                long j = ((FileEntry) next).modified;
                                do {
                                    Object next2 = it3.next();
                                    long j2 = ((FileEntry) next2).modified;
                                    if (j < j2) {
                                        next = next2;
                                        j = j2;
                                    }
                                } while (it3.hasNext());
                            }
                            fileEntry2 = (FileEntry) next;
                        }
                        Pair pair = null;
                        // A folder with no matching file yields no pair, so the result can be
                        // shorter than the folder list, or empty.
                        if (fileEntry2 != null) {
                            pair = new Pair(entry.name, fileEntry2.name);
                        }
                        if (pair != null) {
                            new_list2.add(pair);
                        }
                    }
                    result = new_list2;
                } catch (Throwable t) {
                    // Any throwable, including a network failure, is caught and handed to the UI
                    // as the result instead of ending the thread.
                    result = new Result.Failure(t);
                }
                ShelfUtilKt.runOnUi(act, new PhonePickerAction(result, act, 0));
                return;
            default:
                Account account = this.state;
                MainActivity act2 = this.activity;
                Object rs;
                try {
                    rs = ShelfUtilKt.listBackupGroups(account);
                } catch (Exception e) {
                    rs = e;
                }
                ShelfUtilKt.runOnUi(act2, new ResultPost(rs, act2, account, 5));
                return;
        }
    }
}
