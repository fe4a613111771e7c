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

/**
 * On a successful result, diffs each pair of consecutive timed snapshots into install and removal
 * events and rebuilds the history view. On a failed result it shows the error in the status view
 * instead.
 */
public final class PhoneListTask implements Function0 {
    public final Serializable result;
    public final TextView statusView;
    public final MainActivity activity;
    public final Ref.ObjectRef phoneHolder;
    public final SimpleDateFormat dateFormat;
    public final Ref.ObjectRef pending;
    public final ShelfListAdapter target;
    public final TextView summaryView;
    public final LinearLayout container;
    public final float scale;

    public PhoneListTask(Serializable serializable, TextView textView, MainActivity mainActivity, Ref.ObjectRef itemsHolder, SimpleDateFormat simpleDateFormat, Ref.ObjectRef itemsHolder2, ShelfListAdapter shelfListAdapter, TextView textView2, LinearLayout linearLayout, float f) {
        this.result = serializable;
        this.statusView = textView;
        this.activity = mainActivity;
        this.phoneHolder = itemsHolder;
        this.dateFormat = simpleDateFormat;
        this.pending = itemsHolder2;
        this.target = shelfListAdapter;
        this.summaryView = textView2;
        this.container = linearLayout;
        this.scale = f;
    }

    @Override // Function0
    public final Object invoke() {
        Object serializable = this.result;
        TextView textView = this.statusView;
        MainActivity activity = this.activity;
        // A Failure result skips the diff entirely. The error branch below reports it.
        if (!(serializable instanceof Result.Failure)) {
            List<Snapshot> list = (List) serializable;
            HistoryStore historyStore = HistoryStore.INSTANCE;
            ArrayList<Snapshot> withTime = new ArrayList<>();
            for (Snapshot snapshot : list) {
                // Snapshots with no positive creation time are dropped. They could not be ordered
                // or give an event time.
                if (snapshot.created > 0L) {
                    withTime.add(snapshot);
                }
            }
            // Each snapshot below is compared only with its neighbour in this sorted order.
            List sorted = CollectionsKt.sortedWith(withTime, new EntryComparator(1));
            ArrayList arrayList = new ArrayList();
            int size = sorted.size();
            // The loop starts at 1, so fewer than two timed snapshots produce no events. An empty
            // event list is still stored.
            for (int i = 1; i < size; i++) {
                Iterable previousApps = ((Snapshot) sorted.get(i - 1)).apps;
                int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(previousApps, 10));
                if (capacity < 16) {
                    capacity = 16;
                }
                // Keyed by package name. If a package appears twice in one snapshot, the last
                // entry wins, but it keeps the position of the first.
                Map linkedHashMap = new LinkedHashMap(capacity);
                for (Object obj : previousApps) {
                    linkedHashMap.put(((AppInfo) obj).packageName, obj);
                }
                Iterable currentApps = ((Snapshot) sorted.get(i)).apps;
                int capacity2 = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(currentApps, 10));
                if (capacity2 < 16) {
                    capacity2 = 16;
                }
                Map linkedHashMap2 = new LinkedHashMap(capacity2);
                for (Object obj2 : currentApps) {
                    linkedHashMap2.put(((AppInfo) obj2).packageName, obj2);
                }
                // Apps of the earlier snapshot that are gone from the later one
                for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
                    String str = (String) entry.getKey();
                    AppInfo appEntry = (AppInfo) entry.getValue();
                    if (!linkedHashMap2.containsKey(str)) {
                        // A removal is dated with the later snapshot's creation time.
                        arrayList.add(new HistoryEvent(str, appEntry.label, appEntry.resolveInstallSource().name(), false, ((Snapshot) sorted.get(i)).created));
                    }
                }
                // Apps that are new in the later snapshot
                Iterator it = linkedHashMap2.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry2 = (Map.Entry) it.next();
                    String str2 = (String) entry2.getKey();
                    AppInfo appEntry2 = (AppInfo) entry2.getValue();
                    if (!linkedHashMap.containsKey(str2)) {
                        String str3 = appEntry2.label;
                        String name = appEntry2.resolveInstallSource().name();
                        long j = appEntry2.firstInstall;
                        // An install is dated by its first-install time when that is positive.
                        // Otherwise it falls back to the later snapshot's creation time.
                        Long valueOf = j > 0 ? Long.valueOf(j) : null;
                        arrayList.add(new HistoryEvent(str2, str3, name, true, valueOf != null ? valueOf.longValue() : ((Snapshot) sorted.get(i)).created));
                    }
                }
            }
            // Replaces any earlier event list. For each pair, removals come before installs.
            HistoryStore.events = arrayList;
            // The count is every received snapshot, including those dropped for having no time.
            textView.setText(activity.getString(R.string.hi_loaded, Integer.valueOf(list.size())));
            ShelfUtilKt.buildHistoryView(this.phoneHolder, activity, this.dateFormat, this.pending, this.target, this.summaryView, this.container, this.scale);
        }
        Throwable exceptionOrNull = serializable instanceof Result.Failure ? ((Result.Failure) serializable).exception : null;
        if (exceptionOrNull != null) {
            textView.setText(UpdateManager.instance.describeError(activity, exceptionOrNull instanceof Exception ? (Exception) exceptionOrNull : new Exception(exceptionOrNull)));
        }
        return Unit.INSTANCE;
    }
}
