@file:JvmName("ShelfUtilKt")
@file:JvmMultifileClass

package app.shelf

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.provider.Settings
import android.text.format.DateUtils
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.sync.Palette
import io.github.xtratter.appshelf.MainActivity
import io.github.xtratter.appshelf.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.json.JSONArray

/**
 * The installed apps in the package manager's order. An app of [cached] whose package has not
 * been installed or updated since is taken over; the others are read in parallel.
 */
fun loadApps(ctx: Context, cached: List<AppInfo>?): ArrayList<AppInfo> {
    val pm = ctx.packageManager
    val packages: List<PackageInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        pm.getInstalledPackages(PackageUtils.noPackageInfoFlags())
    } else {
        pm.getInstalledPackages(0)
    }
    val known = cached.orEmpty().associateBy { it.packageName }
    val pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors().coerceIn(2, 8))
    try {
        val jobs = packages.indices.map { i ->
            val old = known[packages[i].packageName]
            if (old != null && old.lastUpdate == packages[i].lastUpdateTime && old.firstInstall == packages[i].firstInstallTime) {
                null
            } else {
                pool.submit(PackageInfoCallable(pm, packages, i))
            }
        }
        val apps = ArrayList<AppInfo>(packages.size)
        for (i in packages.indices) {
            val job = jobs[i]
            // A package that can't be read (removed meanwhile) is left out.
            val app = if (job == null) known[packages[i].packageName] else runCatching { job.get() as AppInfo }.getOrNull()
            if (app != null) {
                apps.add(app)
            }
        }
        return apps
    } finally {
        pool.shutdown()
    }
}

/**
 * The app list AppListLoader cached last time, or null when there is none or it was written under
 * another language or system build (the labels would be stale).
 */
fun loadCachedApps(activity: MainActivity): List<AppInfo>? = try {
    val stamp = File(activity.cacheDir, "apps.stamp").readText()
    if (stamp != Locale.getDefault().toLanguageTag() + "|" + Build.FINGERPRINT) {
        null
    } else {
        val rows = JSONArray(File(activity.cacheDir, "apps.json").readText())
        (0 until rows.length()).map { i ->
            val row = rows.getJSONArray(i)
            AppInfo(
                row.getString(0), row.getString(1), row.getString(2), row.getLong(3), row.getString(4),
                row.getString(5), row.getLong(6), row.getLong(7), row.getBoolean(8)
            )
        }
    }
} catch (e: Exception) {
    null
}

/**
 * A snapshot of [apps] taken now, named after this phone's folder on the server. Apps the user
 * excluded are left out; the links of the others come along.
 */
fun buildSnapshot(ctx: Context, apps: List<AppInfo>, account: Account): Snapshot {
    val hidden = account.hidden
    val kept = apps.filter { it.packageName !in hidden }
    val stored = NoteStore.instance.load(ctx)
    val links = LinkedHashMap<String, List<Link>>()
    for (app in kept) {
        val entry = stored[app.packageName] ?: continue
        if (entry.links.isNotEmpty()) {
            @Suppress("UNCHECKED_CAST")
            links[app.packageName] = entry.links as List<Link>
        }
    }
    return Snapshot(System.currentTimeMillis(), UpdateManager.instance.syncFolderName(ctx, account), kept, links)
}

/**
 * Fills the history dialog for the range in [selectedRange]: the installs and removals of the local
 * history and of the snapshots loaded from the server, newest first under day headers, a summary
 * of the installs by source and one tab per range.
 */
fun buildHistoryView(
    selectedRange: Ref.ObjectRef<HistoryRange>,
    activity: MainActivity,
    dateFormat: SimpleDateFormat,
    items: Ref.ObjectRef<List<Any>>,
    adapter: ShelfListAdapter,
    summary: TextView,
    tabs: LinearLayout,
    density: Float,
) {
    val range = selectedRange.element ?: HistoryRange.MONTH
    val since = if (range.days > 0) System.currentTimeMillis() - range.days * DateUtils.DAY_IN_MILLIS else 0L
    val events = LinkedHashSet<HistoryEvent>()
    for ((pkg, value) in HistoryStore.INSTANCE.load(activity)) {
        val record = value as HistoryRecord
        events.add(HistoryEvent(pkg as String, record.label, record.source, true, record.installedAt))
        events.add(HistoryEvent(pkg, record.label, record.source, false, record.removedAt))
    }
    events.addAll((HistoryStore.events as List<*>).filterIsInstance<HistoryEvent>())
    val shown = events.filter { it.time > 0 && it.time >= since }.sortedWith(EntryComparator(0))

    val list = ArrayList<Any>()
    var day: String? = null
    for (event in shown) {
        val header = dateFormat.format(Date(event.time))
        if (header != day) {
            list.add(header)
            day = header
        }
        list.add(event)
    }
    items.element = list
    adapter.notifyDataSetChanged()

    val counts = LinkedHashMap<InstallSource, Int>()
    for (event in shown) {
        val ref = runCatching { InstallSource.valueOf(event.source) }.getOrNull()
        if (event.installed && ref != null) {
            counts[ref] = (counts[ref] ?: 0) + 1
        }
    }
    val label = ActionCallback(activity, 3)
    summary.text = if (counts.isEmpty()) {
        activity.getString(R.string.hi_none)
    } else {
        counts.entries.sortedWith(EntryComparator(2)).joinToString(" · ") { label.invoke(it) as String }
    }

    tabs.removeAllViews()
    for (option in HistoryRange.entries) {
        val chosen = option == range
        val tab = TextView(activity).apply {
            setText(option.labelRes)
            textSize = 13.5f
            typeface = Palette.mediumTypeface
            setTextColor(if (chosen) Palette.onAccentColor else Palette.textColor)
            background = UpdateManager.pill(
                activity,
                if (chosen) Palette.accentColor else Palette.outlineColor,
                if (chosen) 0 else Palette.withAlphaByte(51)
            )
            val h = (14f * density).toInt()
            val v = (6f * density).toInt()
            setPadding(h, v, h, v)
            setOnClickListener(SyncOnClickListener(selectedRange, option, activity, dateFormat, items, adapter, summary, tabs, density))
        }
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.marginEnd = (8f * density).toInt()
        tabs.addView(tab, params)
    }
}

/** A name for this phone fit for a folder: the device name set by the user, else the model. */
fun getDeviceSlug(ctx: Context): String {
    val name = Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME)
        ?.takeIf { it.isNotBlank() } ?: Build.MODEL.orEmpty()
    return name.lowercase(Locale.ROOT).replace(Regex("[^\\p{L}\\p{N}]+"), "-").trim('-').ifEmpty { "phone" }
}
