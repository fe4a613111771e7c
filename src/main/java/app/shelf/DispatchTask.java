package app.shelf;

import kotlin.Result;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.app.AlertDialog;
import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.widget.Toast;

import app.sync.HapticKind;
import app.sync.Haptics;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;
import io.github.xtratter.appshelf.SyncJob;
import io.github.xtratter.appshelf.SyncReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** Runs one of several deferred actions, chosen by {@link #kind}. */
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run(): 0 to 6 have their own handling, and any other value runs the
     * default callback.
     */
    public final int kind;
    /**
     * Holds what the branch works on: an activity, a job or a pending broadcast result, depending
     * on kind.
     */
    public final Object owner;
    public final Object argument;

    public DispatchTask(Object argument, Object owner, int i) {
        this.kind = i;
        this.argument = argument;
        this.owner = owner;
    }

    /**
     * Same as the other constructor, with the owner typed as the activity.
     */
    public DispatchTask(MainActivity mainActivity, Object obj, int i) {
        this.kind = i;
        this.owner = mainActivity;
        this.argument = obj;
    }

    @Override
    public final void run() {
        int i2 = 0;
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = ((MainActivity) this.owner);
                Snapshot snapshot = (Snapshot) this.argument;
                // A null snapshot and an empty one both show a long toast instead of opening.
                if (snapshot == null || snapshot.apps.isEmpty()) {
                    Toast.makeText(mainActivity, R.string.open_failed, 1).show();
                    return;
                } else {
                    mainActivity.openSnapshot(snapshot);
                    return;
                }
            }
            case 1: {
                MainActivity mainActivity = ((MainActivity) this.owner);
                // Work can arrive after the activity is gone, so skip it once destroyed.
                if (mainActivity.isDestroyed()) {
                    return;
                }
                ShelfUtilKt.handleSettingsFile(mainActivity, (String) this.argument);
                return;
            }
            case 2:
                Context context = (Context) this.argument;
                final WeakReference weakReference = MainActivity.instanceRef;
                Object obj3;
                try {
                    // Any throwable from loading is caught and wrapped, so this branch never
                    // throws past here.
                    Intrinsics.checkNotNull(context);
                    obj3 = Loader.loadAppInfo(context);
                } catch (Throwable e) {
                    obj3 = new Result.Failure(e);
                }
                // A failed load falls back to an empty map
                final Map map = (Map) (!(obj3 instanceof Result.Failure) ? obj3 : MapsKt.emptyMap());

                ((MainActivity) this.owner).handler.post(new DispatchTask((MainActivity) this.owner, map, 3));
                return;
            case 3: {
                final WeakReference weakReference2 = MainActivity.instanceRef;
                MainActivity mainActivity = ((MainActivity) this.owner);
                if (mainActivity.isDestroyed()) {
                    return;
                }
                mainActivity.appInfo = (Map) this.argument;
                mainActivity.refreshList();
                return;
            }
            case 4:
                final WeakReference weakReference3 = MainActivity.instanceRef;
                MainActivity mainActivity3 = ((MainActivity) this.owner);
                if (mainActivity3.isDestroyed()) {
                    return;
                }
                // Read before installedApps is replaced, so it holds the missing count from before
                // this refresh.
                Integer num = mainActivity3.missingCount();
                ArrayList arrayList = (ArrayList) this.argument;
                mainActivity3.installedApps = arrayList;
                HashSet hashSet = new HashSet();
                for (AppInfo appEntry : (ArrayList<AppInfo>) arrayList) {
                    hashSet.add(appEntry.packageName);
                }
                mainActivity3.installedPackages = hashSet;
                // Clears cached rows and icons so the list is rebuilt from the new installed set.
                mainActivity3.cachedRows.clear();
                IconCache.cache.evictAll();
                mainActivity3.refreshList();
                ShelfUtilKt.openCatalogUrl(mainActivity3);
                Context appContext = mainActivity3.getApplicationContext();
                // Syncing runs on its own thread so this handler is not blocked.
                new Thread(new BackgroundTask2(appContext, arrayList, mainActivity3)).start();
                if (mainActivity3.awaitingInstall) {
                    // Continue stepping through the install queue
                    mainActivity3.awaitingInstall = false;
                    // A null entry here ends the queue.
                    AppInfo appEntry2 = (AppInfo) CollectionsKt.getOrNull(mainActivity3.installQueue, mainActivity3.queuePosition);
                    if (appEntry2 == null) {
                        mainActivity3.finishQueue();
                        return;
                    } else if (((Set) mainActivity3.installedPackages).contains(appEntry2.packageName)) {
                        mainActivity3.installedCount++;
                        mainActivity3.queuePosition++;
                        Haptics.performFeedback(HapticKind.SUCCESS);
                        // Example: with 3 queued apps, a position that reaches 3 finishes the
                        // queue. Otherwise the next step is shown after 900 ms.
                        if (mainActivity3.queuePosition >= mainActivity3.installQueue.size()) {
                            mainActivity3.finishQueue();
                            return;
                        } else {
                            MainActivity.showQueueStep(mainActivity3, appEntry2, null);
                            mainActivity3.handler.postDelayed(new MainActivityTask(mainActivity3, 4), 900L);
                            return;
                        }
                    } else {
                        // The app is not installed yet, so the step is shown again and the queue
                        // waits for the next refresh.
                        MainActivity.showQueueStep(mainActivity3, null, appEntry2);
                        return;
                    }
                } else if (num == null || num.intValue() <= 0) {
                    return;
                } else {
                    // Missing apps were all restored: offer to go back
                    Integer num2 = mainActivity3.missingCount();
                    if (num2 != null && num2.intValue() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity3).setTitle(R.string.restored_title);
                        Snapshot opened = mainActivity3.openedSnapshot;
                        List restored;
                        // The opened snapshot is tried first, then the installed list. If both are
                        // null, the count shown is 0.
                        if (opened == null || (restored = mainActivity3.findRestored(opened.apps)) == null) {
                            List apps = mainActivity3.installedApps;
                            restored = apps != null ? mainActivity3.findRestored(apps) : null;
                        }
                        AlertDialog alertDialog = builder.setMessage(mainActivity3.getString(R.string.restored_text, Integer.valueOf(restored != null ? restored.size() : 0))).setPositiveButton(R.string.back_to_mine, new DialogActionListener(mainActivity3, 7)).setNegativeButton(R.string.stay, null).show();
                        Intrinsics.checkNotNull(alertDialog);
                        UpdateManager.styleDialog(alertDialog);
                        return;
                    }
                    return;
                }
            case 5:
                final JobParameters jobParameters = (JobParameters) this.argument;
                final SyncJob syncJob = (SyncJob) this.owner;
                int runCount = SyncJob.runCount;
                if (jobParameters.getJobId() == 3) {
                    Context applicationContext = syncJob.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    Account account = new Account(applicationContext);
                    Object scopeResult;
                    try {
                        scopeResult = SyncScope.valueOf(account.getBackupScope());
                    } catch (Throwable e) {
                        scopeResult = new Result.Failure(e);
                    }
                    // An unreadable or unknown stored scope falls back to APK_ONLY.
                    SyncScope syncScope = (SyncScope) (scopeResult instanceof Result.Failure ? SyncScope.APK_ONLY : scopeResult);
                    final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
                    // The flag is stored on the job before syncing starts, so the running sync
                    // sees any stop that sets it.
                    syncJob.stopFlag = atomicBoolean;
                    Context appContext2 = syncJob.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(appContext2, "getApplicationContext(...)");
                    Context appContext3 = syncJob.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(appContext3, "getApplicationContext(...)");
                    SyncStats syncStats = Loader.sync(appContext2, Loader.collect(appContext3, syncScope), atomicBoolean, new DispatchCallback(0));
                    // Reschedule when stopped or when nothing succeeded
                    syncJob.jobFinished(jobParameters, (atomicBoolean.get() || (syncStats.failed > 0 && (syncStats.backedUp + syncStats.unchanged) == 0)) ? true : i2 != 0);
                    return;
                } else if (jobParameters.getJobId() == 2) {
                    final UpdateManager updateManager = UpdateManager.instance;
                    Context applicationContext2 = syncJob.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext2, "getApplicationContext(...)");
                    Account account = new Account(applicationContext2);
                    // Whether an update is due is read before the next run is scheduled, and the
                    // next run is scheduled either way.
                    boolean due = UpdateManager.isSyncDue(account);
                    updateManager.scheduleSyncNow(applicationContext2);
                    if (due) {
                        updateManager.performSync(applicationContext2, true);
                    }
                    syncJob.jobFinished(jobParameters, false);
                    return;
                } else {
                    UpdateManager updateManager2 = UpdateManager.instance;
                    Context applicationContext3 = syncJob.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext3, "getApplicationContext(...)");
                    SyncResult result = updateManager2.performSync(applicationContext3, true);
                    // Retry only when the sync failed and reports that a retry can help.
                    if (!result.success && result.retryable) {
                        i2 = 1;
                    }
                    syncJob.jobFinished(jobParameters, i2 != 0);
                    return;
                }

            case 6:
                Context context2 = (Context) this.argument;
                final BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.owner;
                int pendingCount = SyncReceiver.pendingCount;
                try {
                    UpdateManager.instance.triggerSync(context2);
                    return;
                } finally {
                    // Runs even when triggerSync throws, so the broadcast result is always
                    // finished.
                    pendingResult.finish();
                }
            default:
                MainActivity mainActivity2 = ((MainActivity) this.owner);
                if (mainActivity2.isDestroyed()) {
                    return;
                }
                ((Function0) this.argument).invoke();
                return;
        }
    }
}
