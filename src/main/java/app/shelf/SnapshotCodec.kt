/*
 * Turns a Snapshot into JSON, Markdown or CSV text, parses the JSON form back, and builds dates
 * and dated file names. All three writers reach the apps through entries and a package's links
 * through linksOf, so items of other types are skipped. The JSON writer adds fields that
 * parseSnapshot never reads, so a round trip keeps only label, package, versions, installer,
 * initiator, times, system, created, device and links. pruneNames picks out the names made by
 * fileNameFor that fall beyond a kept count.
 */
package app.shelf

import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Writes a [Snapshot] as JSON, Markdown or CSV, and reads the JSON form back. */
object SnapshotCodec {
    /**
     * Matches only the names fileNameFor builds, with the digits in the yyyy-MM-dd_HH-mm-ss
     * layout, so pruneNames passes over any other name.
     */
    private val datedName = Regex("AppShelf-\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.json")

    /** [sourceName] gives the shown name of an install source (Markdown and CSV). */
    @JvmStatic
    fun serializeSnapshot(snapshot: Snapshot, format: ExportFormat, sourceName: (InstallSource) -> String): String =
        when (format) {
            ExportFormat.JSON -> toJson(snapshot).toString(2)
            ExportFormat.MARKDOWN -> toMarkdown(snapshot, sourceName)
            ExportFormat.CSV -> toCsv(snapshot, sourceName)
        }

    @JvmStatic
    fun parseSnapshot(text: String): Snapshot {
        // Surrounding whitespace is trimmed first. Bad JSON, a missing apps array or an entry
        // without package throws JSONException. Other fields fall back to defaults: label to the
        // package name, strings to "", numbers to 0 and system to false.
        val root = JSONObject(text.trim())
        val array = root.getJSONArray("apps")
        val apps = ArrayList<AppInfo>(array.length())
        for (i in 0 until array.length()) {
            val entry = array.getJSONObject(i)
            val pkg = entry.getString("package")
            apps.add(
                AppInfo(
                    entry.optString("label", pkg), pkg, entry.optString("versionName"), entry.optLong("versionCode"),
                    entry.optString("installer"), entry.optString("initiator"), entry.optLong("firstInstall"),
                    entry.optLong("lastUpdate"), entry.optBoolean("system"),
                )
            )
        }
        // LinkedHashMap keeps the order that keys() returned. A package whose value is not an
        // array is skipped by the continue.
        val links = LinkedHashMap<String, List<Link>>()
        val byPackage = root.optJSONObject("links")
        if (byPackage != null) {
            for (pkg in byPackage.keys()) {
                links[pkg] = NoteStore.linksFromJson(byPackage.optJSONArray(pkg) ?: continue)
            }
        }
        // A missing created gives 0 and a missing device gives "".
        return Snapshot(root.optLong("created"), root.optString("device"), apps, links)
    }

    /** The apps of a selection: a [Snapshot]'s apps, or the [AppInfo]s of a collection. */
    @JvmStatic
    fun entries(selection: Any?): List<AppInfo> = when (selection) {
        is Snapshot -> selection.apps.orEmpty().filterIsInstance<AppInfo>()
        is Iterable<*> -> selection.filterIsInstance<AppInfo>()
        else -> emptyList()
    }

    /**
     * Display form in the device's default locale and time zone. formatTimestamp uses Locale.US
     * instead, so its output does not change with the device locale.
     */
    @JvmStatic
    fun formatDate(time: Long): String = SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(Date(time))

    /** Sorts as it reads, so file names made from it sort by time. */
    @JvmStatic
    fun formatTimestamp(time: Long): String = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date(time))

    /** The server name of a snapshot kept among several copies. */
    @JvmStatic
    fun fileNameFor(created: Long): String = "AppShelf-" + formatTimestamp(created) + ".json"

    /** Of the dated snapshot names, the ones beyond the [keep] newest. */
    @JvmStatic
    fun pruneNames(names: List<String>, keep: Int): Iterable<String> =
        names.filter { datedName.matches(it) }.sortedDescending().drop(keep.coerceAtLeast(1))

    /**
     * Puts a backslash before each character in the set, the backslash itself included. So "a_b|c"
     * becomes a\_b\|c, and a backslash already in the text is doubled.
     */
    @JvmStatic
    fun escapeMarkdown(text: String): String {
        val out = StringBuilder(text.length)
        for (c in text) {
            if (c in "\\`*_[<>|#~") {
                out.append('\\')
            }
            out.append(c)
        }
        return out.toString()
    }

    /**
     * Each app also gets a source field: the result of DispatchCallback(3) on its resolved install
     * source, cast to String.
     */
    private fun toJson(snapshot: Snapshot): JSONObject {
        val apps = JSONArray()
        for (app in entries(snapshot)) {
            apps.put(
                JSONObject()
                    .put("label", app.label)
                    .put("package", app.packageName)
                    .put("versionName", app.versionName)
                    .put("versionCode", app.versionCode)
                    .put("installer", app.installer)
                    .put("initiator", app.initiator)
                    .put("firstInstall", app.firstInstall)
                    .put("lastUpdate", app.lastUpdate)
                    .put("system", app.system)
                    .put("source", DispatchCallback(3).invoke(app.resolveInstallSource()) as String)
            )
        }
        // A package gets a key only when its value yields at least one Link.
        val links = JSONObject()
        for ((pkg, value) in snapshot.links.orEmpty()) {
            val list = linksOf(value)
            if (list.isNotEmpty()) {
                links.put(pkg.toString(), NoteStore.linksToJson(list))
            }
        }
        // app and version are constant fields that the reader does not check.
        return JSONObject()
            .put("app", "AppShelf")
            .put("version", 1)
            .put("created", snapshot.created)
            .put("device", snapshot.device)
            .put("apps", apps)
            .put("links", links)
    }

    private fun toMarkdown(snapshot: Snapshot, sourceName: (InstallSource) -> String): String {
        val out = StringBuilder()
        // The heading holds the locale-formatted creation date, and the bold device line follows
        // it only when device is not empty.
        out.append("# AppShelf \u2014 ").append(formatDate(snapshot.created)).append("\n\n")
        if (snapshot.device.isNotEmpty()) {
            out.append("**").append(escapeMarkdown(snapshot.device)).append("**\n\n")
        }
        val markdownLink = DispatchCallback(4)
        val bullet = DispatchCallback(9)
        for (app in entries(snapshot)) {
            // The package name goes inside backticks without escaping. The label, version and
            // source name are escaped.
            out.append("- **").append(escapeMarkdown(app.label)).append("** \u2014 `").append(app.packageName).append('`')
            if (app.versionName.isNotEmpty()) {
                out.append(" \u00B7 ").append(escapeMarkdown(app.versionName))
            }
            out.append(" \u00B7 ").append(escapeMarkdown(sourceName(app.resolveInstallSource()))).append('\n')
            // When a package has links, they go on a second line indented two spaces. Each Link
            // passes through DispatchCallback(4) and then DispatchCallback(9), and the results are
            // joined with spaces.
            val links = linksOf(snapshot.links?.get(app.packageName))
            if (links.isNotEmpty()) {
                out.append("  ").append(links.joinToString(" ") { bullet.invoke(markdownLink.invoke(it) as String) as String }).append('\n')
            }
        }
        return out.toString()
    }

    private fun toCsv(snapshot: Snapshot, sourceName: (InstallSource) -> String): String {
        val field = DispatchCallback(6)
        val url = DispatchCallback(5)
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        // Lines end in CRLF, and the header names the ten columns in the same order that each row
        // lists them.
        val out = StringBuilder("label,package,version,versionCode,source,installer,installed,updated,system,links\r\n")
        for (app in entries(snapshot)) {
            // Install and update times of 0 or less give empty cells. Other times are written as
            // yyyy-MM-dd HH:mm in the default time zone.
            val row = listOf(
                app.label, app.packageName, app.versionName, app.versionCode.toString(),
                sourceName(app.resolveInstallSource()), app.installer,
                if (app.firstInstall > 0L) date.format(Date(app.firstInstall)) else "",
                if (app.lastUpdate > 0L) date.format(Date(app.lastUpdate)) else "",
                app.system.toString(),
                linksOf(snapshot.links?.get(app.packageName)).joinToString(" ") { url.invoke(it) as String },
            )
            // Every cell, the joined links included, passes through DispatchCallback(6) before the
            // commas join them. The literal header row does not.
            out.append(row.joinToString(",") { field.invoke(it) as String }).append("\r\n")
        }
        return out.toString()
    }

    /** A snapshot's links of one package, stored as a list of [Link] or as a [LinkEntry]. */
    private fun linksOf(value: Any?): List<Link> = when (value) {
        is LinkEntry -> value.links.orEmpty().filterIsInstance<Link>()
        is Iterable<*> -> value.filterIsInstance<Link>()
        else -> emptyList()
    }
}
