/*
 * Reads and writes the app's settings in the private "settings" SharedPreferences file, with one
 * key per property. Strings go straight through getString and putString with a default. Booleans
 * and longs go through a PrefDelegate built from the key and the property reference. Sets of
 * package names are stored as JSON array text. Writes use apply(), so later reads see the new
 * value at once while the disk write happens in the background. The string and set getters read
 * the preferences again on every access rather than caching anything.
 */
package app.shelf

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/** The app's settings, kept in the "settings" preferences file. */
class Account(ctx: Context) {
    /**
     * Exposed as a plain field so callers can read keys that have no property here, such as the
     * sync_* keys behind syncSchedule.
     */
    @JvmField
    val prefs: SharedPreferences = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * A missing key, or a stored null, yields the default; for example string("backup_scope",
     * "APK_ONLY") gives "APK_ONLY" when nothing has been saved yet.
     */
    private fun string(key: String, default: String = ""): String = prefs.getString(key, default) ?: default
    private fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    /**
     * A new PrefDelegate is built on every access, from this account and the key.
     */
    private fun pref(key: String) = PrefDelegate(this, key)

    /** Kept as a JSON array so the order in which packages were added survives. */
    private fun stringSet(key: String): Set<String> = try {
        // Each read builds a new set, so changing the returned set changes nothing stored; callers
        // must assign a whole set back through the property setter.
        stringsOf(JSONArray(string(key, "[]")))
    } catch (e: Exception) {
        // Any exception while reading or parsing, such as text that is not a JSON array, reads as
        // an empty set instead of failing the getter.
        LinkedHashSet()
    }

    /**
     * The set's iteration order becomes the array order, so a LinkedHashSet {"b", "a"} is stored
     * as ["b","a"] and reads back in that order.
     */
    private fun putStringSet(key: String, value: Set<String>) = putString(key, JSONArray(value.toList()).toString())

    var showSystem: Boolean
        get() = pref("show_system").getBoolean(::showSystem)
        set(value) = pref("show_system").setBoolean(::showSystem, value)

    /** Backup destination: a [SourceType] name, or "" for none. */
    var storageType: String
        get() = string("storage_type")
        set(value) = putString("storage_type", value)

    /** Backup scope: a [SyncScope] name. */
    var backupScope: String
        get() = string("backup_scope", "APK_ONLY")
        set(value) = putString("backup_scope", value)

    /** Back up the APKs after each server sync. */
    var autoSync: Boolean
        get() = pref("auto_backup").getBoolean(::autoSync)
        set(value) = pref("auto_backup").setBoolean(::autoSync, value)

    var lastSaveAt: Long
        get() = pref("last_save_at").getLong(::lastSaveAt)
        set(value) = pref("last_save_at").setLong(::lastSaveAt, value)

    var lastSaveName: String
        get() = string("last_save_name")
        set(value) = putString("last_save_name", value)

    var lastAutosave: Long
        get() = pref("last_autosave").getLong(::lastAutosave)
        set(value) = pref("last_autosave").setLong(::lastAutosave, value)

    /** This phone's folder on the server; empty means the device name. */
    var folderName: String
        get() = string("folder_name")
        set(value) = putString("folder_name", value)

    var wifiOnly: Boolean
        get() = pref("wifi_only").getBoolean(::wifiOnly)
        set(value) = pref("wifi_only").setBoolean(::wifiOnly, value)

    fun isWifiOnly(): Boolean = wifiOnly

    var notifyOnSync: Boolean
        get() = pref("notify_on_sync").getBoolean(::notifyOnSync)
        set(value) = pref("notify_on_sync").setBoolean(::notifyOnSync, value)

    /** Catalog (sources.json) URL; empty turns the catalog off. */
    var sourcesUrl: String
        get() = string("sources_url")
        set(value) = putString("sources_url", value)

    var notesDirty: Boolean
        get() = pref("notes_dirty").getBoolean(::notesDirty)
        set(value) = pref("notes_dirty").setBoolean(::notesDirty, value)

    var notesSyncedAt: Long
        get() = pref("notes_synced_at").getLong(::notesSyncedAt)
        set(value) = pref("notes_synced_at").setLong(::notesSyncedAt, value)

    var serverUrl: String
        get() = string("server_url")
        set(value) = putString("server_url", value)

    var username: String
        get() = string("username")
        set(value) = putString("username", value)

    var password: String
        get() = string("password")
        set(value) = putString("password", value)

    /** Read from the sync_* keys that the server dialog writes. */
    val syncSchedule: Schedule
        get() {
            val repeat = try {
                // A stored name that matches no RepeatMode constant falls back to OFF, as does a
                // missing key.
                RepeatMode.valueOf(string("sync_repeat", RepeatMode.OFF.name))
            } catch (e: IllegalArgumentException) {
                RepeatMode.OFF
            }
            // Each missing sync_* key falls back to its default here, so a schedule that was never
            // saved is OFF at hour 3, minute 0.
            return Schedule(
                repeat,
                prefs.getInt("sync_hour", 3),
                prefs.getInt("sync_minute", 0),
                prefs.getInt("sync_days", 62),
                prefs.getInt("sync_every", 1),
                prefs.getLong("sync_anchor", 0L)
            )
        }

    /** Document the list is autosaved to; empty means autosave is off. */
    var autosaveUri: String
        get() = string("autosave_uri")
        set(value) = putString("autosave_uri", value)

    /** Document tree the APK backups go to. */
    var folderUri: String
        get() = string("folder_uri")
        set(value) = putString("folder_uri", value)

    var theme: ThemePreference
        get() = try {
            // An unknown stored name falls back to SYSTEM, as does a missing key.
            ThemePreference.valueOf(string("theme", ThemePreference.SYSTEM.name))
        } catch (e: IllegalArgumentException) {
            ThemePreference.SYSTEM
        }
        set(value) = putString("theme", value.name)

    /**
     * Stored under "hidden" as a JSON array, in the order the packages were added.
     */
    var hidden: Set<String>
        get() = stringSet("hidden")
        set(value) = putStringSet("hidden", value)

    var pinned: Set<String>
        get() = stringSet("pinned")
        set(value) = putStringSet("pinned", value)

    /** How many snapshots to keep on the server; 1 keeps a single AppShelf.json. */
    var keepCopies: Int
        get() = prefs.getInt("keep_copies", 1)
        set(value) = prefs.edit().putInt("keep_copies", value).apply()

    var lastSyncAt: Long
        get() = pref("last_sync_at").getLong(::lastSyncAt)
        set(value) = pref("last_sync_at").setLong(::lastSyncAt, value)

    var lastSyncPath: String
        get() = string("last_sync_path")
        set(value) = putString("last_sync_path", value)

    var syncPending: Boolean
        get() = pref("sync_pending").getBoolean(::syncPending)
        set(value) = pref("sync_pending").setBoolean(::syncPending, value)

    var lastAttemptAt: Long
        get() = pref("last_attempt_at").getLong(::lastAttemptAt)
        set(value) = pref("last_attempt_at").setLong(::lastAttemptAt, value)

    var lastAttemptOk: Boolean
        get() = pref("last_attempt_ok").getBoolean(::lastAttemptOk)
        set(value) = pref("last_attempt_ok").setBoolean(::lastAttemptOk, value)

    var lastAttemptMessage: String
        get() = string("last_attempt_message")
        set(value) = putString("last_attempt_message", value)

    var nextSyncAt: Long
        get() = pref("next_sync_at").getLong(::nextSyncAt)
        set(value) = pref("next_sync_at").setLong(::nextSyncAt, value)
}

/** The strings of a JSON array in their order, each once; none for no array. */
internal fun stringsOf(array: JSONArray?): LinkedHashSet<String> {
    // A LinkedHashSet keeps the first position of each string and drops repeats, so ["a","b","a"]
    // gives {a, b}.
    val out = LinkedHashSet<String>()
    // A null array gives an empty set, the same as an empty array.
    if (array != null) {
        for (i in 0 until array.length()) {
            // An exception from getString propagates to the caller; stringSet catches it and
            // returns an empty set.
            out.add(array.getString(i))
        }
    }
    return out
}
