/*
 * Shared helpers and dialogs, compiled into the same ShelfUtilKt class as ShelfServer.kt. Thread
 * guards keep work from reaching a destroyed activity. The link helpers cut every address through
 * afterScheme, hostOf and pathOf, so type detection, labels and release pages follow the same host
 * and path rules. Small factories build rows, chips, cards and progress columns from code, and the
 * bigger dialogs (app details, link editor, theme picker, save/restore, app picker) are assembled
 * from them, shown, then styled by UpdateManager.styleDialog. Buttons that must not close their
 * dialog by themselves get their listeners only after show().
 */
@file:JvmName("ShelfUtilKt")
@file:JvmMultifileClass

package app.shelf

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.provider.OpenableColumns
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import app.sync.CardDrawable
import app.sync.HapticMode
import app.sync.Haptics
import app.sync.LongClickTooltip
import app.sync.Palette
import io.github.xtratter.appshelf.MainActivity
import io.github.xtratter.appshelf.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

/**
 * toInt() drops the fraction of the converted size, so sizes round down.
 */
private fun px(ctx: Context, dp: Float): Int = Palette.dpToPx(ctx, dp).toInt()

// --- Threads and activities ----------------------------------------------------------

/** Runs [action] on the UI thread, unless the activity is gone by then. */
fun runOnUi(a: MainActivity, action: Function0<*>) {
    // The destroyed check runs on the UI thread when the action is due, not when it is posted.
    a.runOnUiThread {
        if (!a.isDestroyed) {
            action.invoke()
        }
    }
}

/** [a] while it is alive, else the activity showing now, else null. */
fun liveActivity(a: MainActivity?): MainActivity? {
    // A finishing activity counts as gone, not only a destroyed one.
    if (a != null && !a.isDestroyed && !a.isFinishing) {
        return a
    }
    // Falls back to the instance in MainActivity.instanceRef, under the same alive test.
    val current = MainActivity.instanceRef?.get()
    return if (current != null && !current.isDestroyed && !current.isFinishing) current else null
}

/** The name the document provider shows for [uri]; null when it cannot be asked. */
fun getDisplayName(ctx: Context, uri: Uri): String? {
    try {
        // Asks only for DISPLAY_NAME; use closes the cursor on every path, including the early
        // return.
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                // Only a non-null value in the first row is returned.
                return cursor.getString(0)
            }
        }
    } catch (e: Exception) {
        // Any exception from the query gives null, without trying the fallback from the path.
        return null
    }
    // No cursor, an empty one or a null name falls back to the text after the last '/' of the
    // URI's last path segment.
    return uri.lastPathSegment?.substringAfterLast('/')
}

// --- Links -----------------------------------------------------------------------------

private fun afterScheme(url: String): String {
    // Everything after the first "://", or the whole trimmed text when there is none.
    val s = url.trim()
    return if (s.contains("://")) s.substringAfter("://") else s
}

private fun hostOf(url: String): String =
    afterScheme(url).substringBefore('/').substringBefore('?').substringBefore('#')
        .substringAfterLast('@').substringBefore(':').lowercase(Locale.ROOT).removePrefix("www.")

/**
 * Example: github.com/owner/repo.git?tab=x gives owner/repo.git, then the segments owner and
 * repo.git; an address without '/' has no path and gives an empty list.
 */
private fun pathOf(url: String): List<String> =
    afterScheme(url).substringAfter('/', "").substringBefore('?').substringBefore('#')
        .split('/').filter { it.isNotEmpty() }

private fun urlKey(url: String): String =
    afterScheme(url.lowercase(Locale.ROOT)).removePrefix("www.").substringBefore('#')
        .trimEnd('/').removeSuffix(".git")

/** True for an http(s) address with a host and no spaces. */
fun isHttpUrl(text: String): Boolean {
    val s = text.trim()
    if (!s.startsWith("https://", true) && !s.startsWith("http://", true)) {
        return false
    }
    return hostOf(s).isNotEmpty() && s.none { it.isWhitespace() }
}

/** Whether two addresses point at the same place, ignoring scheme, "www.", case and a trailing slash. */
fun sameUrl(first: String, second: String): Boolean = urlKey(first) == urlKey(second)

/** The kind of project page an address belongs to. */
fun getSourceType(url: String): ProjectLink {
    // The checks run in order, so the host decides first: a GitHub link to an .apk file is GITHUB,
    // and APK only applies on other hosts.
    val host = hostOf(url)
    return when {
        host == "github.com" -> ProjectLink.GITHUB
        // Any host starting with "gitlab." counts, such as gitlab.example.org.
        host == "gitlab.com" || host.startsWith("gitlab.") -> ProjectLink.GITLAB
        host == "codeberg.org" -> ProjectLink.CODEBERG
        host == "f-droid.org" || host.endsWith(".f-droid.org") -> ProjectLink.FDROID
        host == "t.me" || host == "telegram.me" -> ProjectLink.TELEGRAM
        host.startsWith("4pda.") -> ProjectLink.FOURPDA
        // Only the last path segment is tested, with query and fragment cut off and case ignored:
        // example.org/d/app.APK?x=1 is APK.
        pathOf(url).lastOrNull()?.endsWith(".apk", true) == true -> ProjectLink.APK
        else -> ProjectLink.SITE
    }
}

/** A short name for a link: "owner/repo" on a code host, else host and path. */
fun repoLabel(url: String): String {
    val path = pathOf(url)
    if (getSourceType(url).isForge && path.size >= 2) {
        return path[0] + "/" + path[1].removeSuffix(".git")
    }
    return (listOf(hostOf(url)) + path).filter { it.isNotEmpty() }.joinToString("/").ifEmpty { url.trim() }
}

/** An address a browser can open: https is added when the scheme is missing or an F-Droid repo one. */
fun toBrowserUrl(url: String): String {
    val s = url.trim()
    return when {
        s.startsWith("fdroidrepos://", true) -> "https://" + s.substring(14)
        s.startsWith("fdroidrepo://", true) -> "http://" + s.substring(13)
        s.contains("://") -> s
        else -> "https://$s"
    }
}

/** The releases page of a code-host project, else the link itself. */
fun releasesUrl(url: String): String {
    val type = getSourceType(url)
    val path = pathOf(url)
    // Only code hosts with two path segments get a releases page; everything else opens as
    // toBrowserUrl gives it.
    if (!type.isForge || path.size < 2) {
        return toBrowserUrl(url)
    }
    val base = "https://" + hostOf(url) + "/" + path[0] + "/" + path[1].removeSuffix(".git")
    // GitLab keeps releases under /-/releases.
    return if (type == ProjectLink.GITLAB) "$base/-/releases" else "$base/releases"
}

// --- Small views -----------------------------------------------------------------------

private fun sectionTitle(a: MainActivity, text: String): TextView = TextView(a).apply {
    this.text = text
    textSize = 13.5f
    typeface = Palette.mediumTypeface
    setTextColor(Palette.accentColor)
    // Small top and bottom gaps set the title apart from the card below it.
    setPadding(px(a, 4f), px(a, 14f), 0, px(a, 4f))
}

private fun rowView(a: MainActivity, title: String, sub: String?, titleColor: Int): LinearLayout {
    val row = LinearLayout(a)
    row.orientation = LinearLayout.VERTICAL
    row.minimumHeight = px(a, 44f)
    row.gravity = Gravity.CENTER_VERTICAL
    row.setPadding(px(a, 10f), px(a, 6f), px(a, 10f), px(a, 6f))
    // Each row gets a rounded ripple and at least 44 dp of height.
    row.background = UpdateManager.rippleBackground(a, 12f)
    row.addView(TextView(a).apply {
        text = title
        textSize = 15f
        setTextColor(titleColor)
    })
    // The second line is added only when there is text, and wraps to at most two lines.
    if (!sub.isNullOrEmpty()) {
        row.addView(TextView(a).apply {
            text = sub
            textSize = 12.5f
            setTextColor(Palette.secondaryTextColor)
            maxLines = 2
        })
    }
    return row
}

/** A pill button; the callers set its click listener and, where it wraps, it keeps 40 dp of height. */
private fun chipView(a: MainActivity, text: String): TextView =
    CardBuilder.chipButton(CardBuilder(a) { false }, text) {}.apply { minHeight = px(a, 40f) }

/** A pill button that runs [action] only while [busy] is false. */
fun createChip(a: MainActivity, busy: Ref.BooleanRef, textRes: Int, action: Function0<*>): TextView {
    // The chip's empty action from chipView is replaced by ClickAction2, which receives busy and
    // action.
    val chip = chipView(a, a.getString(textRes))
    chip.setOnClickListener(ClickAction2(busy, action, 1))
    return chip
}

/** A wrapping text line; [topPadDp] is the gap above it. */
fun createLabelView(a: MainActivity, density: Float, text: String, sizeSp: Float, color: Int, topPadDp: Float): TextView =
    TextView(a).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(color)
        // Lines are spaced at 1.1 times the text size; at density 3 a topPadDp of 4 gives 12 px.
        setLineSpacing(0f, 1.1f)
        setPadding(0, (topPadDp * density).toInt(), 0, 0)
    }

/** A titled list of lines in a card; the card is left out when there are no lines. */
fun addSection(container: LinearLayout, a: MainActivity, cb: CardBuilder, title: String, rows: List<String>) {
    // The title is always added, so an empty section still shows its heading.
    container.addView(sectionTitle(a, title))
    if (rows.isEmpty()) {
        return
    }
    val card = cb.createCard()
    for (line in rows) {
        // Each line becomes a bulleted text inside the one card.
        card.addView(cb.createText("• $line", 14f, Palette.textColor, 2f))
    }
    container.addView(card, cb.paramsWithTopMargin(2f))
}

/** An overflow-menu row: tapping closes [dialog] and runs [action]; a long press shows the hint. */
fun addActionTile(container: LinearLayout, a: MainActivity, dialog: AlertDialog, titleRes: Int, hintRes: Int, action: Function0<*>) {
    val tile = LinearLayout(a)
    tile.gravity = Gravity.CENTER_VERTICAL
    // At least 52 dp high, with the title taking the row's free width.
    tile.minimumHeight = px(a, 52f)
    tile.setPadding(px(a, 18f), 0, px(a, 10f), 0)
    tile.background = UpdateManager.rippleBackground(a, 16f)
    val title = TextView(a)
    title.setText(titleRes)
    title.textSize = 16f
    title.setTextColor(Palette.textColor)
    tile.addView(title, LinearLayout.LayoutParams(0, WRAP, 1f))
    // DialogButtonListener gets the dialog and the action together; a long press shows title and
    // hint through LongClickTooltip.
    tile.setOnClickListener(DialogButtonListener(dialog, action, 0))
    tile.setOnLongClickListener(LongClickTooltip(a.getString(titleRes), a.getString(hintRes)))
    container.addView(tile, LinearLayout.LayoutParams(MATCH, WRAP))
}

/**
 * A card with a title, a subtitle and a state dot ([warn] wins over [active]); tapping closes
 * [dialog] and runs [action].
 */
fun addOptionCard(
    a: MainActivity, scale: Float, dialog: AlertDialog, container: LinearLayout, titleRes: Int,
    subtitle: String, active: Boolean, warn: Boolean, action: Function0<*>
) {
    val card = LinearLayout(a)
    card.gravity = Gravity.CENTER_VERTICAL
    card.background = CardDrawable(18f, 0, 12, a)
    // The ripple is set as foreground, so it draws over the card drawable instead of replacing it.
    card.foreground = UpdateManager.rippleBackground(a, 18f)
    card.setPadding((14f * scale).toInt(), (12f * scale).toInt(), (14f * scale).toInt(), (12f * scale).toInt())
    val texts = LinearLayout(a)
    texts.orientation = LinearLayout.VERTICAL
    texts.addView(TextView(a).apply {
        setText(titleRes)
        textSize = 16f
        typeface = Palette.mediumTypeface
        setTextColor(Palette.textColor)
    })
    // The subtitle line is added only when it has text, and wraps to at most two lines.
    if (subtitle.isNotEmpty()) {
        texts.addView(TextView(a).apply {
            text = subtitle
            textSize = 13f
            maxLines = 2
            setTextColor(Palette.secondaryTextColor)
            setPadding(0, (2f * scale).toInt(), 0, 0)
        })
    }
    card.addView(texts, LinearLayout.LayoutParams(0, WRAP, 1f))
    card.addView(TextView(a).apply {
        // A filled dot for active or warn, a hollow one otherwise; warn picks the warning color
        // even when active is also true.
        text = if (active || warn) "●" else "○"
        textSize = 14f
        setTextColor(if (warn) Palette.warningColor else if (active) Palette.infoColor else Palette.hintColor)
        setPadding((10f * scale).toInt(), 0, 0, 0)
    })
    card.setOnClickListener(DialogButtonListener(dialog, action, 0))
    val lp = LinearLayout.LayoutParams(MATCH, WRAP)
    lp.topMargin = (8f * scale).toInt()
    container.addView(card, lp)
}

/** Shows [titleRes] with an arrow that tells whether [section] is open. */
fun setSectionHeader(titleRes: Int, section: LinearLayout, header: TextView, a: MainActivity) {
    // Only VISIBLE gives the open arrow; GONE and INVISIBLE both give the closed one.
    header.text = (if (section.visibility == View.VISIBLE) "▾ " else "▸ ") + a.getString(titleRes)
}

/** A list of (label, action) pairs as a dialog; tapping an entry runs its action. */
fun showListDialog(titleRes: Int, a: MainActivity, items: List<*>) {
    // Each item must be a Pair whose first part gives the label through toString() and whose
    // second is a Function0; anything else fails its cast.
    val pairs = items.map { it as Pair<*, *> }
    val dialog = AlertDialog.Builder(a)
        .setTitle(titleRes)
        .setItems(pairs.map { it.first.toString() }.toTypedArray()) { _, which ->
            (pairs[which].second as Function0<*>).invoke()
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
    UpdateManager.styleDialog(dialog)
}

// --- Progress dialogs ------------------------------------------------------------------

fun createProgressBar(ctx: Context): ProgressBar =
    ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
        // Starts indeterminate; setProgressValue switches it once a total is known.
        isIndeterminate = true
        // A range of 1000 steps matches the per-mille scale in setProgressValue.
        max = 1000
        progressTintList = ColorStateList.valueOf(Palette.accentColor)
        indeterminateTintList = ColorStateList.valueOf(Palette.accentColor)
    }

/** Shows [done] of [total]; an unknown total (0 or less) keeps the bar running. */
fun setProgressValue(bar: ProgressBar, done: Long, total: Long) {
    // A total of 0 or less means unknown, and returning here also keeps the division below from
    // dividing by zero.
    if (total <= 0L) {
        bar.isIndeterminate = true
        return
    }
    bar.isIndeterminate = false
    // done is clamped to 0..total before scaling: 3 of 4 gives 750, and 5 of 4 gives 1000.
    bar.progress = (done.coerceIn(0L, total) * 1000L / total).toInt()
}

/** Stacks the views; each pair's number is the gap above the view in dp. */
fun createColumn(ctx: Context, vararg rows: Pair<View, Int>): LinearLayout {
    val column = LinearLayout(ctx)
    column.orientation = LinearLayout.VERTICAL
    column.setPadding(px(ctx, 22f), px(ctx, 8f), px(ctx, 22f), px(ctx, 4f))
    // The Int of each pair is converted from dp to px and used as the top margin.
    for ((view, top) in rows) {
        val lp = LinearLayout.LayoutParams(MATCH, WRAP)
        lp.topMargin = px(ctx, top.toFloat())
        column.addView(view, lp)
    }
    return column
}

/** Shows a dialog that only its one button closes; the button runs [onButton]. */
fun createDialog(a: MainActivity, title: String, view: View, buttonRes: Int, onButton: Function0<*>): AlertDialog {
    // Not cancelable, so back and outside taps do nothing; the button's listener is replaced after
    // show(), so onButton runs through DialogButtonListener.
    val dialog = AlertDialog.Builder(a)
        .setTitle(title)
        .setView(view)
        .setCancelable(false)
        .setNegativeButton(buttonRes, null)
        .create()
    dialog.show()
    UpdateManager.styleDialog(dialog)
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(DialogButtonListener(dialog, onButton, 0))
    return dialog
}

/** Where a downloaded or restored apk waits for the installer. */
fun getApkCacheFile(ctx: Context, name: String?): File {
    val dir = File(ctx.cacheDir, "apk")
    // mkdirs runs on each call; an existing directory is left as it is.
    dir.mkdirs()
    // Only the part after the last '/' is used; null, blank or a name ending in '/' gives
    // download.apk. The same name always maps to the same file.
    val fileName = name?.substringAfterLast('/')?.ifBlank { null } ?: "download.apk"
    return File(dir, fileName)
}

// --- App details -----------------------------------------------------------------------

/**
 * The details of one app: label, version, install source, note, tags, links and its actions.
 * [info] is the app's extra line; when it names an apk backup a missing app can be restored.
 */
fun showAppDetails(a: MainActivity, row: AppRow, info: String?) {
    val app = row.app
    val pkg = app.packageName
    // A null info is treated as an empty extra line.
    val extra = info.orEmpty()
    val notes = NoteStore.instance
    val cb = CardBuilder(a) { false }
    val density = cb.density
    val root = LinearLayout(a)
    root.orientation = LinearLayout.VERTICAL
    root.setPadding((22 * density).toInt(), (20 * density).toInt(), (22 * density).toInt(), (4 * density).toInt())
    val scroll = ScrollView(a)
    scroll.addView(root)
    val dialog = AlertDialog.Builder(a).setView(scroll).setNegativeButton(R.string.close, null).create()
    // The list rows show the notes and link markers, which the details may have changed.
    dialog.setOnDismissListener { a.refreshUi() }
    // The link editors reopen the details through this task, with the same row and extra line.
    val reopen = ShowDetailsTask(a, row, extra, 0)
    // Once the installed list is loaded, membership in installedPackages decides; before that the
    // row's own flag counts, and a null flag counts as installed.
    val installed = if (a.installedApps != null) a.installedPackages?.contains(pkg) == true else row.installed != false

    val head = LinearLayout(a)
    head.gravity = Gravity.CENTER_VERTICAL
    val iconSize = (44 * density).toInt()
    val icon = ImageView(a)
    // Only an installed app gets an icon; the callback loads the icon again and sets it, so a
    // bitmap ready later replaces the first one.
    if (installed) {
        icon.setImageBitmap(IconCache.loadIcon(a, pkg, iconSize) { icon.setImageBitmap(IconCache.loadIcon(a, pkg, iconSize) {}) })
    }
    head.addView(icon, LinearLayout.LayoutParams(iconSize, iconSize))
    val names = LinearLayout(a)
    names.orientation = LinearLayout.VERTICAL
    names.setPadding((12 * density).toInt(), 0, 0, 0)
    names.addView(TextView(a).apply {
        text = app.label
        textSize = 20f
        typeface = Palette.boldTypeface
        setTextColor(Palette.textColor)
    })
    names.addView(TextView(a).apply {
        text = pkg
        textSize = 12.5f
        setTextColor(Palette.secondaryTextColor)
        // The package name can be selected and copied.
        setTextIsSelectable(true)
    })
    head.addView(names, LinearLayout.LayoutParams(0, WRAP, 1f))
    root.addView(head)

    val facts = arrayListOf(
        a.getString(R.string.det_version, app.versionName),
        a.getString(app.resolveInstallSource().labelRes)
    )
    // The extra line joins the facts only when it has text.
    if (extra.isNotBlank()) {
        facts.add(extra)
    }
    root.addView(cb.createText(facts.joinToString(" · "), 13.5f, Palette.secondaryTextColor, 10f))

    // Update checks run only for installed apps; a found release adds a chip that closes the
    // dialog and runs ResultPost with the release.
    val release = if (installed) UpdateManager.instance.checkForUpdate(a, app) else null
    if (release != null) {
        val update = chipView(a, a.getString(R.string.upd_to, release.tag))
        update.setOnClickListener(DialogButtonListener(dialog, ResultPost(a, release, app, 3), 0))
        root.addView(update, cb.paramsWithTopMargin(10f))
    }
    // Restore appears only for an app that is not installed and whose extra line ends in .apk or
    // .apks, ignoring case; that line goes on as the backup name.
    if (!installed && (extra.endsWith(".apk", true) || extra.endsWith(".apks", true))) {
        val restore = chipView(a, a.getString(R.string.det_restore))
        restore.setOnClickListener(DialogButtonListener(dialog, ResultPost(a, app, extra, 2), 0))
        root.addView(restore, cb.paramsWithTopMargin(10f))
    }

    root.addView(sectionTitle(a, a.getString(R.string.note_section)))
    // Without a note the card shows a hint in the hint color; a tap opens the note dialog through
    // NoteDialogClick either way.
    val note = notes.getNote(a, pkg)
    val noteCard = cb.createCard()
    noteCard.foreground = UpdateManager.rippleBackground(a, 18f)
    noteCard.addView(
        if (note.isNotEmpty()) cb.createText(note, 14.5f, Palette.textColor, 0f)
        else cb.createText(a.getString(R.string.det_note_add), 14.5f, Palette.hintColor, 0f)
    )
    noteCard.setOnClickListener(NoteDialogClick(dialog, a, app, row, extra))
    root.addView(noteCard, cb.paramsWithTopMargin(2f))

    root.addView(sectionTitle(a, a.getString(R.string.det_tags)))
    // Tags show as #tag, separated by two spaces; the editor receives a set with just this
    // package.
    val tags = notes.getTags(a, pkg)
    val tagCard = cb.createCard()
    tagCard.foreground = UpdateManager.rippleBackground(a, 18f)
    tagCard.addView(
        if (tags.isNotEmpty()) cb.createText(tags.joinToString("  ") { "#$it" }, 14.5f, Palette.accentColor, 0f)
        else cb.createText(a.getString(R.string.det_tags_add), 14.5f, Palette.hintColor, 0f)
    )
    tagCard.setOnClickListener(DialogButtonListener(dialog, { a.showTagEditor(setOf(pkg)) }, 0))
    root.addView(tagCard, cb.paramsWithTopMargin(2f))

    root.addView(sectionTitle(a, a.getString(R.string.det_links)))
    val linkCard = cb.createCard()
    // Each link comes with a flag for whether it came from the catalog; those get the
    // lk_from_catalog prefix.
    for ((link, fromCatalog) in notes.findLinks(a, pkg)) {
        var sub = a.getString(getSourceType(link.url).labelRes) + " · " + link.url.trim()
        if (fromCatalog) {
            sub = a.getString(R.string.lk_from_catalog) + " · " + sub
        }
        // A blank label falls back to repoLabel of the address.
        val linkRow = rowView(a, link.label.ifBlank { repoLabel(link.url) }, sub, Palette.textColor)
        linkRow.setOnClickListener(ActionClickListener(ActionTask(a, link, app, 0), 0))
        // A long press goes through DialogConfirmTask, which also receives reopen.
        linkRow.setOnLongClickListener(LongClickHandler(DialogConfirmTask(dialog, a, app, link, reopen)))
        linkCard.addView(linkRow, LinearLayout.LayoutParams(MATCH, WRAP))
    }
    // The add row is always last, even when there are no links.
    val addLink = rowView(a, "+ " + a.getString(R.string.lk_add), null, Palette.accentColor)
    addLink.setOnClickListener(ActionClickListener(ActionRunnable(dialog, a, app, reopen), 0))
    linkCard.addView(addLink, LinearLayout.LayoutParams(MATCH, WRAP))
    root.addView(linkCard, cb.paramsWithTopMargin(2f))

    val actions = LinearLayout(a)
    actions.orientation = LinearLayout.VERTICAL
    // The actions start hidden; RowClickListener toggles them from the header, and
    // setSectionHeader draws the closed arrow first.
    actions.visibility = View.GONE
    val actionsHeader = sectionTitle(a, "")
    actionsHeader.minHeight = (40 * density).toInt()
    actionsHeader.gravity = Gravity.CENTER_VERTICAL
    actionsHeader.setOnClickListener(RowClickListener(R.string.det_actions, actions, actionsHeader, a))
    setSectionHeader(R.string.det_actions, actions, actionsHeader, a)
    val kinds = ArrayList<Pair<Int, Int>>()
    // Launch is offered only for an installed app for which the package manager has a launch
    // intent.
    if (installed && a.packageManager.getLaunchIntentForPackage(pkg) != null) {
        kinds.add(R.string.act_launch to 1)
    }
    // Each label is paired with a kind number that AppActionTask receives; the list order is the
    // row order.
    kinds.add(R.string.act_store to 0)
    if (installed) {
        kinds.add(R.string.act_info to 3)
    }
    // The row offers unhide when the package is already in the hidden set.
    kinds.add((if (pkg in a.account.hidden) R.string.act_unhide else R.string.act_hide) to 4)
    // Uninstall is left out for system apps and for this app itself.
    if (installed && !app.system && pkg != a.packageName) {
        kinds.add(R.string.sel_uninstall to 5)
    }
    kinds.add(R.string.act_copy to 6)
    for ((label, kind) in kinds) {
        val actionRow = rowView(a, a.getString(label), null, Palette.textColor)
        actionRow.setOnClickListener(DialogButtonListener(dialog, AppActionTask(a, app, kind), 0))
        actions.addView(actionRow, LinearLayout.LayoutParams(MATCH, WRAP))
    }
    root.addView(actionsHeader)
    root.addView(actions)

    dialog.show()
    UpdateManager.styleDialog(dialog)
}

/** Adds a link ([link] null) or edits one, then reopens the details through [task]. */
fun showLinkEditor(a: MainActivity, pkg: String, label: String, link: Link?, task: ShowDetailsTask) {
    val cb = CardBuilder(a) { false }
    val root = dialogColumn(a, if (link == null) R.string.lk_add else R.string.lk_edit)
    root.addView(cb.createText(label, 13.5f, Palette.secondaryTextColor, 2f))
    val urlField = cb.createInput(
        R.string.lk_url_hint, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, link?.url ?: ""
    )
    root.addView(urlField, cb.paramsWithTopMargin(10f))
    val nameField = cb.createInput(
        R.string.lk_label_hint, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, link?.label ?: ""
    )
    root.addView(nameField, cb.paramsWithTopMargin(8f))
    val status = cb.createText("", 13f, Palette.secondaryTextColor, 6f)
    root.addView(status)
    // One watcher serves both fields, so an edit in either runs updateLinkStatus again.
    val watcher = FieldTextWatcher(nameField, status, a, urlField)
    urlField.addTextChangedListener(watcher)
    nameField.addTextChangedListener(watcher)
    // Run once before any typing, so an existing link shows its kind at once.
    updateLinkStatus(nameField, status, a, urlField)

    val scroll = ScrollView(a)
    scroll.addView(root)
    val builder = AlertDialog.Builder(a)
        .setView(scroll)
        .setPositiveButton(R.string.dav_save, null)
        .setNegativeButton(android.R.string.cancel, CancelClick(4, task))
    // Only a link of the user's own can be deleted; a catalog link is copied when saved.
    if (link != null && link in NoteStore.instance.loadLinks(a, pkg)) {
        builder.setNeutralButton(R.string.lk_delete, DialogActionListener2(a, pkg, task, link, 0))
    }
    val dialog = builder.create()
    dialog.show()
    UpdateManager.styleDialog(dialog)
    // Set on the button itself so a rejected link keeps the dialog open.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
        SaveLinkClickListener(urlField, status, nameField, a, pkg, link, dialog, task)
    )
    // Focus and a visible keyboard start in the address field.
    urlField.requestFocus()
    dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
}

/** Tells, while typing, what kind of link the URL is, or what is wrong with the fields. */
fun updateLinkStatus(nameField: EditText, errorView: TextView, a: MainActivity, urlField: EditText) {
    val url = urlField.text.toString().trim()
    val name = nameField.text.toString().trim()
    when {
        // A URL typed as the name is flagged first, even while the address field is empty.
        isHttpUrl(name) -> {
            errorView.setTextColor(Palette.warningColor)
            errorView.setText(R.string.lk_label_is_url)
        }

        // An empty address clears the line without a warning.
        url.isEmpty() -> errorView.text = ""

        !isHttpUrl(url) -> {
            errorView.setTextColor(Palette.warningColor)
            errorView.setText(R.string.lk_need_url)
        }

        else -> {
            errorView.setTextColor(Palette.secondaryTextColor)
            // A valid address shows the label of its source type and its short form, such as
            // owner/repo.
            errorView.text = a.getString(getSourceType(url).labelRes) + " · " + repoLabel(url)
        }
    }
}

/** Opens the app's page in the store it came from, or in any store. */
fun openInStore(a: MainActivity, app: AppInfo) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.packageName))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // With a known installer, a copy of the intent is first aimed at that package.
    if (app.installer.isNotEmpty()) {
        try {
            a.startActivity(Intent(intent).setPackage(app.installer))
            return
        } catch (e: ActivityNotFoundException) {
            // The installer has no store page; any store will do.
        }
    }
    try {
        a.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // When no app handles market links, a short toast is shown instead.
        Toast.makeText(a, R.string.no_store, Toast.LENGTH_SHORT).show()
    }
}

// --- Theme and haptics -----------------------------------------------------------------

private val themeLabels = intArrayOf(R.string.th_system, R.string.th_light, R.string.th_dark, R.string.th_graphite, R.string.th_amoled)

private fun choiceRow(a: MainActivity, box: View): LinearLayout {
    val row = LinearLayout(a)
    row.gravity = Gravity.CENTER_VERTICAL
    row.minimumHeight = px(a, 48f)
    row.setPadding(px(a, 4f), 0, px(a, 4f), 0)
    row.background = UpdateManager.rippleBackground(a, 14f)
    // The box itself takes no touches or focus, so a tap anywhere on the row reaches the row's
    // listener.
    box.isClickable = false
    box.isFocusable = false
    row.addView(box, LinearLayout.LayoutParams(MATCH, WRAP))
    return row
}

/** Fills [container] with the theme choices and the translucency switch; refilled after each change. */
fun showThemePicker(dialog: AlertDialog, container: LinearLayout, a: MainActivity) {
    // The container is cleared first because it is filled again after each change.
    container.removeAllViews()
    val account = Account(a)
    container.addView(TextView(a).apply {
        setText(R.string.theme)
        textSize = 20f
        typeface = Palette.boldTypeface
        setTextColor(Palette.textColor)
        setPadding(0, 0, 0, px(a, 8f))
    })
    val accent = ColorStateList.valueOf(Palette.accentColor)
    val current = account.theme
    for (theme in ThemePreference.entries) {
        val radio = android.widget.RadioButton(a)
        // Labels are looked up by ordinal, so themeLabels needs one string per ThemePreference, in
        // declaration order.
        radio.setText(themeLabels[theme.ordinal])
        radio.textSize = 16f
        radio.setTextColor(Palette.textColor)
        radio.buttonTintList = accent
        // Only the stored theme starts checked.
        radio.isChecked = theme == current
        val row = choiceRow(a, radio)
        // The row, not the radio, carries the listener, built from the theme, the dialog and the
        // container.
        row.setOnClickListener(DialogClickListener(theme, a, dialog, container, 1))
        container.addView(row, LinearLayout.LayoutParams(MATCH, WRAP))
    }
    val translucent = Switch(a)
    translucent.setText(R.string.th_translucent)
    translucent.textSize = 16f
    translucent.setTextColor(Palette.textColor)
    translucent.thumbTintList = accent
    // Translucency defaults to on, the same default the settings file code uses.
    translucent.isChecked = account.prefs.getBoolean("translucent", true)
    val row = choiceRow(a, translucent)
    row.setOnClickListener(DialogClickListener(translucent, a, dialog, container, 2))
    val lp = LinearLayout.LayoutParams(MATCH, WRAP)
    lp.topMargin = px(a, 8f)
    container.addView(row, lp)
    // Styled again only while the dialog is showing, so a fill before show() skips it.
    if (dialog.isShowing) {
        UpdateManager.styleDialog(dialog)
    }
}

/** Stores the choice through [save], applies the theme and rebuilds the activity with it. */
fun recreateWithTheme(a: MainActivity, save: Function0<*>) {
    // Order matters: save stores the choice, applyTheme reads it back through a new Account, and
    // only then is the activity rebuilt.
    save.invoke()
    UpdateManager.applyTheme(a, Account(a).theme)
    a.recreate()
}

/** Says which vibration engine is in use, or that there is none. */
fun setHapticsStatus(hint: TextView, a: MainActivity) {
    val vibrator = Haptics.vibrator
    // No vibrator, or one without vibration hardware, gives the no-vibrator text.
    if (vibrator == null || !vibrator.hasVibrator()) {
        hint.setText(R.string.hap_no_vibrator)
        return
    }
    // Any level other than the three named ones shows as automatic.
    val engine = when (Haptics.getSupportLevel()) {
        HapticMode.EFFECTS -> R.string.hap_eng_effects
        HapticMode.PRIMITIVES -> R.string.hap_eng_primitives
        HapticMode.SIMPLE -> R.string.hap_eng_simple
        else -> R.string.hap_eng_auto
    }
    hint.text = a.getString(R.string.hap_in_use, a.getString(engine))
}

// --- Save and restore ------------------------------------------------------------------

/** The save/restore dialog: save, restore, WebDAV, autosave, backup destination and the selection. */
fun showSaveRestoreDialog(a: MainActivity) {
    val scale = a.resources.displayMetrics.density
    val account = Account(a)
    val root = LinearLayout(a)
    root.orientation = LinearLayout.VERTICAL
    root.setPadding((18 * scale).toInt(), (10 * scale).toInt(), (18 * scale).toInt(), (4 * scale).toInt())
    val scroll = ScrollView(a)
    scroll.addView(root)
    val dialog = AlertDialog.Builder(a).setView(scroll).setNegativeButton(R.string.close, null).create()
    // The save card's subtitle is the last save name; both top cards pass false for active and
    // warn, so their dots stay hollow.
    addOptionCard(a, scale, dialog, root, R.string.sv_save, account.lastSaveName, false, false, ActionRunner(a, 22))
    addOptionCard(a, scale, dialog, root, R.string.sv_restore, "", false, false, BackupMenuAction(a, 3))
    // The backup card builder is told whether a backup destination exists.
    BackupDialogBuilder(a, account, ApkBackupStore.findDestination(account) != null, scale, dialog).invoke(root)
    val apps = a.installedApps
    // The selection card needs the installed list; until that loads the card is left out.
    if (apps != null) {
        // The count of entries in the current selection is shown against the number of installed
        // apps.
        val chosen = SnapshotCodec.entries(a.currentSelection()).size
        SubSelectDialogBuilder(a, chosen, apps.size, scale, dialog).invoke(root)
    }
    dialog.show()
    UpdateManager.styleDialog(dialog)
}

/** Asks for the autosave file; the answer comes back under [MainActivity.REQUEST_AUTOSAVE]. */
fun requestExportFile(a: MainActivity) {
    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    intent.type = "application/json"
    // A suggested name; the chosen location comes back with the REQUEST_AUTOSAVE result.
    intent.putExtra(Intent.EXTRA_TITLE, "AppShelf.json")
    a.startActivityForResult(intent, MainActivity.REQUEST_AUTOSAVE)
}

// --- App picker ------------------------------------------------------------------------

/**
 * Lets the user untick apps; OK hands the unticked packages to [MainActivity.applyExclusions] and
 * then runs [followUp].
 */
fun showAppPicker(a: MainActivity, apps: List<AppInfo>, excluded: Set<String>, followUp: Function0<*>?) {
    val density = a.resources.displayMetrics.density
    // Sorted by label ignoring case; this full list stays fixed, while holder holds whatever the
    // search shows.
    val all = apps.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.label })
    val unchecked = HashSet<String>()
    // Only excluded packages that are among apps start unticked; other names in excluded are
    // dropped.
    for (app in all) {
        if (app.packageName in excluded) {
            unchecked.add(app.packageName)
        }
    }
    // holder is shared by the adapter, the search watcher, the toggle, the item clicks and the
    // observer, so a search that swaps the shown list reaches all of them.
    val holder = Ref.ObjectRef<List<Any>>()
    holder.element = all
    val adapter = ShelfListAdapter(holder, a, unchecked, density, 1)
    val cb = CardBuilder(a) { false }

    val root = LinearLayout(a)
    root.orientation = LinearLayout.VERTICAL
    root.setPadding((20 * density).toInt(), (8 * density).toInt(), (20 * density).toInt(), 0)
    val search = cb.createInput(R.string.pick_search, InputType.TYPE_CLASS_TEXT, "")
    search.addTextChangedListener(SearchWatcher(holder, all, adapter))
    root.addView(search, LinearLayout.LayoutParams(MATCH, WRAP))
    val toggle = chipView(a, a.getString(R.string.pick_all))
    toggle.setOnClickListener(ClickAction(holder, adapter, unchecked, 1))
    val toggleParams = LinearLayout.LayoutParams(WRAP, WRAP)
    toggleParams.topMargin = (8 * density).toInt()
    root.addView(toggle, toggleParams)
    val list = ListView(a)
    list.adapter = adapter
    list.divider = null
    list.onItemClickListener = ItemClickListener(holder, unchecked, adapter)
    // The list gets a fixed height of half the screen.
    val listParams = LinearLayout.LayoutParams(MATCH, (a.resources.displayMetrics.heightPixels * 0.5f).toInt())
    listParams.topMargin = (6 * density).toInt()
    root.addView(list, listParams)

    // Example: 10 apps with 3 unticked give a title of 7 of 10.
    val kept = all.count { it.packageName !in unchecked }
    val dialog = AlertDialog.Builder(a)
        .setTitle(a.getString(R.string.select_sub, kept, all.size))
        .setView(root)
        .setPositiveButton(android.R.string.ok, DialogClickHandler2(ActivityCallback(a, followUp, 1), unchecked, 3))
        .setNegativeButton(android.R.string.cancel, null)
        .create()
    // The observer receives the same arguments as updateSelectButton.
    adapter.registerDataSetObserver(ListChangeObserver(all, toggle, a, holder, dialog, unchecked))
    dialog.show()
    UpdateManager.styleDialog(dialog)
    // Run after show(), when the OK button exists, so OK starts enabled or disabled to match.
    updateSelectButton(all, toggle, a, holder, dialog, unchecked)
}

/** Follows the picker's state: the toggle's wording, the count in the title and whether OK is allowed. */
fun updateSelectButton(items: List<*>, button: TextView, a: MainActivity, holder: Ref.ObjectRef<*>, dialog: AlertDialog, unchecked: HashSet<*>) {
    @Suppress("UNCHECKED_CAST")
    val off = unchecked as Set<Any?>
    val shown = holder.element as List<*>
    // The wording looks at the shown, possibly filtered list: if any shown app is unticked it
    // offers select-all, otherwise select-none.
    val anyOff = shown.any { (it as AppInfo).packageName in off }
    button.setText(if (anyOff) R.string.pick_all else R.string.pick_none)
    // The count covers all items, not only the shown ones.
    val kept = items.count { (it as AppInfo).packageName !in off }
    dialog.setTitle(a.getString(R.string.select_sub, kept, items.size))
    // The button is null before show(), hence the ?.; OK is disabled while nothing is kept.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = kept > 0
}

// --- Catalog ---------------------------------------------------------------------------

/** Offers the default catalog once, while no catalog URL is set. */
fun openCatalogUrl(a: MainActivity) {
    val account = Account(a)
    // Asked at most once: a set URL, an earlier ask or a finishing activity skip it.
    if (a.isFinishing || account.sourcesUrl.isNotEmpty() || account.prefs.getBoolean("catalog_asked", false)) {
        return
    }
    // The flag is stored before the dialog shows, so dismissing without an answer still counts as
    // asked.
    account.prefs.edit().putBoolean("catalog_asked", true).apply()
    val dialog = AlertDialog.Builder(a)
        .setTitle(R.string.catalog_title)
        .setMessage(R.string.catalog_ask)
        .setPositiveButton(R.string.catalog_use, DialogActionListener(a, 5))
        .setNegativeButton(R.string.catalog_no, DialogActionListener(a, 6))
        .show()
    UpdateManager.styleDialog(dialog)
}

/** "Off", "not loaded yet" or the number of apps in the catalog and when it was loaded. */
fun updateCatalogStatus(account: Account, status: TextView, a: MainActivity, fmt: SimpleDateFormat) {
    status.setTextColor(Palette.secondaryTextColor)
    val url = account.sourcesUrl.trim()
    val notes = NoteStore.instance
    val loadedAt = notes.catalogLoadedAt(a)
    status.text = when {
        url.isEmpty() -> a.getString(R.string.catalog_off)
        // A loaded catalog counts only when it came from the same trimmed URL; after the URL
        // changes it shows as never loaded until loaded again.
        loadedAt <= 0L || notes.catalogUrl(a) != url -> a.getString(R.string.catalog_never)
        else -> a.getString(R.string.catalog_status, notes.catalogSize(a), fmt.format(Date(loadedAt)))
    }
}

// --- Schedule (sync repeat picker) -----------------------------------------------------

/** The schedule's time of day in minutes after midnight. */
val Schedule.atMinute: Int
    get() = hour * 60 + minute

/**
 * atMinute is split back into hour and minute, so 450 gives 7 and 30; the anchor is always carried
 * over unchanged.
 */
fun Schedule.copyWith(
    repeat: RepeatMode = this.repeat,
    days: Int = this.days,
    every: Int = this.every,
    atMinute: Int = this.atMinute
): Schedule = Schedule(repeat, atMinute / 60, atMinute % 60, days, every, anchor)
