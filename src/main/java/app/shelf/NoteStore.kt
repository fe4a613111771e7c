package app.shelf

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import io.github.xtratter.appshelf.MainActivity
import io.github.xtratter.appshelf.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The user's notes, tags and project links per package, kept in filesDir/notes.json and shared
 * through the WebDAV server, plus the catalog: a sources.json of links for many apps, fetched
 * from the catalog URL of the settings and kept in filesDir/catalog.json.
 */
class NoteStore {
    private var loadedNotes: MutableMap<String, LinkEntry>? = null
    private val tags = HashMap<String, List<String>>()
    private var loadedCatalog: MutableMap<String, List<Link>>? = null
    private var catalogFrom = ""
    private var catalogFetched = 0L

    // --- Notes, links and tags ---------------------------------------------------------

    /** Every stored package entry, including emptied ones kept for syncing. */
    @Synchronized
    fun load(ctx: Context): Map<String, LinkEntry> = LinkedHashMap(entries(ctx))

    @Synchronized
    fun getNote(ctx: Context, pkg: String): String = entries(ctx)[pkg]?.note.orEmpty()

    @Synchronized
    fun saveNote(ctx: Context, pkg: String, text: String) {
        put(ctx, pkg, loadLinks(ctx, pkg), text.trim(), getTags(ctx, pkg))
    }

    /** The user's own links of [pkg]. */
    @Synchronized
    fun loadLinks(ctx: Context, pkg: String): List<Link> =
        entries(ctx)[pkg]?.links?.filterIsInstance<Link>().orEmpty()

    @Synchronized
    fun saveLinks(ctx: Context, pkg: String, links: List<Link>) {
        put(ctx, pkg, links, getNote(ctx, pkg), getTags(ctx, pkg))
    }

    @Synchronized
    fun getTags(ctx: Context, pkg: String): List<String> {
        entries(ctx)
        return tags[pkg].orEmpty()
    }

    /** Replaces the tags of [pkg]; blanks and repeats are dropped. */
    @Synchronized
    fun setTags(ctx: Context, pkg: String, newTags: Collection<String>) {
        val clean = newTags.map { it.trim().removePrefix("#") }.filter { it.isNotEmpty() }.distinct()
        put(ctx, pkg, loadLinks(ctx, pkg), getNote(ctx, pkg), clean)
    }

    /** The user's links of [pkg] (second = false), then catalog links for other addresses (true). */
    @Synchronized
    fun findLinks(ctx: Context, pkg: String): List<Pair<Link, Boolean>> {
        val found = ArrayList<Pair<Link, Boolean>>()
        for (link in loadLinks(ctx, pkg)) {
            found.add(link to false)
        }
        for (link in catalog(ctx)[pkg].orEmpty()) {
            if (found.none { sameUrl(it.first.url, link.url) }) {
                found.add(link to true)
            }
        }
        return found
    }

    /** The kinds of project page known for [pkg]. */
    @Synchronized
    fun getMarkers(ctx: Context, pkg: String): Collection<ProjectLink> =
        findLinks(ctx, pkg).mapTo(LinkedHashSet()) { getSourceType(it.first.url) }

    /**
     * Opens a link of an app: a code-host project gets a menu (install its latest release, open
     * it, hand it to the updater app), a direct apk link is installed, anything else opens.
     */
    fun openLink(a: MainActivity, link: Link, pkg: String, label: String) {
        val type = getSourceType(link.url)
        if (type == ProjectLink.APK) {
            UpdateManager.instance.downloadAndInstall(a, link.url.trim(), pkg, label)
            return
        }
        if (!type.isForge) {
            open(a, toBrowserUrl(link.url), null)
            return
        }
        val items = arrayOf(
            a.getString(R.string.lk_menu_install),
            a.getString(R.string.lk_menu_open),
            a.getString(R.string.lk_menu_updater)
        )
        val dialog = AlertDialog.Builder(a)
            .setTitle(link.label.ifBlank { repoLabel(link.url) })
            .setItems(items, DialogClickHandler(a, link, pkg, label, pkg, 0))
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        UpdateManager.styleDialog(dialog)
    }

    /** The user's links as a sources.json, the format the catalog is read in. */
    @Synchronized
    fun exportNotes(ctx: Context): String {
        val apps = JSONObject()
        for ((pkg, entry) in entries(ctx).toSortedMap()) {
            val links = entry.links.filterIsInstance<Link>()
            if (links.isNotEmpty()) {
                apps.put(pkg, linksToJson(links))
            }
        }
        return JSONObject().put("apps", apps).toString(2)
    }

    @Synchronized
    private fun entries(ctx: Context): MutableMap<String, LinkEntry> {
        loadedNotes?.let { return it }
        val loaded = LinkedHashMap<String, LinkEntry>()
        tags.clear()
        val file = File(ctx.filesDir, NOTES_FILE)
        if (file.exists()) {
            try {
                readNotes(JSONObject(file.readText()), loaded, tags)
            } catch (e: JSONException) {
                // An unreadable file counts as no notes.
                loaded.clear()
                tags.clear()
            }
        }
        loadedNotes = loaded
        return loaded
    }

    private fun put(ctx: Context, pkg: String, links: List<Link>, note: String, tagList: List<String>) {
        entries(ctx)[pkg] = LinkEntry(System.currentTimeMillis(), ArrayList(links), note)
        tags[pkg] = tagList
        writeNotes(ctx)
        Account(ctx).notesDirty = true
    }

    private fun writeNotes(ctx: Context) {
        File(ctx.filesDir, NOTES_FILE).writeText(notesJson(entries(ctx), tags).toString())
    }

    // --- Sync through the WebDAV server --------------------------------------------------

    /**
     * Merges the notes with the copy on the server, package by package (the later change wins),
     * and puts the result back when this phone had something newer.
     */
    fun sync(ctx: Context) {
        val acct = Account(ctx)
        if (acct.serverUrl.isBlank()) {
            return
        }
        val dav = UpdateManager.instance.davClient(acct)
        val remote = try {
            String(dav.download(SYNC_FILE), Charsets.UTF_8)
        } catch (e: HttpException) {
            if (e.code != 404) {
                throw e
            }
            null
        }
        val upload: String?
        synchronized(this) {
            val local = entries(ctx)
            val theirs = LinkedHashMap<String, LinkEntry>()
            val theirTags = HashMap<String, List<String>>()
            if (remote != null) {
                readNotes(JSONObject(remote), theirs, theirTags)
            }
            var changed = false
            for ((pkg, entry) in theirs) {
                val mine = local[pkg]
                if (mine == null || entry.updated > mine.updated) {
                    local[pkg] = entry
                    tags[pkg] = theirTags[pkg].orEmpty()
                    changed = true
                }
            }
            if (changed) {
                writeNotes(ctx)
            }
            val newer = local.any { (pkg, entry) -> (theirs[pkg]?.updated ?: -1L) < entry.updated }
            upload = if (newer) notesJson(local, tags).toString() else null
        }
        if (upload != null) {
            dav.put(SYNC_FILE, upload.toByteArray(Charsets.UTF_8))
        }
        acct.notesDirty = false
        acct.notesSyncedAt = System.currentTimeMillis()
    }

    /** After a sync run: the catalog when it is a day old, the notes when they changed. */
    fun refresh(ctx: Context) {
        try {
            checkUpdates(ctx, DAY)
        } catch (e: Exception) {
            // The catalog is tried again next time.
        }
        if (Account(ctx).notesDirty) {
            sync(ctx)
        }
    }

    // --- Catalog -------------------------------------------------------------------------

    /**
     * Fetches the catalog when its URL changed or the copy is at least [maxAgeMs] old; an empty
     * URL drops the catalog. Returns whether the catalog links changed. Network and format
     * errors are thrown.
     */
    fun checkUpdates(ctx: Context, maxAgeMs: Long): Boolean {
        val url = Account(ctx).sourcesUrl.trim()
        synchronized(this) {
            val current = catalog(ctx)
            if (url.isEmpty()) {
                if (current.isEmpty() && catalogFrom.isEmpty()) {
                    return false
                }
                loadedCatalog = LinkedHashMap()
                catalogFrom = ""
                catalogFetched = 0L
                File(ctx.filesDir, CATALOG_FILE).delete()
                return current.isNotEmpty()
            }
            if (url == catalogFrom && System.currentTimeMillis() - catalogFetched < maxAgeMs) {
                return false
            }
        }
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 20_000
            conn.setRequestProperty("User-Agent", "AppShelf")
            val code = conn.responseCode
            if (code !in 200..299) {
                throw HttpException(code, conn.responseMessage.orEmpty())
            }
            val body = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            val apps = parseSources(JSONObject(body))
            synchronized(this) {
                val changed = apps != catalog(ctx)
                loadedCatalog = apps
                catalogFrom = url
                catalogFetched = System.currentTimeMillis()
                writeCatalog(ctx)
                return changed
            }
        } finally {
            conn.disconnect()
        }
    }

    /** Number of apps the catalog has links for. */
    @Synchronized
    fun catalogSize(ctx: Context): Int = catalog(ctx).size

    /** When the catalog was last fetched; 0 when never. */
    @Synchronized
    fun catalogLoadedAt(ctx: Context): Long {
        catalog(ctx)
        return catalogFetched
    }

    /** The URL the stored catalog came from. */
    @Synchronized
    fun catalogUrl(ctx: Context): String {
        catalog(ctx)
        return catalogFrom
    }

    @Synchronized
    private fun catalog(ctx: Context): MutableMap<String, List<Link>> {
        loadedCatalog?.let { return it }
        var loaded: MutableMap<String, List<Link>> = LinkedHashMap()
        val file = File(ctx.filesDir, CATALOG_FILE)
        if (file.exists()) {
            try {
                val json = JSONObject(file.readText())
                loaded = parseSources(json)
                catalogFrom = json.optString("url")
                catalogFetched = json.optLong("fetched")
            } catch (e: Exception) {
                // A broken copy counts as none; the next check fetches it again.
            }
        }
        loadedCatalog = loaded
        return loaded
    }

    private fun writeCatalog(ctx: Context) {
        val apps = JSONObject()
        for ((pkg, links) in catalog(ctx)) {
            apps.put(pkg, linksToJson(links))
        }
        val json = JSONObject()
            .put("url", catalogFrom)
            .put("fetched", catalogFetched)
            .put("apps", apps)
        File(ctx.filesDir, CATALOG_FILE).writeText(json.toString())
    }

    companion object {
        @JvmField
        val instance = NoteStore()

        private const val NOTES_FILE = "notes.json"
        private const val CATALOG_FILE = "catalog.json"

        /** The shared copy of the notes, at the top of the WebDAV server. */
        private const val SYNC_FILE = "AppShelf-notes.json"
        private const val DAY = 86_400_000L

        /** Opens [url] in the app that handles it; [pkg], when given, goes along as the package extra. */
        @JvmStatic
        fun open(ctx: Context, url: String, pkg: String?) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (pkg != null) {
                intent.putExtra(Intent.EXTRA_PACKAGE_NAME, pkg)
            }
            try {
                ctx.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(ctx, R.string.no_store, Toast.LENGTH_SHORT).show()
            }
        }

        fun linksToJson(links: List<Link>): JSONArray {
            val array = JSONArray()
            for (link in links) {
                array.put(JSONObject().put("url", link.url).put("label", link.label))
            }
            return array
        }

        /** Links given as objects {url, label} or as plain URL strings. */
        fun linksFromJson(array: JSONArray?): List<Link> {
            val links = ArrayList<Link>()
            if (array == null) {
                return links
            }
            for (i in 0 until array.length()) {
                val item = array.opt(i)
                val link = when (item) {
                    is JSONObject -> Link(item.optString("url").trim(), item.optString("label").trim())
                    is String -> Link(item.trim(), "")
                    else -> null
                }
                if (link != null && isHttpUrl(link.url)) {
                    links.add(link)
                }
            }
            return links
        }

        /**
         * A sources.json: {"apps": {package: [links]}}; a package may also map to {"links": [..]}
         * and the "apps" level may be left out.
         */
        private fun parseSources(json: JSONObject): MutableMap<String, List<Link>> {
            val apps = json.optJSONObject("apps") ?: json
            val result = LinkedHashMap<String, List<Link>>()
            val keys = apps.keys()
            while (keys.hasNext()) {
                val pkg = keys.next()
                val value = apps.opt(pkg)
                val links = when (value) {
                    is JSONArray -> linksFromJson(value)
                    is JSONObject -> linksFromJson(value.optJSONArray("links"))
                    else -> emptyList()
                }
                if (links.isNotEmpty()) {
                    result[pkg] = links
                }
            }
            return result
        }

        /** notes.json: {package: {"updated", "note", "links", "tags"}}. */
        private fun readNotes(json: JSONObject, into: MutableMap<String, LinkEntry>, tagsInto: MutableMap<String, List<String>>) {
            val keys = json.keys()
            while (keys.hasNext()) {
                val pkg = keys.next()
                val item = json.optJSONObject(pkg) ?: continue
                into[pkg] = LinkEntry(item.optLong("updated"), linksFromJson(item.optJSONArray("links")), item.optString("note"))
                val list = ArrayList<String>()
                val array = item.optJSONArray("tags")
                if (array != null) {
                    for (i in 0 until array.length()) {
                        array.optString(i).trim().takeIf { it.isNotEmpty() }?.let { list.add(it) }
                    }
                }
                tagsInto[pkg] = list
            }
        }

        private fun notesJson(entries: Map<String, LinkEntry>, tags: Map<String, List<String>>): JSONObject {
            val json = JSONObject()
            for ((pkg, entry) in entries) {
                json.put(
                    pkg, JSONObject()
                        .put("updated", entry.updated)
                        .put("note", entry.note)
                        .put("links", linksToJson(entry.links.filterIsInstance<Link>()))
                        .put("tags", JSONArray(tags[pkg].orEmpty()))
                )
            }
            return json
        }
    }
}
