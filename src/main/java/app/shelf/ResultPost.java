/*
 * Runs a follow-up step on the activity, with kind choosing the step and fixing what target and
 * data must hold. The steps cover a finished sync with a toast and refresh, folder storage
 * selection, backup restore, release install or page opening, and a snapshot-versus-device
 * comparison dialog. They also cover backup file listing, snapshot opening and the upload result.
 * Every branch returns Unit, and errors that arrive as values are shown as toasts rather than
 * thrown.
 */
package app.shelf;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

import app.sync.HapticKind;
import app.sync.Haptics;
import app.sync.Palette;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public final class ResultPost implements Function0 {
    /**
     * Chooses the branch in invoke; target and data are cast according to it, so each constructor
     * call must pair a kind with matching objects.
     */
    public final int kind;
    public final Object data;
    public final Object target;
    public final MainActivity activity;

    public ResultPost(MainActivity mainActivity, Object target, Object data, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.target = target;
        this.data = data;
    }

    /**
     * Differs from the constructor above only in parameter order; both take the kind explicitly.
     */
    public ResultPost(Object target, MainActivity mainActivity, Object data, int kind) {
        this.kind = kind;
        this.target = target;
        this.activity = mainActivity;
        this.data = data;
    }

    /**
     * Kind 6: target is the opened snapshot or the error from opening it, and action is run just
     * before a non-empty snapshot is shown.
     */
    public ResultPost(Object target, Function0 action, MainActivity mainActivity) {
        this.kind = 6;
        this.target = target;
        this.data = action;
        this.activity = mainActivity;
    }

    /**
     * Kind 1: the account and the dialog to close when no folder has been chosen yet.
     */
    public ResultPost(Account account, AlertDialog dialog, MainActivity activity) {
        this.kind = 1;
        this.data = account;
        this.target = dialog;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Object target = this.target;
        MainActivity mainActivity = this.activity;
        Object data = this.data;
        switch (this.kind) {
            case 0:
                // The screen may sleep again once the sync finishes.
                mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                ((AlertDialog) target).dismiss();
                SyncStats syncStats = (SyncStats) data;
                // Any failed item or an error message gives error feedback, even when other items
                // succeeded.
                Haptics.performFeedback(syncStats.failed != 0 || syncStats.errorMessage != null ? HapticKind.ERROR : HapticKind.SUCCESS);
                int unchanged = syncStats.unchanged;
                int backedUp = syncStats.backedUp;
                String message = syncStats.errorMessage;
                if (message != null) {
                    // An error message is kept only when nothing was backed up and nothing was
                    // unchanged. Example: backedUp 3, unchanged 0 and an error message give the
                    // bk_done summary instead. backedUp 0 and unchanged 0 show the error text
                    // itself.
                    if (backedUp + unchanged != 0) {
                        message = null;
                    }
                    if (message == null) {
                        int failed = syncStats.failed;
                        // bk_done receives the backed-up, unchanged and failed counts in that
                        // order.
                        message = mainActivity.getString(R.string.bk_done, Integer.valueOf(backedUp), Integer.valueOf(unchanged), Integer.valueOf(failed));
                        Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                    }
                } else {
                    int failed = syncStats.failed;
                    message = mainActivity.getString(R.string.bk_done, Integer.valueOf(backedUp), Integer.valueOf(unchanged), Integer.valueOf(failed));
                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                }
                Toast.makeText(mainActivity, message, Toast.LENGTH_LONG).show();
                mainActivity.refreshUi();
                break;
            case 1:
                Account account = (Account) data;
                // With no folder URI yet, the dialog closes and the system folder picker opens
                // with request code 5. With one, the account just switches to folder storage and
                // the dialog stays open.
                if (account.getFolderUri().length() == 0) {
                    ((AlertDialog) target).dismiss();
                    mainActivity.getClass();
                    mainActivity.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 5);
                    break;
                } else {
                    account.setStorageType("FOLDER");
                    break;
                }
            case 2:
                AppInfo appInfo = (AppInfo) target;
                // The data string is passed through as the last restoreBackup argument, together
                // with the app's package and label.
                UpdateManager.instance.restoreBackup(mainActivity, appInfo.packageName, appInfo.label, (String) data);
                break;
            case 3:
                Release release = (Release) target;
                AppInfo releaseApp = (AppInfo) data;
                String downloadUrl = release.apkUrl;
                String releaseLabel = releaseApp.label;
                String releasePackage = releaseApp.packageName;
                // A release with an APK URL is downloaded and installed; without one, its page is
                // opened as a Link with an empty second field.
                if (downloadUrl != null) {
                    UpdateManager.instance.downloadAndInstall(mainActivity, downloadUrl, releasePackage, releaseLabel);
                    break;
                } else {
                    String pageUrl = release.page;
                    Link link = new Link(pageUrl, "");
                    NoteStore noteStore = NoteStore.instance;
                    noteStore.openLink(mainActivity, link, releasePackage, releaseLabel);
                    break;
                }
            case 4:
                // target is either a Result.Failure carrying the load error or the loaded
                // Snapshot.
                Throwable error = target instanceof Result.Failure ? ((Result.Failure) target).exception : null;
                if (error == null) {
                    Snapshot snapshot = (Snapshot) target;
                    Intrinsics.checkNotNullParameter(mainActivity, "a");
                    String phone = (String) data;
                    Intrinsics.checkNotNullParameter(phone, "phone");
                    Iterable installed = mainActivity.installedApps;
                    // A null installed list is treated as empty, so every remote app then lands in
                    // the only-there section.
                    if (installed == null) {
                        installed = CollectionsKt.emptyList();
                    }
                    // Hidden packages are removed from both sides first, so they never appear in
                    // any section.
                    Set hidden = mainActivity.getAccount().getHidden();
                    ArrayList localApps = new ArrayList();
                    for (Object item : installed) {
                        if (!hidden.contains(((AppInfo) item).packageName)) {
                            localApps.add(item);
                        }
                    }
                    ArrayList remoteApps = new ArrayList();
                    Iterator remoteIterator = snapshot.apps.iterator();
                    while (remoteIterator.hasNext()) {
                        Object next = remoteIterator.next();
                        if (!hidden.contains(((AppInfo) next).packageName)) {
                            remoteApps.add(next);
                        }
                    }
                    // The package-name sets turn the membership filters below into hash lookups
                    // instead of list scans.
                    HashSet localNames = new HashSet();
                    Iterator localIterator = localApps.iterator();
                    while (localIterator.hasNext()) {
                        localNames.add(((AppInfo) localIterator.next()).packageName);
                    }
                    HashSet remoteNames = new HashSet();
                    Iterator remoteNameIterator = remoteApps.iterator();
                    while (remoteNameIterator.hasNext()) {
                        remoteNames.add(((AppInfo) remoteNameIterator.next()).packageName);
                    }
                    // onlyHere collects local apps whose package the snapshot lacks, and onlyThere
                    // below collects the reverse; both go through CollectionUtils.sorted before
                    // display.
                    ArrayList onlyHereApps = new ArrayList();
                    for (Object item : localApps) {
                        if (!remoteNames.contains(((AppInfo) item).packageName)) {
                            onlyHereApps.add(item);
                        }
                    }
                    List onlyHere = CollectionUtils.sorted(onlyHereApps);
                    ArrayList onlyThereApps = new ArrayList();
                    for (Object item : remoteApps) {
                        if (!localNames.contains(((AppInfo) item).packageName)) {
                            onlyThereApps.add(item);
                        }
                    }
                    List onlyThere = CollectionUtils.sorted(onlyThereApps);
                    // Presizes the map for the remote count, with a floor of 16, so filling it
                    // does not rehash. If package names repeat, the last remote app wins.
                    int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(remoteApps, 10));
                    if (capacity < 16) {
                        capacity = 16;
                    }
                    LinkedHashMap remoteByName = new LinkedHashMap(capacity);
                    for (Object item : remoteApps) {
                        remoteByName.put(((AppInfo) item).packageName, item);
                    }
                    ArrayList changed = new ArrayList();
                    Iterator changeIterator = localApps.iterator();
                    while (changeIterator.hasNext()) {
                        AppInfo local = (AppInfo) changeIterator.next();
                        // Apps missing remotely give no row. Example: codes 12 and 12 give no row
                        // even if the names differ. A code of 0 on either side with names 1.2 and
                        // 1.3 gives a row, and a blank name on either side then gives none.
                        AppInfo remote = (AppInfo) remoteByName.get(local.packageName);
                        // version codes decide when both are known, otherwise non-blank version names are compared
                        Pair difference = remote != null ? (local.versionCode <= 0 || remote.versionCode <= 0) ? StringsKt.isBlank(local.versionName) ? null : StringsKt.isBlank(remote.versionName) ? null : !local.versionName.equals(remote.versionName) ? new Pair(local, remote) : null : local.versionCode == remote.versionCode ? null : new Pair(local, remote) : null;
                        if (difference != null) {
                            changed.add(difference);
                        }
                    }
                    int changedCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(changed, 10));
                    if (changedCapacity < 16) {
                        changedCapacity = 16;
                    }
                    // Pairs are indexed by local package name so they can be recovered in the
                    // order of the sorted local apps below.
                    Map changedByName = new LinkedHashMap(changedCapacity);
                    for (Object item : changed) {
                        changedByName.put(((AppInfo) ((Pair) item).getFirst()).packageName, item);
                    }
                    ArrayList changedApps = new ArrayList(CollectionsKt.collectionSizeOrDefault(changed, 10));
                    Iterator changedIterator = changed.iterator();
                    while (changedIterator.hasNext()) {
                        changedApps.add(((AppInfo) ((Pair) changedIterator.next()).getFirst()));
                    }
                    Iterable<AppInfo> sortedChanged = CollectionUtils.sorted(changedApps);
                    ArrayList differing = new ArrayList(CollectionsKt.collectionSizeOrDefault(sortedChanged, 10));
                    for (AppInfo app : sortedChanged) {
                        // getValue throws on a missing key, but every sorted app came from
                        // changed, so each lookup finds its pair.
                        differing.add((Pair) MapsKt.getValue(changedByName, app.packageName));
                    }
                    CardBuilder cards = new CardBuilder(mainActivity, new DefaultValueFactory(1));
                    LinearLayout content = new LinearLayout(mainActivity);
                    content.setOrientation(LinearLayout.VERTICAL);
                    // Padding is given in dp and scaled by density: 22 on each side, 20 on top and
                    // none below.
                    content.setPadding((int) (cards.density * 22.0f), (int) (20.0f * cards.density), (int) (cards.density * 22.0f), 0);
                    TextView title = new TextView(mainActivity);
                    // data holds the phone name shown in this title and in the only-there heading.
                    title.setText(mainActivity.getString(R.string.hi_compare_title, phone));
                    title.setTextSize(20.0f);
                    title.setTypeface(Palette.boldTypeface);
                    title.setTextColor(Palette.textColor);
                    content.addView(title);
                    // Each section title carries its item count.
                    String hereTitle = mainActivity.getString(R.string.hi_only_here, Integer.valueOf(onlyHere.size()));
                    Intrinsics.checkNotNullExpressionValue(hereTitle, "getString(...)");
                    ArrayList hereLabels = new ArrayList(CollectionsKt.collectionSizeOrDefault(onlyHere, 10));
                    Iterator hereIterator = onlyHere.iterator();
                    while (hereIterator.hasNext()) {
                        hereLabels.add(((AppInfo) hereIterator.next()).label);
                    }
                    ShelfUtilKt.addSection(content, mainActivity, cards, hereTitle, hereLabels);
                    String thereTitle = mainActivity.getString(R.string.hi_only_there, phone, Integer.valueOf(onlyThere.size()));
                    Intrinsics.checkNotNullExpressionValue(thereTitle, "getString(...)");
                    ArrayList thereLabels = new ArrayList(CollectionsKt.collectionSizeOrDefault(onlyThere, 10));
                    Iterator thereIterator = onlyThere.iterator();
                    while (thereIterator.hasNext()) {
                        thereLabels.add(((AppInfo) thereIterator.next()).label);
                    }
                    ShelfUtilKt.addSection(content, mainActivity, cards, thereTitle, thereLabels);
                    String differTitle = mainActivity.getString(R.string.hi_differ, Integer.valueOf(differing.size()));
                    Intrinsics.checkNotNullExpressionValue(differTitle, "getString(...)");
                    ArrayList rows = new ArrayList(CollectionsKt.collectionSizeOrDefault(differing, 10));
                    Iterator rowIterator = differing.iterator();
                    while (rowIterator.hasNext()) {
                        Pair pair = (Pair) rowIterator.next();
                        AppInfo local = (AppInfo) pair.getFirst();
                        AppInfo remote = (AppInfo) pair.getSecond();
                        // Note the argument order: remote first, local second. TRUE marks the app
                        // as newer there, FALSE as newer here, and null adds no suffix.
                        Boolean isNewerVersion = UpdateManager.isNewerVersion(remote.versionName, local.versionName);
                        String suffix;
                        if (Intrinsics.areEqual(isNewerVersion, Boolean.TRUE)) {
                            suffix = " " + mainActivity.getString(R.string.hi_newer_there);
                        } else if (Intrinsics.areEqual(isNewerVersion, Boolean.FALSE)) {
                            suffix = " " + mainActivity.getString(R.string.hi_newer_here);
                        } else {
                            if (isNewerVersion != null) {
                                // areEqual compares by value, and a Boolean is TRUE, FALSE or
                                // null, so this throw is never reached.
                                throw new NoWhenBranchMatchedException();
                            }
                            suffix = "";
                        }
                        Object[] args = new Object[3];
                        String appLabel = local.label;
                        args[0] = appLabel;
                        args[1] = UpdateManager.shortVersion(local.versionName);
                        args[2] = UpdateManager.shortVersion(remote.versionName);
                        // Each row fills hi_differ_row with the label and the shortened local and
                        // remote versions, then appends the suffix.
                        rows.add(mainActivity.getString(R.string.hi_differ_row, args) + suffix);
                    }
                    ShelfUtilKt.addSection(content, mainActivity, cards, differTitle, rows);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    ScrollView scrollView = new ScrollView(mainActivity);
                    scrollView.addView(content);
                    // The positive button passes the snapshot to a kind-2 DialogClickHandler2; the
                    // negative button has no listener, so it only dismisses the dialog.
                    AlertDialog dialog = builder.setView(scrollView).setPositiveButton(R.string.hi_open_restore, new DialogClickHandler2(mainActivity, snapshot, 2)).setNegativeButton(R.string.close, null).show();
                    Intrinsics.checkNotNull(dialog);
                    UpdateManager.styleDialog(dialog);
                    break;
                } else {
                    Exception exc = error instanceof Exception ? (Exception) error : null;
                    if (exc == null) {
                        // Throwables that are not Exceptions are wrapped because describeError
                        // takes an Exception.
                        exc = new Exception(error);
                    }
                    Toast.makeText(mainActivity, UpdateManager.instance.describeError(mainActivity, exc), Toast.LENGTH_LONG).show();
                    break;
                }
            case 5:
                // target is either the listing error or the list of backup files for the account
                // held in data.
                if (target instanceof Exception) {
                    Toast.makeText(mainActivity, UpdateManager.instance.describeError(mainActivity, (Exception) target), Toast.LENGTH_LONG).show();
                    break;
                } else {
                    List files = (List) target;
                    if (files.isEmpty()) {
                        Toast.makeText(mainActivity, R.string.dav_no_files, Toast.LENGTH_LONG).show();
                        break;
                    } else {
                        // Dates are shown as weekday, day, month and 24-hour time in the device
                        // locale.
                        ShelfUtilKt.showBackupFiles(mainActivity, (Account) data, files, new SimpleDateFormat("EEE, d MMM, HH:mm", Locale.getDefault()), new DefaultValueFactory(0));
                        break;
                    }
                }
            case 6:
                // An empty snapshot counts as a failure and goes to the generic message, and in
                // that case action is not run.
                if ((target instanceof Snapshot) && !((Snapshot) target).apps.isEmpty()) {
                    ((Function0) data).invoke();
                    mainActivity.openSnapshot((Snapshot) target);
                    break;
                } else if ((target instanceof Exception) && !(target instanceof IllegalArgumentException) && !(target instanceof JSONException)) {
                    Toast.makeText(mainActivity, UpdateManager.instance.describeError(mainActivity, (Exception) target), Toast.LENGTH_LONG).show();
                } else {
                    // Reached by an empty snapshot, an IllegalArgumentException, a JSONException
                    // or a target that is no Exception at all.
                    String failedText = mainActivity.getString(R.string.open_failed);
                    Intrinsics.checkNotNullExpressionValue(failedText, "getString(...)");
                    Toast.makeText(mainActivity, failedText, Toast.LENGTH_LONG).show();
                    break;
                }
                break;
            default:
                // A null target means the upload succeeded.
                Throwable failure = (Throwable) target;
                // A non-null failure gives error feedback and a toast from describeError, wrapped
                // as an Exception when needed.
                Haptics.performFeedback(failure == null ? HapticKind.SUCCESS : HapticKind.ERROR);
                String toastText;
                if (failure == null) {
                    Intrinsics.checkNotNullParameter(mainActivity, "ctx");
                    Account uploadAccount = (Account) data;
                    // trims whitespace and outer slashes, then turns inner slashes into underscores
                    String folderName = StringsKt.replace(StringsKt.trim(StringsKt.trim(uploadAccount.getFolderName()).toString(), '/'), '/', '_', false);
                    // Example: the folder name " /backups/work/ " becomes "backups_work". An empty
                    // or all-slash name falls back to the device slug.
                    toastText = mainActivity.getString(R.string.st_uploaded, folderName.length() == 0 ? ShelfUtilKt.getDeviceSlug(mainActivity) : folderName);
                } else {
                    toastText = UpdateManager.instance.describeError(mainActivity, failure instanceof Exception ? (Exception) failure : new Exception(failure));
                }
                Toast.makeText(mainActivity, toastText, Toast.LENGTH_LONG).show();
                break;
        }
        return Unit.INSTANCE;
    }
}
