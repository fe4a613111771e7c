/*
 * Runs one step of the app-list pipeline, chosen by action. Action 0 reads the apps, starting from
 * the given list or the cached one. It rewrites the apps.json cache and its stamp file, then
 * merges non-system apps into the install history under the HistoryStore lock. It saves
 * history.json only when the history changed, then posts a DispatchTask with the loaded list. Any
 * other action installs the given list as the activity's first app list, builds the package-name
 * set from it and refreshes the view.
 */
package app.shelf;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import android.os.Build;

import io.github.xtratter.appshelf.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppListLoader implements Runnable {
    public final MainActivity activity;
    /**
     * Starting app list; for action 0 it may be null, and the cached list is used instead.
     */
    public final List apps;
    public final int action;

    public AppListLoader(MainActivity mainActivity, List list, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.apps = list;
    }

    @Override
    public final void run() {
        try {
            MainActivity mainActivity = this.activity;
            List<AppInfo> list = this.apps;
            switch (this.action) {
                case 0:
                    if (list == null) {
                        list = ShelfUtilKt.loadCachedApps(mainActivity);
                    }
                    ArrayList loaded = ShelfUtilKt.loadApps(mainActivity, list);
                    JSONArray appsJson = new JSONArray();
                    Iterator loadedIt = loaded.iterator();
                    while (loadedIt.hasNext()) {
                        AppInfo app = (AppInfo) loadedIt.next();
                        JSONArray appJson = new JSONArray();
                        // Each app is stored as a positional array in this order: label, package,
                        // version name, version code, installer, initiator, first install, last
                        // update, system flag. Code that reads the file must use the same order.
                        appJson.put(app.label).put(app.packageName).put(app.versionName).put(app.versionCode).put(app.installer).put(app.initiator).put(app.firstInstall).put(app.lastUpdate).put(app.system);
                        appsJson.put(appJson);
                    }
                    // Cache writes are best effort: a failure is swallowed, so the history update
                    // and the dispatch still run.
                    try {
                        FilesKt.writeText(new File(mainActivity.getCacheDir(), "apps.json"), appsJson.toString(), Charsets.UTF_8);
                        // The stamp is the locale language tag and the build fingerprint joined by
                        // '|', for example "en-US|" followed by the fingerprint.
                        FilesKt.writeText(new File(mainActivity.getCacheDir(), "apps.stamp"), Locale.getDefault().toLanguageTag() + "|" + Build.FINGERPRINT, Charsets.UTF_8);
                    } catch (Throwable unused) {
                    }
                    HistoryStore historyStore = HistoryStore.INSTANCE;
                    // Locking the HistoryStore singleton makes the load, merge and write one step
                    // for any other code that synchronizes on it.
                    synchronized (historyStore) {
                        Map stored = historyStore.load(mainActivity);
                        ArrayList userApps = new ArrayList();
                        Iterator userIt = loaded.iterator();
                        while (userIt.hasNext()) {
                            Object app = userIt.next();
                            // Only non-system apps feed the install history.
                            if (!((AppInfo) app).system) {
                                userApps.add(app);
                            }
                        }
                        // update merges the stored records with the current user apps at the
                        // present time. The file is rewritten only when the merged map differs
                        // from what was loaded, so an unchanged history causes no write.
                        HashMap merged = HistoryStore.update(stored, userApps, System.currentTimeMillis());
                        if (!merged.equals(stored)) {
                            HistoryStore.cache = merged;
                            JSONObject historyJson = new JSONObject();
                            for (Map.Entry entry : (Set<Map.Entry>) merged.entrySet()) {
                                HistoryRecord record = (HistoryRecord) entry.getValue();
                                JSONObject item = new JSONObject();
                                // The short keys l, s, i and r hold label, source, installedAt
                                // and removedAt.
                                item.put("l", record.label);
                                item.put("s", record.source);
                                item.put("i", record.installedAt);
                                item.put("r", record.removedAt);
                                historyJson.put((String) entry.getKey(), item);
                            }
                            FilesKt.writeText(new File(mainActivity.getFilesDir(), "history.json"), historyJson.toString(), Charsets.UTF_8);
                        }
                    }
                    // Hands the full loaded list, including system apps, to a DispatchTask with
                    // action 4 through the activity's handler.
                    mainActivity.handler.post(new DispatchTask(mainActivity, loaded, 4));
                    return;
                default:
                    // Only the first list is installed. Once installedApps is set, or the activity
                    // is destroyed, later posts change nothing.
                    if (!mainActivity.isDestroyed() && mainActivity.installedApps == null) {
                        mainActivity.installedApps = list;
                        HashSet packages = new HashSet();
                        Iterator packageIt = list.iterator();
                        while (packageIt.hasNext()) {
                            packages.add(((AppInfo) packageIt.next()).packageName);
                        }
                        // The package-name set lets the click listeners test membership when
                        // deciding whether a toggle is allowed.
                        mainActivity.installedPackages = packages;
                        mainActivity.refreshList();
                        return;
                    }
                    return;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (JSON writing) unchanged.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception pass through without wrapping. The
        // RuntimeException return type lets callers write throw rethrow(...), so the compiler sees
        // run end there.
        throw (T) thrown;
    }
}
