package app.shelf

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/** The app's settings, kept in the "settings" preferences file. */
class Account(ctx: Context) {
    @JvmField
    val prefs: SharedPreferences = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    private fun string(key: String, default: String = ""): String = prefs.getString(key, default) ?: default
    private fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    private fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    private fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    /** Kept as a JSON array so the order in which packages were added survives. */
    private fun stringSet(key: String): Set<String> {
        val out = LinkedHashSet<String>()
        try {
            val array = JSONArray(string(key, "[]"))
            for (i in 0 until array.length()) {
                out.add(array.getString(i))
            }
        } catch (e: Exception) {
        }
        return out
    }

    private fun putStringSet(key: String, value: Set<String>) = putString(key, JSONArray(value.toList()).toString())

    var showSystem: Boolean
        get() = prefs.getBoolean("show_system", false)
        set(value) = putBoolean("show_system", value)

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
        get() = prefs.getBoolean("auto_backup", false)
        set(value) = putBoolean("auto_backup", value)

    var lastSaveAt: Long
        get() = prefs.getLong("last_save_at", 0L)
        set(value) = putLong("last_save_at", value)

    var lastSaveName: String
        get() = string("last_save_name")
        set(value) = putString("last_save_name", value)

    var lastAutosave: Long
        get() = prefs.getLong("last_autosave", 0L)
        set(value) = putLong("last_autosave", value)

    /** This phone's folder on the server; empty means the device name. */
    var folderName: String
        get() = string("folder_name")
        set(value) = putString("folder_name", value)

    var wifiOnly: Boolean
        get() = prefs.getBoolean("wifi_only", false)
        set(value) = putBoolean("wifi_only", value)

    fun isWifiOnly(): Boolean = wifiOnly

    var notifyOnSync: Boolean
        get() = prefs.getBoolean("notify_on_sync", false)
        set(value) = putBoolean("notify_on_sync", value)

    /** Catalog (sources.json) URL; empty turns the catalog off. */
    var sourcesUrl: String
        get() = string("sources_url")
        set(value) = putString("sources_url", value)

    var notesDirty: Boolean
        get() = prefs.getBoolean("notes_dirty", false)
        set(value) = putBoolean("notes_dirty", value)

    var notesSyncedAt: Long
        get() = prefs.getLong("notes_synced_at", 0L)
        set(value) = putLong("notes_synced_at", value)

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
                RepeatMode.valueOf(string("sync_repeat", RepeatMode.OFF.name))
            } catch (e: IllegalArgumentException) {
                RepeatMode.OFF
            }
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
            ThemePreference.valueOf(string("theme", ThemePreference.SYSTEM.name))
        } catch (e: IllegalArgumentException) {
            ThemePreference.SYSTEM
        }
        set(value) = putString("theme", value.name)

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
        get() = prefs.getLong("last_sync_at", 0L)
        set(value) = putLong("last_sync_at", value)

    var lastSyncPath: String
        get() = string("last_sync_path")
        set(value) = putString("last_sync_path", value)

    var syncPending: Boolean
        get() = prefs.getBoolean("sync_pending", false)
        set(value) = putBoolean("sync_pending", value)

    var lastAttemptAt: Long
        get() = prefs.getLong("last_attempt_at", 0L)
        set(value) = putLong("last_attempt_at", value)

    var lastAttemptOk: Boolean
        get() = prefs.getBoolean("last_attempt_ok", false)
        set(value) = putBoolean("last_attempt_ok", value)

    var lastAttemptMessage: String
        get() = string("last_attempt_message")
        set(value) = putString("last_attempt_message", value)

    var nextSyncAt: Long
        get() = prefs.getLong("next_sync_at", 0L)
        set(value) = putLong("next_sync_at", value)
}
