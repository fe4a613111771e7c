/*
 * Carries out one of several deferred actions for the main activity, a sync job or a broadcast
 * receiver, choosing the action by an integer kind and casting owner and argument to the types
 * that kind expects. Most activity actions return early once the activity is destroyed. Kind 2
 * loads backup app info and hands the map on as a new kind 3 task through the activity's handler,
 * so loading and applying are two posted steps. Kind 5 runs a scheduled job picked by its job id
 * and reports whether to reschedule, and kind 6 triggers a sync and then finishes a pending
 * broadcast result.
 */
package app.shelf;

import kotlin.Result;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Runs one of several deferred actions, chosen by {@link #kind}. */
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch of run(); values 0 to 6 have their own branches and any other value runs
     * the argument as a Function0.
     */
    public final int kind;
    /**
     * Target of the action: the activity for most kinds, the SyncJob for kind 5 and a broadcast
     * PendingResult for kind 6.
     */
    public final Object owner;
    /**
     * Payload whose type depends on kind, for example a Snapshot for 0, a String for 1, a Context
     * for 2 and 6, a Map for 3, an ArrayList for 4 and JobParameters for 5.
     */
    public final Object argument;

    public DispatchTask(Object argument, Object owner, int kind) {
        this.kind = kind;
        this.argument = argument;
        this.owner = owner;
    }

    /**
     * Overload taking the activity first; it fills the same fields and is what kind 2 uses to
     * build its kind 3 follow-up.
     */
    public DispatchTask(MainActivity activity, Object argument, int kind) {
        this.kind = kind;
        this.owner = activity;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Stays 0 except in the job branch for other ids, where a failed but retryable sync sets
        // it to 1 so jobFinished asks for a retry.
        int retry = 0;
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = ((MainActivity) this.owner);
                Snapshot snapshot = (Snapshot) this.argument;
                // A null snapshot or one with no apps is not opened; only a long toast is shown.
                if (snapshot == null || snapshot.apps.isEmpty()) {
                    Toast.makeText(mainActivity, R.string.open_failed, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    mainActivity.openSnapshot(snapshot);
                    return;
                }
            }
            case 1: {
                MainActivity mainActivity = ((MainActivity) this.owner);
                if (mainActivity.isDestroyed()) {
                    return;
                }
                ShelfUtilKt.handleSettingsFile(mainActivity, (String) this.argument);
                return;
            }
            case 2:
                Context context = (Context) this.argument;
                Object loaded;
                try {
                    // A null context throws here and is caught like any load failure, giving the
                    // empty map below.
                    Intrinsics.checkNotNull(context);
                    loaded = ApkBackupStore.loadAppInfo(context);
                } catch (Throwable e) {
                    loaded = new Result.Failure(e);
                }
                // A failed load falls back to an empty map
                final Map appInfo = (Map) (!(loaded instanceof Result.Failure) ? loaded : MapsKt.emptyMap());

                ((MainActivity) this.owner).handler.post(new DispatchTask((MainActivity) this.owner, appInfo, 3));
                return;
            case 3: {
                MainActivity mainActivity = ((MainActivity) this.owner);
                if (mainActivity.isDestroyed()) {
                    return;
                }
                // Replaces the whole map and rebuilds the list; skipped when the activity was
                // destroyed between posting and running.
                mainActivity.appInfo = (Map) this.argument;
                mainActivity.refreshList();
                return;
            }
            case 4:
                MainActivity activity = ((MainActivity) this.owner);
                if (activity.isDestroyed()) {
                    return;
                }
                // Read before the installed list changes, so the later count can show whether
                // missing apps dropped to zero.
                Integer missingBefore = activity.missingCount();
                ArrayList installed = (ArrayList) this.argument;
                activity.installedApps = installed;
                // Package names rebuilt from the new list, used for membership checks such as the
                // queued-install test below.
                HashSet packages = new HashSet();
                for (AppInfo appEntry : (ArrayList<AppInfo>) installed) {
                    packages.add(appEntry.packageName);
                }
                activity.installedPackages = packages;
                // Cached rows and icons are dropped so the refresh draws from the new installed
                // data.
                activity.cachedRows.clear();
                IconCache.cache.evictAll();
                activity.refreshList();
                ShelfUtilKt.openCatalogUrl(activity);
                Context appContext = activity.getApplicationContext();
                // Further work on the new list runs on its own thread with the application
                // context.
                new Thread(new BackgroundTask2(appContext, installed, activity)).start();
                if (activity.awaitingInstall) {
                    // Continue stepping through the install queue
                    activity.awaitingInstall = false;
                    // getOrNull gives null when queuePosition is past the end, which ends the
                    // queue.
                    AppInfo queued = CollectionsKt.getOrNull(activity.installQueue, activity.queuePosition);
                    if (queued == null) {
                        activity.finishQueue();
                        return;
                    } else if (activity.installedPackages.contains(queued.packageName)) {
                        activity.installedCount++;
                        activity.queuePosition++;
                        Haptics.performFeedback(HapticKind.SUCCESS);
                        if (activity.queuePosition >= activity.installQueue.size()) {
                            activity.finishQueue();
                            return;
                        } else {
                            MainActivity.showQueueStep(activity, queued, null);
                            activity.handler.postDelayed(new MainActivityTask(activity, 4), 900L);
                            return;
                        }
                    } else {
                        // The queued app is still missing, so it is shown as the pending step
                        // without advancing.
                        MainActivity.showQueueStep(activity, null, queued);
                        return;
                    }
                } else if (missingBefore == null || missingBefore.intValue() <= 0) {
                    return;
                } else {
                    // Missing apps were all restored: offer to go back
                    Integer missingNow = activity.missingCount();
                    // A null count or one still above zero shows no dialog.
                    if (missingNow != null && missingNow.intValue() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.restored_title);
                        Snapshot opened = activity.openedSnapshot;
                        List restored;
                        // Counts restored apps from the opened snapshot first, falls back to the
                        // installed list, and shows 0 if neither gives a list.
                        if (opened == null || (restored = activity.findRestored(opened.apps)) == null) {
                            List apps = activity.installedApps;
                            restored = apps != null ? activity.findRestored(apps) : null;
                        }
                        AlertDialog alertDialog = builder.setMessage(activity.getString(R.string.restored_text, Integer.valueOf(restored != null ? restored.size() : 0))).setPositiveButton(R.string.back_to_mine, new DialogActionListener(activity, 7)).setNegativeButton(R.string.stay, null).show();
                        Intrinsics.checkNotNull(alertDialog);
                        UpdateManager.styleDialog(alertDialog);
                        return;
                    }
                    return;
                }
            case 5:
                final JobParameters jobParameters = (JobParameters) this.argument;
                final SyncJob syncJob = (SyncJob) this.owner;
                // Job id 3 backs up under the account's scope; a scope name that fails to parse
                // falls back to APK_ONLY.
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
                    SyncScope syncScope = (SyncScope) (scopeResult instanceof Result.Failure ? SyncScope.APK_ONLY : scopeResult);
                    final AtomicBoolean stopFlag = new AtomicBoolean(false);
                    // Stored on the job and passed to sync; its value after sync returns is part
                    // of the reschedule decision.
                    syncJob.stopFlag = stopFlag;
                    Context syncContext = syncJob.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(syncContext, "getApplicationContext(...)");
                    Context collectContext = syncJob.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(collectContext, "getApplicationContext(...)");
                    SyncStats syncStats = ApkBackupStore.sync(syncContext, ApkBackupStore.collect(collectContext, syncScope), stopFlag, new DispatchCallback(0));
                    // Reschedule when stopped or when nothing succeeded
                    syncJob.jobFinished(jobParameters, (stopFlag.get() || (syncStats.failed > 0 && (syncStats.backedUp + syncStats.unchanged) == 0)) ? true : retry != 0);
                    return;
                } else if (jobParameters.getJobId() == 2) {
                    final UpdateManager updateManager = UpdateManager.instance;
                    Context applicationContext = syncJob.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    Account account = new Account(applicationContext);
                    boolean due = UpdateManager.isSyncDue(account);
                    updateManager.scheduleSyncNow(applicationContext);
                    if (due) {
                        updateManager.performSync(applicationContext, true);
                    }
                    syncJob.jobFinished(jobParameters, false);
                    return;
                } else {
                    UpdateManager updateManager = UpdateManager.instance;
                    Context applicationContext = syncJob.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    // Any other job id syncs directly; a reschedule is requested only when the
                    // sync failed and is marked retryable.
                    SyncResult result = updateManager.performSync(applicationContext, true);
                    if (!result.success && result.retryable) {
                        retry = 1;
                    }
                    syncJob.jobFinished(jobParameters, retry != 0);
                    return;
                }

            case 6:
                Context receiverContext = (Context) this.argument;
                final BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.owner;
                // finish runs in finally so the pending broadcast result is completed even if
                // triggerSync throws.
                try {
                    UpdateManager.instance.triggerSync(receiverContext);
                    return;
                } finally {
                    pendingResult.finish();
                }
            // Any other kind treats the argument as a no-argument function and runs it only while
            // the activity is alive.
            default:
                MainActivity mainActivity = ((MainActivity) this.owner);
                if (mainActivity.isDestroyed()) {
                    return;
                }
                ((Function0) this.argument).invoke();
                return;
        }
    }
}
