/*
 * Keeps a per-package history of installs and removals. load reads history.json from the app's
 * files directory once and turns each top-level key into a HistoryRecord. It keeps the resulting
 * map in a static cache, which later calls return without touching the file. update works on such
 * a map and returns a new map in which current apps are marked installed and absent ones are
 * stamped as removed, leaving the map passed in unchanged.
 */
package app.shelf;

import kotlin.Result;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import kotlin.io.FilesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class HistoryStore {
    public static final HistoryStore INSTANCE = new HistoryStore();
    /**
     * Null until the first load; after that, even after a failed read, load returns it as it is.
     */
    public static Map cache = null;
    public static Object events = CollectionsKt.emptyList();

    /**
     * The null check and the assignment to cache happen under this instance's lock, so concurrent
     * calls on INSTANCE read the file at most once while cache stays set.
     */
    public synchronized Map load(Context ctx) {
        Object result;
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Map map = cache;
        if (map == null) {
            try {
                JSONObject root = new JSONObject(FilesKt.readText(new File(ctx.getFilesDir(), "history.json"), Charsets.UTF_8));
                Iterator<String> keys = root.keys();
                Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                Sequence keySequence = SequencesKt.asSequence(keys);
                LinkedHashMap records = new LinkedHashMap();
                result = records;
                for (Iterator iterator = keySequence.iterator(); iterator.hasNext();) {
                    String key = (String) iterator.next();
                    JSONObject entry = root.getJSONObject(key);
                    // optString gives "" and optLong gives 0 for missing keys. A record without
                    // "r" therefore loads with removedAt 0, which update treats as still
                    // installed.
                    String label = entry.optString("l");
                    Intrinsics.checkNotNullExpressionValue(label, "optString(...)");
                    String source = entry.optString("s");
                    Intrinsics.checkNotNullExpressionValue(source, "optString(...)");
                    records.put(key, new HistoryRecord(label, source, entry.optLong("i"), entry.optLong("r")));
                }
            } catch (Throwable e) {
                result = new Result.Failure(e);
            }
            Map emptyMap = MapsKt.emptyMap();
            if (result instanceof Result.Failure) {
                // A missing file or malformed JSON ends up here as an empty map. That empty map is
                // cached too, so later calls do not retry the read while cache stays set.
                result = emptyMap;
            }
            Map loaded = (Map) result;
            cache = loaded;
            map = loaded;
        }
        return map;
    }

    // Adds or refreshes entries for the given apps and stamps missing ones with the removal time.
    public static HashMap update(Map history, ArrayList apps, long removedAt) {
        HashMap updated = new HashMap(history);
        HashSet seen = new HashSet();
        Iterator iterator = apps.iterator();
        while (iterator.hasNext()) {
            AppInfo appInfo = (AppInfo) iterator.next();
            seen.add(appInfo.packageName);
            String packageName = appInfo.packageName;
            HistoryRecord historyRecord = (HistoryRecord) updated.get(packageName);
            // New packages and packages recorded as removed get a fresh record with removedAt 0,
            // while active records are left as they were, label included. Example: firstInstall
            // 1000 and an earlier removedAt 5000 give installedAt 5000.
            if (historyRecord == null || historyRecord.removedAt > 0) {
                String source = appInfo.resolveInstallSource().name();
                long installedAt = appInfo.firstInstall;
                if (historyRecord != null) {
                    installedAt = Math.max(installedAt, historyRecord.removedAt);
                }
                String label = appInfo.label;
                updated.put(packageName, new HistoryRecord(label, source, installedAt, 0L));
            }
        }
        for (Map.Entry entry : (Set<Map.Entry>) history.entrySet()) {
            String key = (String) entry.getKey();
            HistoryRecord record = (HistoryRecord) entry.getValue();
            // Loops over the original map, not the copy. Only records that were active and whose
            // package is absent from apps get the given removal time, and records already removed
            // keep their earlier time.
            if (!seen.contains(key) && record.removedAt == 0) {
                String label = record.label;
                Intrinsics.checkNotNullParameter(label, "label");
                String source = record.source;
                Intrinsics.checkNotNullParameter(source, "source");
                updated.put(key, new HistoryRecord(label, source, record.installedAt, removedAt));
            }
        }
        return updated;
    }
}
