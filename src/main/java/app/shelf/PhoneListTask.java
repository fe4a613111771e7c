/*
 * Turns loaded app snapshots into install and removal history and then refreshes the history
 * screen. The result field holds either a List of Snapshot or a Kotlin Result.Failure. On success,
 * snapshots with a positive created time are sorted with EntryComparator(1), and each neighbouring
 * pair is compared by package name. The resulting events replace HistoryStore.events, and
 * ShelfUtilKt.buildHistoryView then redraws from the shared holders, adapter, views and scale. On
 * failure only the status text changes, to the described error.
 */
package app.shelf;

import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PhoneListTask implements Function0 {
    public final Serializable result;
    public final TextView statusView;
    public final MainActivity activity;
    public final Ref.ObjectRef rangeHolder;
    public final SimpleDateFormat dateFormat;
    public final Ref.ObjectRef itemsHolder;
    public final ShelfListAdapter adapter;
    public final TextView summaryView;
    public final LinearLayout tabs;
    public final float scale;

    public PhoneListTask(Serializable result, TextView statusView, MainActivity activity, Ref.ObjectRef rangeHolder, SimpleDateFormat dateFormat, Ref.ObjectRef itemsHolder, ShelfListAdapter adapter, TextView summaryView, LinearLayout tabs, float scale) {
        this.result = result;
        this.statusView = statusView;
        this.activity = activity;
        this.rangeHolder = rangeHolder;
        this.dateFormat = dateFormat;
        this.itemsHolder = itemsHolder;
        this.adapter = adapter;
        this.summaryView = summaryView;
        this.tabs = tabs;
        this.scale = scale;
    }

    @Override
    public final Object invoke() {
        Object result = this.result;
        TextView statusView = this.statusView;
        MainActivity activity = this.activity;
        if (!(result instanceof Result.Failure)) {
            List<Snapshot> snapshots = (List) result;
            ArrayList<Snapshot> withTime = new ArrayList<>();
            for (Snapshot snapshot : snapshots) {
                // Only snapshots with a positive created time take part. With fewer than two left,
                // no pair exists and the event list stays empty.
                if (snapshot.created > 0L) {
                    withTime.add(snapshot);
                }
            }
            List sorted = CollectionsKt.sortedWith(withTime, new EntryComparator(1));
            ArrayList events = new ArrayList();
            int size = sorted.size();
            // Each snapshot is compared with the one before it: for sorted A, B, C the pairs are A
            // with B, then B with C.
            for (int i = 1; i < size; i++) {
                Iterable previousApps = ((Snapshot) sorted.get(i - 1)).apps;
                // Capacity follows Kotlin's mapCapacity of the list size but is never below 16.
                int previousCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(previousApps, 10));
                if (previousCapacity < 16) {
                    previousCapacity = 16;
                }
                // Keyed by package name; a package listed twice in one snapshot keeps its later
                // entry.
                Map previousByPackage = new LinkedHashMap(previousCapacity);
                for (Object app : previousApps) {
                    previousByPackage.put(((AppInfo) app).packageName, app);
                }
                Iterable currentApps = ((Snapshot) sorted.get(i)).apps;
                int currentCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(currentApps, 10));
                if (currentCapacity < 16) {
                    currentCapacity = 16;
                }
                Map currentByPackage = new LinkedHashMap(currentCapacity);
                for (Object app : currentApps) {
                    currentByPackage.put(((AppInfo) app).packageName, app);
                }
                // Apps of the earlier snapshot that are gone from the later one
                for (Map.Entry entry : (Set<Map.Entry>) previousByPackage.entrySet()) {
                    String packageName = (String) entry.getKey();
                    AppInfo appEntry = (AppInfo) entry.getValue();
                    if (!currentByPackage.containsKey(packageName)) {
                        // A removal is dated with the created time of the first snapshot that no
                        // longer lists the app.
                        events.add(new HistoryEvent(packageName, appEntry.label, appEntry.resolveInstallSource().name(), false, ((Snapshot) sorted.get(i)).created));
                    }
                }
                // Apps that are new in the later snapshot
                Iterator it = currentByPackage.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String packageName = (String) entry.getKey();
                    AppInfo appEntry = (AppInfo) entry.getValue();
                    if (!previousByPackage.containsKey(packageName)) {
                        String label = appEntry.label;
                        String source = appEntry.resolveInstallSource().name();
                        long firstInstall = appEntry.firstInstall;
                        // An addition uses the app's own firstInstall time when it is positive.
                        // Zero or negative falls back to the later snapshot's created time.
                        Long installTime = firstInstall > 0 ? Long.valueOf(firstInstall) : null;
                        events.add(new HistoryEvent(packageName, label, source, true, installTime != null ? installTime.longValue() : ((Snapshot) sorted.get(i)).created));
                    }
                }
            }
            // Events stay in pair order, with removals before additions within each pair. They
            // replace any earlier list rather than being added to it.
            HistoryStore.events = events;
            // The count covers every snapshot received, including those skipped for lacking a
            // created time.
            statusView.setText(activity.getString(R.string.hi_loaded, Integer.valueOf(snapshots.size())));
            ShelfUtilKt.buildHistoryView(this.rangeHolder, activity, this.dateFormat, this.itemsHolder, this.adapter, this.summaryView, this.tabs, this.scale);
        }
        Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (error != null) {
            // describeError takes an Exception, so any other Throwable is wrapped first.
            statusView.setText(UpdateManager.instance.describeError(activity, error instanceof Exception ? (Exception) error : new Exception(error)));
        }
        return Unit.INSTANCE;
    }
}
