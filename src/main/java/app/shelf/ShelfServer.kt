/*
 * Talks to the WebDAV server, moves the settings in and out as JSON, and builds the server and
 * APK-backup dialogs; with ShelfUtil.kt it compiles into the one ShelfUtilKt class. Listings from
 * dav.list feed the snapshot pickers, and showBackupFiles chooses between a phone step and a
 * direct file list. Settings travel as the JSON object from settingsObject, either readable or
 * sealed with AES-GCM under a key from KeyDerivation. applySettings writes them back into Account,
 * preferences, NoteStore and the activity. Server work runs on plain threads, and the dialog's
 * handlers share a busy flag and a jobRef counter: busy refuses a second request while one runs,
 * and jobRef lets an answer for changed form values be dropped.
 */
@file:JvmName("ShelfUtilKt")
@file:JvmMultifileClass

package app.shelf

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.text.InputType
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import app.sync.HapticKind
import app.sync.Haptics
import app.sync.Palette
import io.github.xtratter.appshelf.MainActivity
import io.github.xtratter.appshelf.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlin.jvm.internal.Ref

/**
 * Name of the settings file in a phone's server folder: listBackupGroups leaves it out of the
 * snapshots, loadDetails counts a folder as a phone only when it holds this file, and
 * writeSettingsFile writes to it.
 */
private const val SETTINGS_FILE = "settings.json"
/**
 * Written into each encrypted settings file under "cipher", but decryptSettings uses this constant
 * rather than the stored name when it decrypts.
 */
private const val SETTINGS_CIPHER = "AES/GCM/NoPadding"
/**
 * Key-derivation count for new exports; decryptSettings also falls back to it when a file carries
 * no "iterations" value.
 */
private const val SETTINGS_ITERATIONS = 100_000

// --- What is on the server -------------------------------------------------------------

private fun isSnapshotFile(entry: FileEntry): Boolean =
    !entry.dir && entry.name.endsWith(".json", true) && entry.name != SETTINGS_FILE

/** The snapshot files on the server by folder (the root first if it has any), newest first. */
fun listBackupGroups(account: Account): List<DirectoryListing> {
    // Every listing below goes through this one client, built from the account's server settings.
    val dav = UpdateManager.instance.davClient(account)
    // Orders the files inside one folder; the doc comment above calls this order newest first.
    val byTime = TieBreakComparator(EntryComparator(5))
    val newestFirst = Comparator<FileEntry> { left, right -> byTime.compare(left, right) }
    // Orders whole DirectoryListing groups rather than single files, and is used only on the
    // folder groups, never on the root group.
    val byNewestFile = EntryComparator(4)
    // The root is listed once and used twice: its folders are walked here, and its loose snapshot
    // files later become the root group.
    val root = dav.list("")
    val groups = ArrayList<DirectoryListing>()
    for (entry in root) {
        // Plain files are left for the root group, and the ApkBackupStore folder is skipped so
        // that APK backups are never offered as a phone.
        if (!entry.dir || entry.name == ApkBackupStore.FOLDER) {
            continue
        }
        // One more request per folder; only .json files other than the settings file count as
        // snapshots, and subfolders are ignored.
        val files = dav.list(entry.name).filter(::isSnapshotFile)
        // A folder holding only settings.json, or nothing at all, yields no group.
        if (files.isNotEmpty()) {
            groups.add(DirectoryListing(entry.name, files.sortedWith(newestFirst)))
        }
    }
    // The folders are sorted before the root group is added, so the comparator never moves the
    // root group.
    groups.sortWith(Comparator { left, right -> byNewestFile.compare(left, right) })
    val atRoot = root.filter(::isSnapshotFile)
    if (atRoot.isNotEmpty()) {
        // Inserted at index 0 with the empty path, which both pickers show as the dav_root_files
        // label.
        groups.add(0, DirectoryListing("", atRoot.sortedWith(newestFirst)))
    }
    return groups
}

/** This phone's snapshots on the server, for the install history. */
fun loadBackups(a: MainActivity): Serializable {
    val account = Account(a)
    val dav = UpdateManager.instance.davClient(account)
    // Only this phone's folder, as syncFolderName names it, is read; the snapshots of other phones
    // are not included.
    val folder = UpdateManager.instance.syncFolderName(a, account)
    val snapshots = ArrayList<Snapshot>()
    for (entry in dav.list(folder).filter(::isSnapshotFile)) {
        // Each file is downloaded in full and decoded as UTF-8, one request per file. Only
        // JSONException is caught below, so any other exception ends the whole call.
        val text = String(dav.download("$folder/${entry.name}"), Charsets.UTF_8)
        try {
            snapshots.add(SnapshotCodec.parseSnapshot(text))
        } catch (e: JSONException) {
            // Not a snapshot; the others still count.
        }
    }
    // The ArrayList is returned as Serializable; it holds Snapshot objects in the server's listing
    // order.
    return snapshots
}

/** The phones (server folders) that have a settings file. */
fun loadDetails(a: MainActivity): Serializable {
    val dav = UpdateManager.instance.davClient(Account(a))
    val phones = ArrayList<String>()
    for (entry in dav.list("")) {
        // One listing request per top-level folder. A folder counts only when it directly holds a
        // file named settings.json, and the APK backup folder is never counted.
        if (entry.dir && entry.name != ApkBackupStore.FOLDER && dav.list(entry.name).any { !it.dir && it.name == SETTINGS_FILE }) {
            phones.add(entry.name)
        }
    }
    // Sorted ignoring case, so "phoneB" comes after "PhoneA".
    phones.sortWith(String.CASE_INSENSITIVE_ORDER)
    return phones
}

/** The phones with snapshots; picking one lists its snapshots ([showVersionPicker]). */
fun showDevicePicker(a: MainActivity, account: Account, groups: List<*>, format: SimpleDateFormat, onOpen: Function0<*>) {
    // One label per group, in group order, so the tapped index maps straight back into groups.
    val items = groups.map {
        val group = it as DirectoryListing
        // When the groups come from listBackupGroups, the first entry is the newest file; a group
        // without entries shows its name alone.
        val newest = group.entries.firstOrNull() as FileEntry?
        val name = group.path.ifEmpty { a.getString(R.string.dav_root_files) }
        // The label reads "name · date", where the date is the first file's modified time
        // formatted with format.
        if (newest == null) name else name + " \u00B7 " + format.format(Date(newest.modified))
    }
    // DialogClickHandler gets the same groups list, so item positions and groups line up.
    val dialog = AlertDialog.Builder(a)
        .setTitle(R.string.st_pick_phone)
        .setItems(items.toTypedArray(), DialogClickHandler(a, account, groups, format, onOpen, 1))
        .setNegativeButton(android.R.string.cancel, null)
        .show()
    // Styling is applied after show(), once the dialog's views exist.
    UpdateManager.styleDialog(dialog)
}

/** The snapshots of one phone, newest first; picking one opens it. */
fun showVersionPicker(a: MainActivity, account: Account, listing: DirectoryListing, format: SimpleDateFormat, onOpen: Function0<*>) {
    // A null entries list gives an empty picker. Elements that are not FileEntry are dropped, and
    // the click handler indexes this filtered list.
    val files = listing.entries.orEmpty().filterIsInstance<FileEntry>()
    // Each item is the formatted date, two spaces, then the file name.
    val items = files.map { format.format(Date(it.modified)) + "  " + it.name }
    val dialog = AlertDialog.Builder(a)
        .setTitle(listing.path.ifEmpty { a.getString(R.string.dav_root_files) })
        .setItems(items.toTypedArray(), DialogClickHandler(account, listing, files, a, onOpen, 2))
        .setNegativeButton(android.R.string.cancel, null)
        .show()
    UpdateManager.styleDialog(dialog)
}

/** The server's snapshots, listed by [listBackupGroups]. */
fun showBackupFiles(a: MainActivity, account: Account, groups: List<*>, format: SimpleDateFormat, onOpen: Function0<*>) {
    // A single group skips the phone step; an empty list still goes to showDevicePicker, which
    // then has no entries.
    if (groups.size == 1) {
        showVersionPicker(a, account, groups[0] as DirectoryListing, format, onOpen)
    } else {
        showDevicePicker(a, account, groups, format, onOpen)
    }
}

/** Posts a notice of the finished sync when the settings ask for it. */
fun notifyUpdates(ctx: Context) {
    val account = Account(ctx)
    // Nothing is posted when sync notices are turned off in the account.
    if (!account.notifyOnSync) {
        return
    }
    // Without a NotificationManager the notice is skipped quietly.
    val manager = ctx.getSystemService(NotificationManager::class.java) ?: return
    // The channel is created on each call; creating it again with the same ID does not add a
    // second channel.
    manager.createNotificationChannel(NotificationChannel("sync", ctx.getString(R.string.dav_title), NotificationManager.IMPORTANCE_LOW))
    val start = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Current Android versions require a mutability flag on a PendingIntent; a tap on the notice
    // opens MainActivity in a new task.
    val open = PendingIntent.getActivity(ctx, 0, start, PendingIntent.FLAG_IMMUTABLE)
    val notice = Notification.Builder(ctx, "sync")
        .setSmallIcon(android.R.drawable.stat_sys_upload_done)
        .setContentTitle(ctx.getString(R.string.app_name))
        .setContentText(ctx.getString(R.string.sv_sent, account.lastSyncPath))
        .setContentIntent(open)
        .setAutoCancel(true)
        .build()
    // The fixed ID 1 makes each new notice replace the previous one instead of stacking them.
    manager.notify(1, notice)
}

// --- Settings files --------------------------------------------------------------------

/** The settings as a file; with a passphrase the server password comes along, encrypted. */
fun buildSettingsJson(a: MainActivity, passphrase: String?): String {
    // The server password goes into the object only when it will be encrypted, that is, only when
    // a passphrase is given.
    val settings = settingsObject(a, passphrase != null)
    // handleSettingsFile accepts a file only when "appshelf" is "settings", so these header fields
    // must stay.
    val root = JSONObject()
        .put("appshelf", "settings")
        .put("version", 1)
        .put("created", System.currentTimeMillis())
        .put("device", getDeviceSlug(a))
    // Without a passphrase the settings go in as a readable nested object.
    if (passphrase == null) {
        root.put("settings", settings)
    } else {
        // A fresh random 12-byte nonce for each export, the usual GCM size; GCM must never reuse a
        // nonce with the same key.
        val iv = ByteArray(12)
        SecureRandom().nextBytes(iv)
        val cipher = Cipher.getInstance(SETTINGS_CIPHER)
        // The key comes from the passphrase, KeyDerivation.salt and the iteration count. The salt
        // is not written to the file, so decryptSettings must derive with the same
        // KeyDerivation.salt. The 128 is the tag length in bits.
        cipher.init(Cipher.ENCRYPT_MODE, KeyDerivation.deriveKey(passphrase, KeyDerivation.salt, SETTINGS_ITERATIONS), GCMParameterSpec(128, iv))
        // The iteration count, the nonce and the ciphertext are stored. Java's GCM appends the tag
        // to the doFinal output, so "data" carries it, and decryption checks it.
        root.put("cipher", SETTINGS_CIPHER)
            .put("iterations", SETTINGS_ITERATIONS)
            .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
            .put("data", Base64.encodeToString(cipher.doFinal(settings.toString().toByteArray(Charsets.UTF_8)), Base64.NO_WRAP))
    }
    // Indented by two spaces so the file stays readable by hand.
    return root.toString(2)
}

/** Asks for the settings file to write; [passphrase] waits in [MainActivity.exportPassphrase]. */
fun requestSettingsExport(a: MainActivity, passphrase: String?) {
    // Kept on the activity because the chosen file only arrives later, with the
    // REQUEST_SETTINGS_EXPORT result.
    a.exportPassphrase = passphrase
    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    intent.type = "application/json"
    // The suggested name is AppShelf-settings-, a timestamp from SnapshotCodec, then .json; the
    // user may change it in the picker.
    intent.putExtra(Intent.EXTRA_TITLE, "AppShelf-settings-" + SnapshotCodec.formatTimestamp(System.currentTimeMillis()) + ".json")
    a.startActivityForResult(intent, MainActivity.REQUEST_SETTINGS_EXPORT)
}

/** Puts the settings file into this phone's folder on the server. */
fun writeSettingsFile(a: MainActivity, passphrase: String?) {
    val account = Account(a)
    val folder = UpdateManager.instance.syncFolderName(a, account)
    // put replaces any older settings file in the same folder, and this is the file loadDetails
    // looks for.
    UpdateManager.instance.davClient(account).put("$folder/$SETTINGS_FILE", buildSettingsJson(a, passphrase).toByteArray(Charsets.UTF_8))
}

/** Applies a settings file; an encrypted one asks for its passphrase first. */
fun handleSettingsFile(a: MainActivity, text: String) {
    // Text that does not parse becomes null and takes the same error path as a foreign JSON file.
    val root = try {
        JSONObject(text.trim())
    } catch (e: JSONException) {
        null
    }
    // A file needs the marker and either a plain "settings" object or encrypted "data"; anything
    // else gets the error haptic and a toast.
    if (root == null || root.optString("appshelf") != "settings" || !(root.has("settings") || root.has("data"))) {
        Haptics.performFeedback(HapticKind.ERROR)
        Toast.makeText(a, R.string.st_bad_file, Toast.LENGTH_LONG).show()
        return
    }
    // When a file has both, the plain object wins and no passphrase is asked for.
    val plain = root.optJSONObject("settings")
    if (plain != null) {
        applySettings(a, plain)
        return
    }
    // With confirm false the passphrase is asked for once. The settings are applied inside the
    // callback, after the dialog hands over the phrase.
    showPassphraseDialog(a, false) { phrase: String ->
        try {
            applySettings(a, JSONObject(decryptSettings(root, phrase)))
        } catch (e: WrongPassphraseException) {
            Haptics.performFeedback(HapticKind.ERROR)
            Toast.makeText(a, R.string.st_phrase_wrong, Toast.LENGTH_LONG).show()
        }
        // The callback is a Function1 and has to return a value.
        Unit
    }
}

private fun decryptSettings(root: JSONObject, passphrase: String): String {
    // The stored count is used when present, so a file written with another count still opens.
    val key = KeyDerivation.deriveKey(passphrase, KeyDerivation.salt, root.optInt("iterations", SETTINGS_ITERATIONS))
    try {
        val cipher = Cipher.getInstance(SETTINGS_CIPHER)
        // The nonce and the ciphertext are Base64 without line breaks, matching buildSettingsJson.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, Base64.decode(root.getString("iv"), Base64.NO_WRAP)))
        return String(cipher.doFinal(Base64.decode(root.getString("data"), Base64.NO_WRAP)), Charsets.UTF_8)
    } catch (e: GeneralSecurityException) {
        // Any GeneralSecurityException, including a failed tag check from a wrong key or changed
        // data, is reported as WrongPassphraseException.
        throw WrongPassphraseException()
    }
}

private fun settingsObject(a: MainActivity, withPassword: Boolean): JSONObject {
    val account = Account(a)
    // The schedule is copied field by field into a nested object, with repeat stored by enum name,
    // which applySettings parses back.
    val schedule = account.syncSchedule
    // These keys are the ones applySettings reads; a key added on one side only is lost in a round
    // trip.
    val o = JSONObject()
        .put("serverUrl", account.serverUrl)
        .put("username", account.username)
        .put("folderName", account.folderName)
        .put("keepCopies", account.keepCopies)
        .put("wifiOnly", account.wifiOnly)
        .put("notifyOnSync", account.notifyOnSync)
        .put(
            "schedule", JSONObject()
                .put("repeat", schedule.repeat.name)
                .put("days", schedule.days)
                .put("every", schedule.every)
                .put("hour", schedule.hour)
                .put("minute", schedule.minute)
                .put("anchor", schedule.anchor)
        )
        .put("showSystem", account.showSystem)
        .put("theme", account.theme.name)
        .put("translucent", account.prefs.getBoolean("translucent", true))
        .put("sourcesUrl", account.sourcesUrl)
        .put("backupScope", account.backupScope)
        .put("autoSync", account.autoSync)
        .put("hidden", JSONArray(account.hidden.toList()))
        .put("pinned", JSONArray(account.pinned.toList()))
    // The password is included only for encrypted exports.
    if (withPassword) {
        o.put("password", account.password)
    }
    // The haptics keys are copied only when they are stored, so a key that was never set stays
    // unset after a restore.
    for (key in listOf("haptics", "haptics_engine")) {
        account.prefs.getString(key, null)?.let { o.put(key, it) }
    }
    val notes = JSONObject()
    val store = NoteStore.instance
    // A package gets an entry only if it has a note, a link or a tag; empty packages are left out.
    for ((pkg, entry) in store.load(a)) {
        // Elements that are not Link objects are dropped before the check and before writing.
        val links = entry.links.orEmpty().filterIsInstance<Link>()
        val tags = store.getTags(a, pkg)
        if (entry.note.isNotEmpty() || links.isNotEmpty() || tags.isNotEmpty()) {
            notes.put(
                pkg, JSONObject()
                    .put("note", entry.note)
                    .put("links", NoteStore.linksToJson(links))
                    .put("tags", JSONArray(tags))
            )
        }
    }
    // All notes sit under one "notes" key, keyed by package name.
    return o.put("notes", notes)
}

private fun applySettings(a: MainActivity, o: JSONObject) {
    val account = Account(a)
    // Each opt call falls back to the current value, so a missing key leaves that setting
    // unchanged and a partial file changes only what it holds.
    account.serverUrl = o.optString("serverUrl", account.serverUrl)
    account.username = o.optString("username", account.username)
    // Only an encrypted file carries a password; a plain file keeps the stored one.
    if (o.has("password")) {
        account.password = o.getString("password")
    }
    account.folderName = o.optString("folderName", account.folderName)
    account.keepCopies = o.optInt("keepCopies", account.keepCopies)
    account.wifiOnly = o.optBoolean("wifiOnly", account.wifiOnly)
    account.notifyOnSync = o.optBoolean("notifyOnSync", account.notifyOnSync)
    val schedule = o.optJSONObject("schedule")
    if (schedule != null) {
        val now = account.syncSchedule
        // An unknown repeat name keeps the current mode instead of failing the whole restore.
        val repeat = try {
            RepeatMode.valueOf(schedule.optString("repeat", now.repeat.name))
        } catch (e: IllegalArgumentException) {
            now.repeat
        }
        // The schedule is written straight into the sync_ preference keys, and each missing field
        // falls back to the current schedule.
        account.prefs.edit()
            .putString("sync_repeat", repeat.name)
            .putInt("sync_days", schedule.optInt("days", now.days))
            .putInt("sync_every", schedule.optInt("every", now.every))
            .putInt("sync_hour", schedule.optInt("hour", now.hour))
            .putInt("sync_minute", schedule.optInt("minute", now.minute))
            .putLong("sync_anchor", schedule.optLong("anchor", now.anchor))
            .apply()
    }
    account.showSystem = o.optBoolean("showSystem", account.showSystem)
    account.sourcesUrl = o.optString("sourcesUrl", account.sourcesUrl)
    account.backupScope = o.optString("backupScope", account.backupScope)
    account.autoSync = o.optBoolean("autoSync", account.autoSync)
    // Translucency and the haptics keys go into one editor and are written together by one
    // apply().
    val editor = account.prefs.edit().putBoolean("translucent", o.optBoolean("translucent", account.prefs.getBoolean("translucent", true)))
    for (key in listOf("haptics", "haptics_engine")) {
        if (o.has(key)) {
            editor.putString(key, o.getString(key))
        }
    }
    editor.apply()
    // The old theme is kept so the end of the method can choose between recreating the activity
    // and refreshing it.
    val oldTheme = account.theme
    try {
        account.theme = ThemePreference.valueOf(o.optString("theme", oldTheme.name))
    } catch (e: IllegalArgumentException) {
        // An unknown theme leaves the current one.
    }
    val notes = o.optJSONObject("notes")
    if (notes != null) {
        val store = NoteStore.instance
        // For each package only the parts present are replaced: links, note and tags are written
        // separately, and absent parts stay as they are.
        for (pkg in notes.keys()) {
            val entry = notes.getJSONObject(pkg)
            val links = entry.optJSONArray("links")
            if (links != null) {
                store.saveLinks(a, pkg, NoteStore.linksFromJson(links))
            }
            if (entry.has("note")) {
                store.saveNote(a, pkg, entry.getString("note"))
            }
            if (entry.has("tags")) {
                store.setTags(a, pkg, stringsOf(entry.optJSONArray("tags")))
            }
        }
    }
    // The hidden and pinned lists replace the current ones only when their key exists.
    if (o.has("hidden")) {
        a.setHidden(stringsOf(o.optJSONArray("hidden")))
    }
    if (o.has("pinned")) {
        a.setPinned(stringsOf(o.optJSONArray("pinned")))
    }
    // scheduleSyncNow runs after every field is stored, so it sees the restored server and
    // schedule.
    UpdateManager.instance.scheduleSyncNow(a)
    Haptics.performFeedback(HapticKind.SUCCESS)
    Toast.makeText(a, R.string.st_restored, Toast.LENGTH_LONG).show()
    // Only a theme change rebuilds the activity; otherwise the sync status and the list are
    // refreshed in place.
    if (account.theme != oldTheme) {
        a.recreate()
    } else {
        a.updateSyncStatus()
        a.refreshUi()
    }
}

/** Asks for a passphrase ([confirm]: twice, for a new one) and hands it to [callback]. */
fun showPassphraseDialog(a: MainActivity, confirm: Boolean, callback: Function1<String, *>) {
    val cards = CardBuilder(a, DefaultValueFactory(1))
    val root = dialogColumn(a, R.string.st_phrase_hint)
    // Both fields hide their text as a password.
    val secret = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    val phrase = cards.createInput(R.string.st_phrase_title, secret, "")
    root.addView(phrase, cards.paramsWithTopMargin(12f))
    // The repeat field exists only when confirm is true; otherwise PassphraseClickListener
    // receives null for it.
    val again = if (confirm) cards.createInput(R.string.st_phrase_repeat, secret, "") else null
    if (again != null) {
        root.addView(again, cards.paramsWithTopMargin(8f))
    }
    // Empty at first; it goes to PassphraseClickListener together with the fields.
    val error = cards.createText("", 13.5f, Palette.warningColor, 6f)
    root.addView(error)
    val dialog = AlertDialog.Builder(a)
        .setView(root)
        .setPositiveButton(android.R.string.ok, null)
        .setNegativeButton(android.R.string.cancel, null)
        .create()
    // The OK button is built without a listener and gets its own after show(). A listener set on
    // the button directly does not close the dialog by itself, so PassphraseClickListener decides
    // when it closes.
    dialog.show()
    UpdateManager.styleDialog(dialog)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(PassphraseClickListener(phrase, confirm, a, again, error, dialog, callback))
}

// --- The server dialog -----------------------------------------------------------------

fun dialogColumn(a: MainActivity, titleRes: Int): LinearLayout {
    // Sizes are in dp and converted with the screen density; at density 2.0 the 22 dp side padding
    // becomes 44 px.
    val density = a.resources.displayMetrics.density
    val root = LinearLayout(a)
    root.orientation = LinearLayout.VERTICAL
    root.setPadding((22 * density).toInt(), (20 * density).toInt(), (22 * density).toInt(), (8 * density).toInt())
    root.addView(TextView(a).apply {
        setText(titleRes)
        textSize = 20f
        typeface = Palette.boldTypeface
        setTextColor(Palette.textColor)
    })
    return root
}

private fun warn(status: TextView, textRes: Int) {
    status.setTextColor(Palette.warningColor)
    status.setText(textRes)
}

/**
 * Only direct children are switched, so a view nested deeper keeps its state.
 */
private fun setChildrenEnabled(group: ViewGroup, enabled: Boolean) {
    for (i in 0 until group.childCount) {
        group.getChildAt(i).isEnabled = enabled
    }
}

/**
 * Saves the form ([validateDavForm]), then runs [action] on a worker and hands its result to
 * [onResult] on the UI thread; a failure is shown in [status].
 */
fun setupDavForm(
    account: Account, status: TextView, busy: Ref.BooleanRef, server: EditText, user: EditText, pass: EditText,
    folder: EditText, jobRef: Ref.IntRef, form: LinearLayout, a: MainActivity, action: Function0<*>, onResult: Function1<Any?, *>
) {
    // busy refuses a second request while one runs; validateDavForm stores the form and may count
    // up jobRef.
    if (busy.element || !validateDavForm(server, status, account, user, pass, folder, jobRef)) {
        return
    }
    // An empty address passes validation, which then clears the server, but a request needs one.
    if (account.serverUrl.isEmpty()) {
        warn(status, R.string.dav_no_server)
        return
    }
    // The job number is taken before the worker starts. Example: a request starts with job 2; if
    // the fields change and jobRef reaches 3 before it ends, the answer is not shown.
    val job = jobRef.element
    busy.element = true
    setChildrenEnabled(form, false)
    status.setTextColor(Palette.secondaryTextColor)
    status.setText(R.string.dav_connecting)
    // The action runs on a plain thread, and an exception is caught and passed on as the result
    // instead of ending the thread.
    Thread {
        val result: Any? = try {
            action.invoke()
        } catch (e: Exception) {
            e
        }
        a.runOnUiThread {
            // The flag is cleared and the form enabled again even when the result is then dropped,
            // so the dialog never stays locked.
            busy.element = false
            setChildrenEnabled(form, true)
            // A result for server values that were changed meanwhile is dropped.
            if (!a.isDestroyed && job == jobRef.element) {
                if (result is Exception) {
                    status.setTextColor(Palette.warningColor)
                    // A failure is turned into text by describeError; a success goes to onResult.
                    status.text = UpdateManager.instance.describeError(a, result)
                } else {
                    status.setTextColor(Palette.secondaryTextColor)
                    onResult.invoke(result)
                }
            }
        }
    }.start()
}

/** Checks the server address and stores the form; a changed form counts up [jobRef]. */
fun validateDavForm(server: EditText, status: TextView, account: Account, user: EditText, pass: EditText, folder: EditText, jobRef: Ref.IntRef): Boolean {
    val url = server.text.toString().trim()
    // An empty address is accepted and stored, which clears the server; a non-empty one must be an
    // http(s) URL with a host.
    if (url.isNotEmpty() && !isHttpUrl(url)) {
        warn(status, R.string.dav_e_url)
        return false
    }
    val name = user.text.toString().trim()
    // The password is taken as typed, while the other three fields are trimmed.
    val password = pass.text.toString()
    val dir = folder.text.toString().trim()
    // Storing and counting up happen only on a real change: saving the same values twice leaves
    // jobRef alone, so a running request's answer still counts.
    if (url != account.serverUrl || name != account.username || password != account.password || dir != account.folderName) {
        account.serverUrl = url
        account.username = name
        account.password = password
        account.folderName = dir
        jobRef.element++
    }
    return true
}

/** The last sync (time and file) or the last failed attempt, in [status]. */
fun updateLastBackupText(account: Account, status: TextView, a: MainActivity, format: SimpleDateFormat) {
    // A failed last attempt wins over an older success; a timestamp of 0 means there was no
    // attempt yet.
    if (account.lastAttemptAt > 0L && !account.lastAttemptOk) {
        status.setTextColor(Palette.warningColor)
        status.text = a.getString(R.string.dav_last_failed, format.format(Date(account.lastAttemptAt)), account.lastAttemptMessage)
    } else if (account.lastSyncAt > 0L) {
        status.setTextColor(Palette.secondaryTextColor)
        // The success line names the time and the path of the last synced file.
        status.text = a.getString(R.string.dav_last, format.format(Date(account.lastSyncAt)), account.lastSyncPath)
    } else {
        status.setTextColor(Palette.secondaryTextColor)
        // With no sync and no failure yet, the line is left empty.
        status.text = ""
    }
}

/** The WebDAV server dialog: server form, test, sync now, open a snapshot, the schedule. */
fun showWebDavDialog(a: MainActivity) {
    val account = Account(a)
    // busy and jobRef are handed to every handler below, so they all see the same request state.
    val busy = Ref.BooleanRef()
    val jobRef = Ref.IntRef()
    val format = DefaultValueFactory(5).invoke() as SimpleDateFormat
    val cards = CardBuilder(a, ActionThunk(4, busy))
    val root = dialogColumn(a, R.string.dav_title)
    val form = LinearLayout(a)
    form.orientation = LinearLayout.VERTICAL
    val server = cards.createInput(R.string.dav_url_hint, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, account.serverUrl)
    val user = cards.createInput(R.string.dav_user_hint, InputType.TYPE_CLASS_TEXT, account.username)
    val pass = cards.createInput(R.string.dav_pass_hint, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, account.password)
    val folder = cards.createInput(R.string.dav_folder_hint, InputType.TYPE_CLASS_TEXT, account.folderName)
    // All four fields go into form, the container that setupDavForm disables during a request; the
    // chips and the schedule sit outside it.
    for (field in listOf(server, user, pass, folder)) {
        form.addView(field, cards.paramsWithTopMargin(8f))
    }
    root.addView(form)
    val status = cards.createText("", 13.5f, Palette.secondaryTextColor, 8f)
    // The status starts with the last sync or failure before any action runs.
    updateLastBackupText(account, status, a, format)
    val scroll = ScrollView(a)
    scroll.addView(root)
    // The Save button is built without a listener and gets its real one after show().
    val dialog = AlertDialog.Builder(a)
        .setView(scroll)
        .setPositiveButton(R.string.dav_save, null)
        .setNegativeButton(android.R.string.cancel, null)
        .create()
    val chips = LinearLayout(a)
    val test = CardBuilder.chipButton(cards, a.getString(R.string.dav_test)) {
        testConnection(a, account, status, busy, server, user, pass, folder, jobRef)
    }
    val sync = CardBuilder.chipButton(
        cards, a.getString(R.string.sv_m_server),
        SyncSetupTask(a, status, account, format, busy, server, user, pass, folder, jobRef, form)
    )
    val open = CardBuilder.chipButton(
        cards, a.getString(R.string.sv_r_list_server),
        DialogSetupTask(account, status, a, format, dialog, busy, server, user, pass, folder, jobRef, form)
    )
    // Three chips of equal weight share the row, 40 dp high, with 6 dp between neighbours.
    for ((i, chip) in listOf(test, sync, open).withIndex()) {
        val lp = LinearLayout.LayoutParams(0, (40 * cards.density).toInt(), 1f)
        if (i > 0) {
            lp.leftMargin = (6 * cards.density).toInt()
        }
        chips.addView(chip, lp)
    }
    root.addView(chips, cards.paramsWithTopMargin(12f))
    root.addView(status)
    // The picker is handed to SyncSaveClickListener together with the form fields.
    val picker = RepeatPicker(cards, account, format)
    root.addView(picker.root, cards.paramsWithTopMargin(12f))
    dialog.show()
    UpdateManager.styleDialog(dialog)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
        SyncSaveClickListener(busy, picker, account, status, a, dialog, server, user, pass, folder, jobRef)
    )
}

/** Saves the form and probes the server (AccountJob 3); the answer lands in [status]. */
private fun testConnection(
    a: MainActivity, account: Account, status: TextView, busy: Ref.BooleanRef, server: EditText, user: EditText,
    pass: EditText, folder: EditText, jobRef: Ref.IntRef
) {
    // The same guards as setupDavForm, but this path leaves the form enabled and does not take a
    // job number.
    if (busy.element || !validateDavForm(server, status, account, user, pass, folder, jobRef)) {
        return
    }
    if (account.serverUrl.isEmpty()) {
        warn(status, R.string.dav_no_server)
        return
    }
    busy.element = true
    status.setTextColor(Palette.secondaryTextColor)
    status.setText(R.string.dav_connecting)
    Thread {
        val result: Any? = try {
            // AccountJob kind 3 runs on a plain thread, and an exception becomes the result.
            AccountJob(account, 3).invoke()
        } catch (e: Exception) {
            e
        }
        // BackgroundTask receives busy together with the result and the status view, through the
        // activity's handler.
        a.handler.post(BackgroundTask(busy, result, status, a, CheckResultHandler(status)))
    }.start()
}

/** The WebDAV card of the save/restore dialog. */
fun runDefault(a: MainActivity) {
    showWebDavDialog(a)
}

// --- APK backups -----------------------------------------------------------------------

private fun radio(a: MainActivity, text: String, checked: Boolean): RadioButton = RadioButton(a).apply {
    // A generated ID lets the RadioGroup keep only one of its buttons checked.
    id = View.generateViewId()
    this.text = text
    textSize = 15f
    setTextColor(Palette.textColor)
    buttonTintList = ColorStateList.valueOf(Palette.accentColor)
    isChecked = checked
}

/** Destination (server or folder), scope, counts and the start button of the APK backup. */
fun showBackupDialog(a: MainActivity) {
    val account = Account(a)
    val cards = CardBuilder(a, DefaultValueFactory(1))
    val root = dialogColumn(a, R.string.bk_title)
    val scroll = ScrollView(a)
    scroll.addView(root)
    val dialog = AlertDialog.Builder(a)
        .setView(scroll)
        .setPositiveButton(R.string.bk_start, null)
        .setNegativeButton(android.R.string.cancel, null)
        .create()
    // The stored destination decides which radio starts checked; null leaves both unchecked.
    val destination = ApkBackupStore.findDestination(account)
    val counts = cards.createText("", 13.5f, Palette.secondaryTextColor, 8f)
    val have = cards.createText("", 13.5f, Palette.secondaryTextColor, 0f)
    // Each recount starts a new thread with BackgroundTask2, which gets the two count views.
    val recount = { Thread(BackgroundTask2(a, counts, have, 0)).start() }

    val places = RadioGroup(a)
    val webdav = radio(a, a.getString(R.string.bk_sub_webdav), destination == SourceType.WEBDAV)
    // The server choice can be picked only once a server address is stored.
    webdav.isEnabled = account.serverUrl.isNotEmpty()
    webdav.setOnClickListener {
        // The job runs before the recount, so the counts follow the choice just made.
        AccountJob(account, 0).invoke()
        recount()
    }
    val tree = account.folderUri
    // When a tree URI is stored, the folder choice shows its last path segment after the label.
    val folderText = if (tree.isEmpty()) a.getString(R.string.bk_sub_folder)
    else a.getString(R.string.bk_sub_folder) + ": " + Uri.parse(tree).lastPathSegment.orEmpty()
    val local = radio(a, folderText, destination == SourceType.FOLDER)
    local.setOnClickListener {
        ResultPost(account, dialog, a).invoke()
        recount()
    }
    places.addView(webdav)
    places.addView(local)
    root.addView(places, cards.paramsWithTopMargin(8f))
    val choose = CardBuilder.chipButton(cards, a.getString(R.string.bk_change_folder)) {
        ClickAction2(dialog, a, 0).onClick(null)
    }
    root.addView(choose, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (40 * cards.density).toInt()))

    val scopes = RadioGroup(a)
    // Any stored scope other than ALL checks the APK-only choice.
    val allApps = account.backupScope == SyncScope.ALL.name
    val apkOnly = radio(a, a.getString(R.string.bk_scope_apk), !allApps)
    apkOnly.setOnClickListener { AccountJob(account, 1).invoke() }
    val all = radio(a, a.getString(R.string.bk_scope_all), allApps)
    all.setOnClickListener { AccountJob(account, 2).invoke() }
    scopes.addView(apkOnly)
    scopes.addView(all)
    root.addView(scopes, cards.paramsWithTopMargin(12f))
    root.addView(counts)
    root.addView(have)

    val auto = CheckBox(a)
    auto.setText(R.string.bk_auto)
    auto.textSize = 15f
    auto.setTextColor(Palette.textColor)
    auto.buttonTintList = ColorStateList.valueOf(Palette.accentColor)
    auto.isChecked = account.autoSync
    auto.setOnCheckedChangeListener(CheckedChangeHandler(0, account))
    root.addView(auto, cards.paramsWithTopMargin(8f))
    val status = cards.createText("", 13.5f, Palette.secondaryTextColor, 6f)
    root.addView(status)

    // The counts start loading before the dialog is shown.
    recount()
    dialog.show()
    UpdateManager.styleDialog(dialog)
    // Start gets its listener after show(), so the dialog stays open unless DialogClickListener
    // closes it.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(DialogClickListener(account, status, dialog, a))
}

/** Backs up the apps of the backup scope, with a progress dialog. */
fun showConnectingDialog(a: MainActivity) {
    // An unknown stored scope falls back to APK_ONLY.
    val scope = try {
        SyncScope.valueOf(Account(a).backupScope)
    } catch (e: IllegalArgumentException) {
        SyncScope.APK_ONLY
    }
    runBackup(a) { ApkBackupStore.collect(a, scope) }
}

/** Backs up the selected apps (all of the backup scope without a selection). */
fun exportApk(a: MainActivity) {
    val account = Account(a)
    // Without a destination the setup dialog opens instead of a backup.
    if (ApkBackupStore.findDestination(account) == null) {
        showBackupDialog(a)
        return
    }
    // A copy of the selection, so later changes to the selection do not reach this run.
    val chosen = HashSet(a.selection)
    // An empty selection means the whole backup scope.
    if (chosen.isEmpty()) {
        showConnectingDialog(a)
        return
    }
    // Chosen apps are looked up among all apps, so they are backed up whatever the backup scope
    // says.
    runBackup(a) { ApkBackupStore.collect(a, SyncScope.ALL).filter { it.packageName in chosen } }
}

private fun runBackup(a: MainActivity, apps: () -> List<AppInfo>) {
    // Shared by the Cancel button's FlagAction and ApkBackupStore.sync, which receives it.
    val stop = AtomicBoolean(false)
    val bar = createProgressBar(a)
    val status = TextView(a)
    status.textSize = 13.5f
    status.setTextColor(Palette.secondaryTextColor)
    status.setText(R.string.dav_connecting)
    // The dialog cannot be cancelled by back or an outside tap; its only button is Cancel.
    val dialog = createDialog(a, a.getString(R.string.bk_running), createColumn(a, bar to 0, status to 6), android.R.string.cancel, FlagAction(stop, 0))
    // The window keeps the screen on from here on.
    a.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    Thread {
        // Progress arrives on the worker thread and is forwarded to the UI thread, where runOnUi
        // drops it once the activity is destroyed.
        val progress = BackupProgress { done, total, phase ->
            runOnUi(a, ProgressUpdate(bar, total, done, status, a, phase))
        }
        // apps() runs here, on the worker, so collecting the app list does not block the UI.
        val stats = ApkBackupStore.sync(a, apps(), stop, progress)
        runOnUi(a, ResultPost(a, dialog, stats, 0))
        // The list's backup info (ApkBackupStore.loadAppInfo) is read again.
        DispatchTask(a, a.applicationContext, 2).run()
    }.start()
}

/** Restores [pkg] from its backup [backupName]. */
fun restoreFromBackup(a: MainActivity, pkg: String, backupName: String) {
    // The label comes from the installed apps first, then from the opened snapshot; the package
    // name is used when neither knows the app.
    val known = a.installedApps.orEmpty() + a.openedSnapshot?.apps.orEmpty().filterIsInstance<AppInfo>()
    val label = known.firstOrNull { it.packageName == pkg }?.label ?: pkg
    UpdateManager.instance.restoreBackup(a, pkg, label, backupName)
}
