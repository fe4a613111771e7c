/*
 * Backs up the installed-app list to a WebDAV folder, checks GitHub releases for newer versions of
 * apps, downloads and installs apks, and fills the shared Palette that the UI draws with.
 * performSync builds a snapshot, uploads it, prunes old copies and records the outcome in Account;
 * scheduleSync, triggerSync and the job helpers decide when it runs, using an AlarmManager alarm
 * and JobScheduler jobs 1 (retry), 2 (periodic) and 3 (one-off). Release checks go through one
 * in-memory map that loadUpdateCache reads from updates.json once, fetchLatestRelease fills and
 * saveUpdateCache writes back. applyTheme must run before the drawable helpers, because they read
 * the Palette colors it sets.
 */
package app.shelf

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.res.ColorStateList
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import app.sync.BlurSupport
import app.sync.CardDrawable
import app.sync.DetachListener
import app.sync.Haptics
import app.sync.Palette
import app.sync.ThemeMode
import io.github.xtratter.appshelf.InstallReceiver
import io.github.xtratter.appshelf.MainActivity
import io.github.xtratter.appshelf.R
import io.github.xtratter.appshelf.SyncJob
import io.github.xtratter.appshelf.SyncReceiver
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLDecoder
import java.net.UnknownHostException
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import java.util.zip.ZipFile
import javax.net.ssl.SSLException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sync, update-check and install logic live on the instance; state shared across calls (the update
 * cache, the pending install callback, the last theme) lives in the companion.
 */
internal class UpdateManager {

    // --- Sync ----------------------------------------------------------------------------

    /**
     * Uploads a snapshot of the app list to the sync folder on the server, prunes old copies
     * and records the outcome in the settings.
     */
    @Synchronized
    fun performSync(ctx: Context, fromWorker: Boolean): SyncResult {
        // A fresh Account is read on every call, and its setters write the outcome back to the
        // settings.
        val acct = Account(ctx)
        // Both outcomes become a SyncResult, so the attempt bookkeeping below runs after success
        // and failure alike.
        val result = try {
            // An IllegalStateException is not an IOException, so a missing server ends as a failed
            // result with retryable = false.
            if (acct.serverUrl.isBlank()) {
                throw IllegalStateException(ctx.getString(R.string.dav_no_server))
            }

            val snapshot = buildSnapshot(ctx, loadApps(ctx, null), acct)
            val folder = syncFolderName(ctx, acct)
            val dav = davClient(acct)
            // The snapshot is always serialized as JSON; the lambda turns each labelRes into
            // display text.
            val body = SnapshotCodec.serializeSnapshot(snapshot, ExportFormat.JSON) { ctx.getString(it.labelRes) }.toByteArray()
            val keep = acct.keepCopies
            // With keep at 0 or 1 every sync overwrites one fixed file; with keep above 1 each
            // sync gets a name built from snapshot.created, so copies pile up and are pruned
            // below.
            val name = if (keep <= 1) "AppShelf.json"
            else SnapshotCodec.fileNameFor(snapshot.created)

            dav.put("$folder/$name", body)
            if (keep > 1) {
                try {
                    // The folder is listed after the upload, so the new file is among the names
                    // given to pruneNames, and every name it returns is deleted.
                    val matched = SnapshotCodec.pruneNames(dav.list(folder).map { it.name }, keep)
                    for (before in matched) {
                        dav.delete("$folder/$before")
                    }
                } catch (e: Exception) {
                    // A failed cleanup leaves extra files but doesn't spoil the backup.
                }
            }

            // Runs only after a successful upload; any Throwable here is swallowed so it cannot
            // turn the sync into a failure.
            try {
                NoteStore.instance.refresh(ctx)
            } catch (t: Throwable) {
                // non-fatal
            }

            // The success fields use the snapshot's creation time rather than the time the upload
            // finished.
            acct.lastSyncAt = snapshot.created
            val fullPath = "$folder/$name"
            acct.lastSyncPath = fullPath
            // Clearing the flag stops isSyncDue from reporting this sync as still due.
            acct.syncPending = false

            // Job 3 is scheduled only when auto-sync is on and the backup destination found for
            // this account is WebDAV.
            if (acct.autoSync && ApkBackupStore.findDestination(acct) == SourceType.WEBDAV) {
                scheduleNetworkSync(ctx)
            }
            SyncResult(true, fullPath, false)
        } catch (e: Exception) {
            // Network trouble and server-side errors (but not a full disk) are worth a retry.
            val transient = (e is IOException && e !is HttpException && e !is SSLException) ||
                (e is HttpException && e.code >= 500 && e.code != 507)
            // Examples: a SocketTimeoutException or HTTP 503 gives retryable = true; HTTP 401,
            // HTTP 507, an SSLException or the blank-server IllegalStateException give false.
            SyncResult(false, describeError(ctx, e), transient)
        }

        // Written after the try, so every attempt is recorded, including one rejected for a
        // missing server.
        acct.lastAttemptAt = System.currentTimeMillis()
        acct.lastAttemptOk = result.success
        acct.lastAttemptMessage = result.message

        // Update notifications go out only from background runs that succeeded, and an error while
        // sending them is ignored.
        if (fromWorker && result.success) {
            try {
                notifyUpdates(ctx)
            } catch (t: Throwable) {
                // non-fatal
            }
        }
        return result
    }

    companion object {
        /** The install to resume once the user has granted the install permission. */
        @JvmField
        var pendingInstallCallback: (() -> Any?)? = null

        /** The theme last applied by [applyTheme]. */
        var appTheme: ThemePreference? = null

        /**
         * Null until the first loadUpdateCache call; after that it is the same map object that
         * fetchLatestRelease mutates and saveUpdateCache writes out.
         */
        private var updateCache: MutableMap<String, JSONObject>? = null

        @JvmField
        val instance = UpdateManager()

        @JvmField
        val updateChecker = instance

        // --- Versions and release assets ------------------------------------------------

        fun parseVersionNumbers(version: String): List<Int> {
            // Only the first match of the pattern is used; its pieces that don't parse as integers
            // are dropped, and no match gives an empty list.
            val match = Pattern.compile("").matcher(version)
            return if (!match.find()) {
                emptyList()
            } else match.group().split(*charArrayOf()).mapNotNull(String::toIntOrNull)
        }

        /** The newer version — true, older or the same — false, can't tell (no numbers) — null. */
        @JvmStatic
        fun isNewerVersion(tag: String, installed: String): Boolean? {
            val offered = parseVersionNumbers(tag)
            val onPhone = parseVersionNumbers(installed)
            // An empty list on either side means "can't tell", which checkForUpdate treats the
            // same as "not newer".
            if (offered.isEmpty() || onPhone.isEmpty()) {
                return null
            }
            // Missing trailing parts count as 0. So [1, 2] against [1, 2, 0] is equal and gives
            // false, while [1, 10] against [1, 9] differs at index 1 and gives true, because the
            // parts are compared as numbers and not as text.
            for (i in 0 until maxOf(offered.size, onPhone.size)) {
                val offeredPart = offered.getOrElse(i) { 0 }
                val installedPart = onPhone.getOrElse(i) { 0 }
                if (offeredPart != installedPart) {
                    return offeredPart > installedPart
                }
            }
            // Reached only when every part is equal.
            return false
        }

        /**
         * Picks the apk that fits the device's [abi] from the asset names of a release: one built
         * for that ABI first, then a universal one. Returns null if nothing fits.
         */
        fun pickBestApk(abi: String, apks: List<String>): String? {
            // Each key is an ABI and its list holds name spellings that are matched as substrings
            // of lowercased asset names below.
            val abis = mapOf(
                "" to listOf("", "", ""),
                "armeabi-v7a" to listOf("", "", "", ""),
                "" to listOf("", "", ""),
                "" to listOf("", "")
            )
            // An ABI missing from the table has no spellings, so no asset can score 3 for it.
            val supported = abis[abi] ?: emptyList()
            // Conflicting spellings belong to other ABIs and neither contain nor are contained in
            // any spelling of this ABI; an asset naming one of them is rejected unless it is
            // marked universal.
            val conflicting = abis.filterKeys { it != abi }.values
                .flatten()
                .filter { foreign ->
                    supported.none { my -> my.contains(foreign) || foreign.contains(my) }
                }
            // Markers are other ABIs' spellings that contain one of this ABI's spellings as a
            // proper substring. If this ABI listed "x" and another listed "x64", then "x64" is a
            // marker, and it is stripped before matching so the "x" inside it is not taken as a
            // hit.
            val markers = abis.filterKeys { it != abi }.values
                .flatten()
                .filter { short -> supported.any { long -> long != short && short.contains(long) } }

            // Only names ending in .apk (any case) qualify, so .apks bundles are never picked
            // here.
            val candidates = apks.filter { it.endsWith(".apk", ignoreCase = true) }
            // maxByOrNull keeps the first of several equal scores, so list order breaks ties.
            val top = candidates.maxByOrNull { scoreAsset(markers, supported, conflicting, it) }
            // A score of 0 or below means no fit, so an empty list or a list where every candidate
            // scores -10 gives null.
            return top?.takeIf { scoreAsset(markers, supported, conflicting, it) > 0 }
        }

        private fun scoreAsset(
            markers: List<String>,
            supported: List<String>,
            conflicting: List<String>,
            asset: String
        ): Int {
            val name = asset.lowercase()
            var stripped = name
            // Stripping works on a copy; the branches below still test the unstripped name for
            // universal, conflicting and marker names.
            for (marker in markers) {
                stripped = stripped.replace(marker, "")
            }
            if (supported.any { stripped.contains(it) }) {
                return 3
            }
            // Checked before the conflict test, so an asset named universal scores 2 even if it
            // also mentions another ABI.
            if (name.contains("universal") || name.split(*charArrayOf()).contains("all")) {
                return 2
            }
            // Assets with no ABI in the name score 1 and beat nothing better. If markers exist, a
            // name still holding one scores -10, because it was built for the longer-named ABI.
            return when {
                conflicting.any { name.contains(it) } -> -10
                markers.isEmpty() -> 1
                markers.any { name.contains(it) } -> -10
                else -> 1
            }
        }

        // --- Theme ----------------------------------------------------------------------

        /** Fills the [Palette] for [theme], following the system where the theme asks for it. */
        @JvmStatic
        fun applyTheme(ctx: MainActivity, theme: ThemePreference) {
            // Stored so later code can tell which preference produced the current Palette.
            appTheme = theme
            var mode = themeModeOf(theme)
            // The "translucent" setting defaults to true and sets boostContrast.
            val translucent = Account(ctx).prefs.getBoolean("translucent", true)
            // Palette.themeMode keeps SYSTEM as chosen, while the local mode is resolved below to
            // the concrete light or dark look.
            Palette.themeMode = mode
            Palette.systemDark = Palette.isDarkTheme(ctx)
            Palette.boostContrast = translucent
            if (mode == ThemeMode.SYSTEM) {
                mode = if (Palette.isDarkTheme(ctx)) ThemeMode.DARK else ThemeMode.LIGHT
            }
            // Android 12 and later have dynamic system colors.
            val dynamic = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            // Only LIGHT takes the light branch; DARK, GRAPHITE and AMOLED share the dark branch
            // and differ in the overrides further down.
            Palette.isLightTheme = mode == ThemeMode.LIGHT
            Palette.isAmoled = mode == ThemeMode.AMOLED
            if (Palette.isLightTheme) {
                Palette.accentColor = if (dynamic) ctx.getColor(android.R.color.system_accent1_600) else -12887127
                Palette.baseTint = if (dynamic) ctx.getColor(android.R.color.system_accent2_600) else -11116943
                Palette.accentTint = if (dynamic) ctx.getColor(android.R.color.system_accent3_600) else -8761698
                // With dynamic colors the light background mixes a neutral and an accent system
                // color using the factor 0.4f; without them it falls back to a fixed ARGB value.
                Palette.backgroundColor = if (dynamic) {
                    Palette.blend(
                        ctx.getColor(android.R.color.system_neutral1_50),
                        ctx.getColor(android.R.color.system_accent1_50), 0.4f
                    )
                } else -920583
                Palette.glowEnabled = true
                Palette.gradientPalette = if (dynamic) {
                    intArrayOf(
                        ctx.getColor(android.R.color.system_accent1_200),
                        ctx.getColor(android.R.color.system_accent3_200),
                        ctx.getColor(android.R.color.system_accent2_200)
                    )
                } else intArrayOf(-5715974, -2639105, -4208932)
                Palette.gradientScale = 0.9f
                Palette.contrastColor = -16777216
                Palette.textColor = -15066078
                Palette.secondaryTextColor = -1290134494
                Palette.hintColor = 2048531490
                Palette.onAccentColor = -1
                Palette.warningColor = -5084672
                Palette.errorColor = -2937041
                Palette.infoColor = -13730510
                Palette.outlineColor = -1493172225
                Palette.shadowColor = -923272964
                Palette.dividerColor = -84412164
                Palette.borderColor = -526084
                Palette.overlayColor = 872395520
                Palette.successColor = -9614336
                // Called after every field is set, so it sees the complete light palette.
                Palette.updatePalette()
            } else {
                // Values common to all dark modes are set first; AMOLED and GRAPHITE then
                // overwrite some of them.
                Palette.contrastColor = -1
                Palette.textColor = -855306
                Palette.secondaryTextColor = -1275923722
                Palette.hintColor = 1945301750
                Palette.onAccentColor = -15723750
                Palette.warningColor = -14249
                Palette.errorColor = -38037
                Palette.infoColor = -8462198
                Palette.overlayColor = 872400983
                Palette.successColor = -6488
                Palette.accentColor = if (dynamic) ctx.getColor(android.R.color.system_accent1_200) else -5715974
                Palette.baseTint = if (dynamic) ctx.getColor(android.R.color.system_accent2_200) else -4208932
                Palette.accentTint = if (dynamic) ctx.getColor(android.R.color.system_accent3_200) else -2639105
                Palette.glowEnabled = false
                Palette.gradientScale = 1.0f
                if (mode == ThemeMode.AMOLED) {
                    // On AMOLED, content on accent uses the normal text color, matching
                    // roundedRect, which draws accent fills black there.
                    Palette.onAccentColor = Palette.textColor
                    Palette.backgroundColor = -16777216
                    Palette.outlineColor = 234881023
                    Palette.shadowColor = -436207616
                    Palette.dividerColor = -100334331
                    Palette.borderColor = -16777216
                } else if (mode == ThemeMode.GRAPHITE) {
                    // GRAPHITE replaces the accent colors set just above, so it ignores dynamic
                    // system colors.
                    Palette.accentColor = -5194043
                    Palette.baseTint = -7297874
                    Palette.accentTint = -3155748
                    Palette.backgroundColor = -15000545
                    Palette.outlineColor = 318767103
                    Palette.shadowColor = -1339808471
                    Palette.dividerColor = -182180567
                    Palette.borderColor = -14408407
                } else {
                    Palette.backgroundColor = if (dynamic) {
                        Palette.blend(ctx.getColor(android.R.color.system_neutral1_900), -16777216, 0.35f)
                    } else -15921388
                    Palette.glowEnabled = true
                    Palette.outlineColor = 352321535
                    Palette.shadowColor = -1642719202
                    Palette.dividerColor = -266987490
                    Palette.borderColor = -15329250
                }
                // Built after the mode overrides, so the gradient follows the final accent values,
                // for example GRAPHITE's fixed ones.
                Palette.gradientPalette = intArrayOf(Palette.accentColor, Palette.accentTint, Palette.baseTint)
                Palette.updatePalette()
            }
        }

        /**
         * The mapping follows ThemePreference's declaration order, so reordering or inserting
         * constants changes which mode a stored preference picks; an ordinal above 4 throws.
         */
        fun themeModeOf(theme: ThemePreference): ThemeMode = when (theme.ordinal) {
            0 -> ThemeMode.SYSTEM
            1 -> ThemeMode.LIGHT
            2 -> ThemeMode.DARK
            3 -> ThemeMode.GRAPHITE
            4 -> ThemeMode.AMOLED
            else -> throw NoWhenBranchMatchedException()
        }

        // --- Build drawables (pill, rounded corners, ripple) ----------------------------

        fun roundedRect(radius: Float, color: Int, stroke: Int, ctx: Context): GradientDrawable {
            // On AMOLED an accent fill turns black with an outline instead.
            val amoled = Palette.isAmoled && color == Palette.accentColor
            // Only a fill equal to Palette.accentColor is replaced on AMOLED, and the caller's
            // stroke is then replaced by the accent at alpha 115.
            val fill = if (amoled) -16777216 else color
            val border = if (amoled) Palette.accentAlpha(115) else stroke
            val drawable = GradientDrawable()
            drawable.cornerRadius = Palette.dpToPx(ctx, radius)
            drawable.setColor(fill)
            // A border of 0 draws no stroke; otherwise the stroke is 1 dp wide and never thinner
            // than 1 px.
            if (border != 0) {
                drawable.setStroke(Palette.dpToPx(ctx, 1f).toInt().coerceAtLeast(1), border)
            }
            return drawable
        }

        /**
         * The 100 dp radius exceeds half the height of typical controls, so the ends come out
         * round.
         */
        @JvmStatic
        fun pill(ctx: Context, color: Int, stroke: Int = 0): GradientDrawable =
            roundedRect(100f, color, stroke, ctx)

        @JvmStatic
        fun rippleBackground(ctx: Context, radius: Float): RippleDrawable {
            // The opaque mask only gives the ripple its rounded shape; with null content, only the
            // accent ripple at alpha 51 is drawn.
            val mask = GradientDrawable()
            mask.cornerRadius = Palette.dpToPx(ctx, radius)
            mask.setColor(-1)
            return RippleDrawable(
                ColorStateList.valueOf(Palette.accentAlpha(51)), null,
                InsetDrawable(mask, 0, 0, 0, 0)
            )
        }

        // --- Text ----------------------------------------------------------------------

        @JvmStatic
        fun textPaint(ctx: Context, sizeSp: Float, face: Typeface, color: Int): Paint {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // The size is converted from sp using the display metrics, so it follows the user's
            // font scale.
            paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, ctx.resources.displayMetrics)
            paint.typeface = face
            paint.color = color
            paint.fontFeatureSettings = ""
            return paint
        }

        /** Shortens a long version string for display. */
        @JvmStatic
        fun shortVersion(v: String): String {
            // Strings up to 14 characters come back trimmed; longer ones keep only their first 13
            // characters, with the suffix after them.
            val trimmed = v.trim().removePrefix("")
            return if (trimmed.length > 14) trimmed.take(13) + "" else trimmed
        }

        /** Cuts [text] so that it fits into [maxWidth] when drawn with [paint]. */
        @JvmStatic
        fun ellipsize(paint: Paint, text: String, maxWidth: Float): String {
            if (paint.measureText(text) <= maxWidth) {
                return text
            }
            // Leaves room for the suffix, and clamps at 0 when the suffix alone is wider than
            // maxWidth.
            val room = (maxWidth - paint.measureText("")).coerceAtLeast(0f)
            // breakText counts how many leading characters fit into the remaining width.
            return text.take(paint.breakText(text, true, room, null)) + ""
        }

        // --- URLs ----------------------------------------------------------------------

        fun decodeUrl(text: String): String =
            runCatching { URLDecoder.decode(text.replace("+", ""), "UTF-8") }.getOrDefault(text)

        /**
         * Percent-encodes everything but ASCII letters and digits, the characters in [keep] and
         * escapes that are already valid.
         */
        @JvmStatic
        fun percentEncode(text: String, keep: String): String {
            val out = StringBuilder()
            var i = 0
            // A manual index lets a surrogate pair be consumed as a single code point.
            while (i < text.length) {
                val ch = text[i]
                // A '%' followed by two hex digits counts as an existing escape and is copied as
                // is, so already-encoded text isn't encoded twice.
                val escaped = ch == '%' && i + 2 < text.length && isHexDigit(text[i + 1]) && isHexDigit(text[i + 2])
                // The ASCII check is needed because Character.isLetterOrDigit also accepts
                // non-ASCII letters, which must be encoded.
                if (escaped || (ch < '\u0080' && (Character.isLetterOrDigit(ch) || keep.indexOf(ch) >= 0))) {
                    out.append(ch)
                } else {
                    // Each UTF-8 byte becomes one %XX group. For example, 'é' (U+00E9) encodes to
                    // C3 A9 and gives "%C3%A9", and a space gives "%20".
                    val codePoint = text.codePointAt(i)
                    for (b in String(Character.toChars(codePoint)).toByteArray(Charsets.UTF_8)) {
                        out.append('%')
                        // `and 0xf` discards the sign extension of bytes above 0x7F, which are
                        // negative as Kotlin Bytes.
                        out.append("0123456789ABCDEF"[(b.toInt() shr 4) and 0xf])
                        out.append("0123456789ABCDEF"[b.toInt() and 0xf])
                    }
                    // For a code point above U+FFFF, this skips the low surrogate that was already
                    // encoded with it.
                    if (Character.charCount(codePoint) == 2) {
                        i++
                    }
                }
                i++
            }
            return out.toString()
        }

        fun encodeUrl(url: String): String {
            // Only the second regex group is encoded, while groups 1 and 3 stay unchanged; a url
            // the regex doesn't match is returned as given.
            val match = Regex("").find(url) ?: return url
            val groups = match.groupValues
            return groups[1] + percentEncode(groups[2], "") + groups[3]
        }

        fun isHexDigit(c: Char): Boolean = c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'

        /** Downloads [url] into [file] until done or [stop] is set, reporting progress every 256 KiB. */
        @JvmStatic
        fun downloadFile(url: String, file: File, stop: AtomicBoolean, onProgress: (Long, Long) -> Unit) {
            val conn = URL(encodeUrl(url.trim())).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("User-Agent", "AppShelf")
            try {
                // Any status outside 200..299 throws HttpException.
                val code = conn.responseCode
                if (code < 200 || code >= 300) {
                    throw HttpException(conn.responseCode, conn.responseMessage ?: "")
                }
                // HttpURLConnection reports -1 when the server sends no length, so onProgress may
                // receive -1 as the total.
                val total = conn.contentLengthLong
                conn.inputStream.use { input ->
                    FileOutputStream(file).use { out ->
                        val buffer = ByteArray(65536)
                        var done = 0L
                        var reported = 0L
                        // stop is checked before each read. Setting it ends the loop and the
                        // function returns normally, leaving a partial file, so callers must check
                        // stop themselves.
                        while (!stop.get()) {
                            val read = input.read(buffer)
                            if (read < 0) {
                                break
                            }
                            out.write(buffer, 0, read)
                            done += read
                            // Reports fire once more than 256 KiB have arrived since the last
                            // report; with full 64 KiB reads the first comes after the fifth read
                            // (327,680 bytes). No report is made at the end.
                            if (done - reported > 262144L) {
                                onProgress(done, total)
                                reported = done
                            }
                        }
                    }
                }
            } finally {
                // Runs after success, failure and cancellation alike.
                conn.disconnect()
            }
        }

        // --- Dialogs -------------------------------------------------------------------

        /** Gives a dialog the app's look: card background, accent buttons, blur where supported. */
        @JvmStatic
        fun styleDialog(dialog: AlertDialog) {
            // A dialog without a window is left unstyled.
            val window = dialog.window ?: return
            BlurSupport.trackedViews.add(window.decorView)
            window.decorView.addOnAttachStateChangeListener(DetachListener())
            val blur = BlurSupport.supports(dialog)
            dialog.window?.let { current ->
                val color = if (BlurSupport.supports(dialog)) Palette.shadowColor else Palette.dividerColor
                current.setBackgroundDrawable(CardDrawable(28f, color, 8, dialog.context))
                // AlertDialog creates its buttons when shown, so this method must be called after
                // show(); before that getButton returns null and the tint is skipped.
                for (which in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)) {
                    dialog.getButton(which)?.setTextColor(Palette.accentColor)
                }
            }
            // Blur behind the window needs API 31 or later and the blur support reported above;
            // its radius is 10 dp.
            if (blur && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
                val attributes = window.attributes
                attributes.blurBehindRadius = Palette.dpToPx(dialog.context, 10f).toInt()
                window.attributes = attributes
            }
            window.setDimAmount(0.35f)
            window.setElevation(0f)
            val decor = window.decorView
            val resources = decor.resources
            // The stock alert layout paints its own panels; clear them so the card shows through.
            for (name in listOf(
                "parentPanel", "topPanel", "title_template", "contentPanel",
                "scrollView", "customPanel", "custom", "buttonPanel"
            )) {
                // Ids are looked up by name in the android package; a name that doesn't resolve
                // gives 0 and is skipped.
                val id = resources.getIdentifier(name, "", "android")
                if (id != 0) {
                    decor.findViewById<View>(id)?.background = null
                }
            }
            // Walks up from the content view to the decor, clearing each background on the way,
            // but leaves the decor's own card background in place.
            var view: View? = decor.findViewById(android.R.id.content)
            while (view != null && view != decor) {
                view.background = null
                view = view.parent as? View
            }
            Haptics.setupFeedback(window.decorView)
            if (BlurSupport.blurRadius > 0f) {
                window.decorView.post(DeferredAction(2, window))
            }
        }

        // --- Scheduling ------------------------------------------------------------------

        /** Whether a scheduled sync is due; marks it pending once its time has passed. */
        @JvmStatic
        fun isSyncDue(acct: Account): Boolean {
            // Without a server or with repeating off, false is returned even if syncPending is
            // set.
            if (!acct.serverUrl.isBlank() && acct.syncSchedule.repeat != RepeatMode.OFF) {
                val now = System.currentTimeMillis()
                val next = acct.nextSyncAt
                // A nextSyncAt of 0 means nothing is scheduled, and a future time is not due yet.
                // Once set, the pending flag stays set until a successful sync or a schedule
                // cancel clears it.
                if (next in 1L..now) {
                    acct.syncPending = true
                }
                return acct.syncPending
            }
            return false
        }
    }

    // --- Update checks -------------------------------------------------------------------

    fun findApkUrl(ctx: Context, url: String): String? {
        // Links that aren't GitHub project links give null without any network access.
        val repo = parseGithubRepo(url) ?: return null
        // Uses the device's primary ABI, or an empty string if none is reported.
        val device = Build.SUPPORTED_ABIS.firstOrNull().orEmpty()
        val fresh = loadUpdateCache(ctx)[repo]
        // Refetches when there is no record, when the record has no apk, or when it is at least 6
        // hours (21,600,000 ms) old. A repo without a matching apk is therefore fetched on every
        // call.
        if (fresh == null || fresh.optString("apk").isEmpty() || System.currentTimeMillis() - fresh.optLong("checked") >= 21_600_000L) {
            fetchLatestRelease(ctx, repo, device, fresh)
            saveUpdateCache(ctx)
        }
        // Read again because fetchLatestRelease may have put a new record object into the map.
        val after = loadUpdateCache(ctx)[repo]?.optString("apk").orEmpty()
        return after.ifEmpty { null }
    }

    /** Downloads the release of one project from GitHub into the update cache. Returns whether it changed. */
    fun fetchLatestRelease(ctx: Context, repo: String, device: String, cached: JSONObject?): Boolean {
        var changed = false
        var conn: HttpURLConnection? = null
        try {
            // Only the release marked latest is read, so other releases are never considered.
            conn = URL("https://api.github.com/repos/$repo/releases/latest").openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 20_000
            conn.setRequestProperty("Accept", "application/vnd.github+json")
            conn.setRequestProperty("User-Agent", "AppShelf")
            // A stored ETag makes the request conditional, so an unchanged release comes back as
            // 304 without a body.
            cached?.optString("etag")?.takeIf { it.isNotEmpty() }?.let { etag ->
                conn.setRequestProperty("If-None-Match", etag)
            }

            when (conn.responseCode) {
                // cached is the record held in the shared map, so changing it here updates the
                // cache in place; changed stays false.
                304 -> {
                    // The data hasn't changed, just the check time moves forward.
                    cached?.put("checked", System.currentTimeMillis())
                }

                // The new record holds only "checked", so checkUpdates waits 6 hours before
                // retrying, while findApkUrl sees an empty apk and retries at once.
                404 -> {
                    // No repo or releases — that's the answer too, it doesn't hurt to remember it.
                    synchronized(this@UpdateManager) {
                        updateChecker.loadUpdateCache(ctx)[repo] = JSONObject().put("checked", System.currentTimeMillis())
                    }
                }

                // Any other status, such as 403, stores nothing and leaves the check time
                // unchanged, so the next call asks again.
                200 -> {
                    val body = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                    val json = JSONObject(body)
                    val assets = json.optJSONArray("assets") ?: JSONArray()
                    // The LinkedHashMap keeps the release's asset order, so pickBestApk breaks
                    // ties in that order; when two assets share a name, the later URL wins.
                    val byName = LinkedHashMap<String, String>()
                    for (i in 0 until assets.length()) {
                        byName[assets.getJSONObject(i).optString("name")] =
                            assets.getJSONObject(i).optString("browser_download_url")
                    }
                    val apk = pickBestApk(device, byName.keys.toList())?.let { byName[it] }.orEmpty()
                    val record = JSONObject()
                    record.put("tag", json.optString("tag_name"))
                    record.put("apk", apk)
                    record.put("page", json.optString("html_url"))
                    // A missing ETag header is stored as an empty string, which skips the
                    // conditional header next time.
                    record.put("etag", conn.getHeaderField("ETag").orEmpty())
                    record.put("checked", System.currentTimeMillis())
                    // When there is no cached record, both comparisons are null against a string,
                    // so a first fetch always counts as a change.
                    changed = cached?.optString("tag") != record.optString("tag") ||
                        cached?.optString("apk") != apk
                    synchronized(this@UpdateManager) {
                        updateChecker.loadUpdateCache(ctx)[repo] = record
                    }
                }
            }
        } catch (e: Exception) {
            // No network or an API error — we'll check again later, not fatal.
        } finally {
            conn?.disconnect()
        }
        return changed
    }

    /** The cached release if it is newer than the installed version of [app], else null. */
    fun checkForUpdate(ctx: Context, app: AppInfo): Release? {
        // The repo comes from the app's gathered links, and only the cache is consulted, with no
        // network access.
        val repo = resolveRepo(ctx, app.packageName) ?: return null
        val hit = loadUpdateCache(ctx)[repo] ?: return null
        val tag = hit.optString("tag")
        val compare = isNewerVersion(tag, app.versionName)
        // Both "not newer" and "can't tell" (null) give no release.
        if (compare != true) {
            return null
        }
        // A release without a matching apk still comes back, with a null asset and the release
        // page.
        val asset = hit.optString("apk").ifEmpty { null }
        val page = hit.optString("page")
        return Release(tag, asset, page)
    }

    /** Updates the update cache for all apps in the set. Returns whether anything new was found. */
    fun checkUpdates(ctx: Context, apps: ArrayList<AppInfo>): Boolean {
        // distinct() means apps that share a repo cause one fetch.
        val repos = apps.mapNotNull { app -> resolveRepo(ctx, app.packageName) }.distinct()
        val device = Build.SUPPORTED_ABIS.firstOrNull().orEmpty()
        var changed = false
        for (repo in repos) {
            val fresh = updateChecker.loadUpdateCache(ctx)[repo]
            // Unlike findApkUrl, a fresh record without an apk is not refetched within the 6-hour
            // window.
            if (fresh == null || System.currentTimeMillis() - fresh.optLong("checked") >= 21_600_000L) {
                if (updateChecker.fetchLatestRelease(ctx, repo, device, fresh)) {
                    changed = true
                }
            }
        }
        // Saved once after the loop, even if nothing was fetched; write errors go to the caller.
        updateChecker.saveUpdateCache(ctx)
        return changed
    }

    /** Looks up the repo via the project's GitHub page among the gathered links. */
    fun resolveRepo(ctx: Context, pkg: String): String? {
        // The first link that parses as a GitHub repo wins, in the order findLinks returns them.
        for ((link, _) in NoteStore.instance.findLinks(ctx, pkg)) {
            val repo = parseGithubRepo(link.url)
            if (repo != null) {
                return repo
            }
        }
        return null
    }

    // --- Update cache store ----------------------------------------------------------

    /**
     * A GitHub project URL → "owner/repo", or null if it isn't GitHub or there's no repo there.
     */
    fun parseGithubRepo(rawUrl: String): String? {
        if (getSourceType(rawUrl) != ProjectLink.GITHUB) {
            return null
        }
        val url = rawUrl.trim().replace(Regex(""), "")
        // The query and fragment are dropped before the path is split into non-empty segments.
        val path = url.substringBefore('?').substringBefore('#').split(*charArrayOf()).filter(String::isNotEmpty)
        // A URL with only an owner and no repo segment gives null.
        if (path.size < 2) {
            return null
        }
        val name = path[1].let { if (it.endsWith("")) it.substring(0, it.length - 4) else it }
        // Only the first two segments are used, so deeper paths such as /releases still resolve to
        // owner/repo.
        return "${path[0]}/$name"
    }

    /** The update cache (owner/repo → record), read from disk once and then kept in memory. */
    @Synchronized
    fun loadUpdateCache(ctx: Context): MutableMap<String, JSONObject> {
        // After the first call the same map is returned, so later edits to the file on disk are
        // not seen in this process.
        val ready = updateCache
        if (ready != null) {
            return ready
        }
        // Any failure, such as a missing file, invalid JSON or a value that isn't an object, gives
        // an empty cache, and one bad entry discards every entry.
        val fresh: MutableMap<String, JSONObject> = try {
            val json = JSONObject(File(ctx.filesDir, "updates.json").readText())
            val created = LinkedHashMap<String, JSONObject>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                created[k] = json.getJSONObject(k)
            }
            created
        } catch (e: Throwable) {
            HashMap()
        }
        // An empty result is stored too, so a bad file is never read again; the next save replaces
        // it.
        updateCache = fresh
        return fresh
    }

    @Synchronized
    fun saveUpdateCache(ctx: Context) {
        val json = JSONObject()
        // The whole map is written each time, overwriting the previous file.
        for ((k, v) in loadUpdateCache(ctx)) {
            json.put(k, v)
        }
        File(ctx.filesDir, "updates.json").writeText(json.toString())
    }

    // --- Sync settings and scheduling ------------------------------------------------

    /** A WebDAV client for the server configured in the settings. */
    fun davClient(acct: Account): WebDavClient =
        WebDavClient(acct.serverUrl, acct.username, acct.password)

    /**
     * The folder name on the server: the configured one with slashes flattened, or a name
     * derived from the device when none is set.
     */
    fun syncFolderName(ctx: Context, acct: Account): String {
        // For example, " /phones/main/ " becomes "phones_main"; an empty result falls back to the
        // device slug.
        val name = acct.folderName.trim().trim('/').replace('/', '_')
        return name.ifEmpty { getDeviceSlug(ctx) }
    }

    /**
     * Sets the alarm and the periodic job for the next scheduled sync after [afterTime], or
     * cancels them when no sync is scheduled.
     */
    fun scheduleSync(ctx: Context, afterTime: Long) {
        val acct = Account(ctx)
        val alarms = ctx.getSystemService(AlarmManager::class.java)
        // Without a server there is no next run, and the alarm and jobs are cancelled below.
        val due = if (acct.serverUrl.isBlank()) {
            null
        } else {
            acct.syncSchedule.nextRunAfter(afterTime, TimeZone.getDefault())
        }
        // 0 is stored when no sync is scheduled, which isSyncDue reads as nothing scheduled.
        acct.nextSyncAt = due ?: 0L

        // A fixed request code and action with FLAG_UPDATE_CURRENT mean every call targets the
        // same alarm intent, so setting or cancelling it replaces the previous one.
        val pending = PendingIntent.getBroadcast(
            ctx, 0, Intent(ctx, SyncReceiver::class.java).setAction("com.example.appshelf.SYNC"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val jobs = ctx.getSystemService(JobScheduler::class.java)
        if (due == null) {
            alarms.cancel(pending)
            // Cancels the retry job 1 and the periodic job 2; the one-off job 3 is left as it is.
            jobs.cancel(1)
            jobs.cancel(2)
            acct.syncPending = false
            return
        }
        // setAndAllowWhileIdle can fire during Doze, but the system may deliver it later than the
        // requested time.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, pending)

        val policy = if (acct.isWifiOnly()) JobInfo.NETWORK_TYPE_UNMETERED else JobInfo.NETWORK_TYPE_ANY
        val registered = jobs.getPendingJob(2)
        // The periodic job is scheduled again only when it is missing or its network type no
        // longer matches the Wi-Fi setting, so repeated calls don't restart its 3-hour period.
        if (registered == null || registered.networkType != policy) {
            jobs.schedule(
                JobInfo.Builder(2, ComponentName(ctx, SyncJob::class.java))
                    .setPeriodic(10_800_000L)
                    .setRequiredNetworkType(policy)
                    .setPersisted(true)
                    .build()
            )
        }
    }

    /** Reschedules starting from the current time. */
    fun scheduleSyncNow(ctx: Context) {
        scheduleSync(ctx, System.currentTimeMillis())
    }

    fun triggerSync(ctx: Context) {
        val acct = Account(ctx)
        // Set first, so a sync that is deferred or fails still shows as pending to isSyncDue.
        acct.syncPending = true
        if (acct.isWifiOnly()) {
            val cm = ctx.getSystemService(ConnectivityManager::class.java)
            // Counts as Wi-Fi only when the active network is unmetered and has internet; no
            // active network counts as not Wi-Fi.
            val onWifi = cm.getNetworkCapabilities(cm.activeNetwork)
                ?.run { hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) && hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) } == true
            if (!onWifi) {
                // The retry job waits for an unmetered network instead of syncing now.
                scheduleRetrySync(ctx)
                return
            }
        }
        val result = performSync(ctx, true)
        // Only failures that performSync marked as transient are retried.
        if (!result.success && result.retryable) {
            scheduleRetrySync(ctx)
        }
    }

    /** Schedules a one-off sync job for when the required network is available. */
    fun scheduleNetworkSync(ctx: Context) {
        val acct = Account(ctx)
        // Scheduling with id 3 replaces any pending job 3, so at most one one-off sync is queued.
        ctx.getSystemService(JobScheduler::class.java).schedule(
            JobInfo.Builder(3, ComponentName(ctx, SyncJob::class.java))
                .setRequiredNetworkType(if (acct.isWifiOnly()) JobInfo.NETWORK_TYPE_UNMETERED else JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build()
        )
    }

    /**
     * Schedules a retry job that runs once the required network is available, backing off
     * exponentially from ten minutes.
     */
    fun scheduleRetrySync(ctx: Context) {
        val acct = Account(ctx)
        val policy = if (acct.isWifiOnly()) JobInfo.NETWORK_TYPE_UNMETERED else JobInfo.NETWORK_TYPE_ANY
        // Reusing id 1 replaces a queued retry instead of adding another one.
        ctx.getSystemService(JobScheduler::class.java).schedule(
            JobInfo.Builder(1, ComponentName(ctx, SyncJob::class.java))
                .setRequiredNetworkType(policy)
                .setBackoffCriteria(600_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(true)
                .build()
        )
    }

    /**
     * Order matters: ConnectException is a SocketException, so it has to match the timeout branch
     * before the general socket branch.
     */
    fun describeError(ctx: Context, t: Exception): String = when (t) {
        is SSLException -> ctx.getString(R.string.dav_e_tls, t.message.orEmpty())
        is HttpException -> when (t.code) {
            401 -> ctx.getString(R.string.dav_e401)
            // 404 and 409 share one message.
            404, 409 -> ctx.getString(R.string.dav_e404)
            403 -> ctx.getString(R.string.dav_e403)
            507 -> ctx.getString(R.string.dav_e507)
            else -> t.message.orEmpty()
        }
        is UnknownHostException -> ctx.getString(R.string.dav_e_host)
        is SocketTimeoutException, is ConnectException -> ctx.getString(R.string.dav_e_timeout)
        is MalformedURLException -> ctx.getString(R.string.dav_e_url)
        is SocketException -> when {
            (t.message ?: "").startsWith("socket failed") -> ctx.getString(R.string.dav_e_blocked)
            else -> ctx.getString(R.string.dav_e_net, t.message.orEmpty())
        }
        else -> t.message ?: t.javaClass.simpleName
    }

    // --- Installing apks -------------------------------------------------------------

    /**
     * Downloads an apk from [url] with a progress dialog and installs it. Asks for the install
     * permission first if it is missing.
     */
    fun downloadAndInstall(act: MainActivity, url: String, expectedPackage: String?, label: String) {
        // When the permission is missing, the ActionRunnable is kept as the pending callback and
        // this call ends; the download starts only after the user grants the permission.
        if (requestInstallPermission(act, ActionRunnable(act, url, expectedPackage, label, 1))) {
            return
        }

        val progressBar = createProgressBar(act)
        val status = TextView(act).apply {
            setTextColor(Palette.secondaryTextColor)
            textSize = 13.5f
            setText(R.string.dav_connecting)
        }
        val caption = TextView(act).apply {
            setTextColor(Palette.hintColor)
            textSize = 13f
            maxLines = 2
            text = repoLabel(url)
        }

        // The same flag is set by the dialog's cancel button and read by DownloadTask, which lets
        // cancelling stop the transfer.
        val cancelled = AtomicBoolean(false)
        val progress = createDialog(
            act,
            act.getString(R.string.inst_downloading, label),
            createColumn(act, caption to 0, progressBar to 12, status to 6),
            android.R.string.cancel,
            FlagAction(cancelled, 0)
        )

        // Every download uses the cache file name "download.apk".
        val apk = getApkCacheFile(act, "download.apk")
        // The transfer runs on its own thread so the UI thread doesn't block.
        Thread(
            DownloadTask(
                url,
                apk,
                cancelled,
                act,
                progressBar,
                status,
                progress,
                expectedPackage,
                label
            )
        ).start()
    }

    /** Restores the backup [backupName] of [pkg] with a progress dialog. */
    fun restoreBackup(act: MainActivity, pkg: String, label: String, backupName: String?) {
        // The ActionRunnable built here uses mode 0, while the one in downloadAndInstall uses 1.
        if (requestInstallPermission(act, ActionRunnable(act, pkg, label, backupName, 0))) {
            return
        }

        val status = TextView(act).apply {
            textSize = 13.5f
            setTextColor(Palette.secondaryTextColor)
            setText(R.string.dav_connecting)
        }
        val cancelled = AtomicBoolean(false)
        val title = act.getString(R.string.bk_restoring, label)
        val progressBar = createProgressBar(act)
        val progress = createDialog(
            act,
            title,
            createColumn(act, progressBar to 0, status to 6),
            android.R.string.cancel,
            FlagAction(cancelled, 1)
        )
        val file = getApkCacheFile(act, backupName)
        // Restoring runs on its own thread, sharing the cancel flag with the dialog as the
        // download does.
        Thread(InstallRunnable(act, backupName, file, cancelled, status, progress, pkg, label)).start()
    }

    /**
     * If the system doesn't allow the app to install apks yet, remembers [onGranted] and asks
     * the user for the permission. Returns true if the dialog was shown.
     */
    fun requestInstallPermission(act: MainActivity, onGranted: () -> Any?): Boolean {
        // When installs are already allowed, a leftover callback is dropped and the caller goes on
        // immediately.
        if (act.packageManager.canRequestPackageInstalls()) {
            pendingInstallCallback = null
            return false
        }
        // Stored before the dialog appears, so the callback exists by the time the user returns
        // from the settings screen.
        pendingInstallCallback = onGranted
        val dialog = AlertDialog.Builder(act)
            .setTitle(R.string.inst_perm_title)
            .setMessage(R.string.inst_perm_text)
            .setPositiveButton(R.string.inst_perm_open, DialogActionListener(act, 0))
            .setNegativeButton(android.R.string.cancel, ClearFieldClickListener())
            .show()
        // Called after show(), so the dialog buttons exist and get the accent tint.
        styleDialog(dialog)
        return true
    }

    /**
     * Installs the apk file. If [expectedPackage] is given and the apk belongs to a different
     * package, the user has to confirm first.
     */
    fun installApk(act: MainActivity, apk: File, expectedPackage: String?, displayName: String?) {
        // The package name comes straight from the apk.
        val info = act.packageManager.getPackageArchiveInfo(apk.path, 0)
        // Null means the file couldn't be read as a package archive; that path returns without
        // deleting the file.
        val actual = info?.packageName
        if (actual == null) {
            Toast.makeText(act, R.string.inst_not_apk, Toast.LENGTH_LONG).show()
            return
        }
        // A null expectedPackage skips the package check altogether.
        if (expectedPackage != null && actual != expectedPackage) {
            // Without a live activity there is nobody to ask.
            val alive = liveActivity(act) ?: run {
                apk.delete()
                return
            }
            val dialog = AlertDialog.Builder(alive)
                .setTitle(R.string.inst_other_title)
                .setMessage(alive.getString(R.string.inst_other_text, displayName, expectedPackage, actual))
                .setPositiveButton(R.string.inst_anyway, DialogClickHandler2(alive, apk, 0))
                .setNegativeButton(android.R.string.cancel, CancelClick(1, apk))
                .show()
            styleDialog(dialog)
            return
        }
        // Reached when the package matches or none was expected, as a non-silent install.
        installWithSession(act, apk, false)
    }

    /**
     * Installs the apk (or the apks of an .apks bundle) through a package installer session.
     * The file is deleted afterwards; returns whether the session was committed.
     */
    fun installWithSession(ctx: Context, apk: File, silent: Boolean): Boolean {
        // -1 marks that no session exists yet, so the catch block only abandons a session that was
        // actually created.
        var id = -1
        try {
            val installer = ctx.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                // On API 31 and later the session asks to install without user action; the system
                // grants this only when its own conditions are met.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }
            id = installer.createSession(params)
            installer.openSession(id).use { session ->
                if (apk.name.endsWith(".apks")) {
                    ZipFile(apk).use { bundle ->
                        for (entry in bundle.entries().asSequence()) {
                            if (entry.isDirectory) {
                                continue
                            }
                            session.openWrite(entry.name.substringAfterLast('/'), 0, entry.size).use { out ->
                                bundle.getInputStream(entry).use { it.copyTo(out) }
                                session.fsync(out)
                            }
                        }
                    }
                } else {
                    // A single apk is written as "base.apk", with its file length as the size.
                    session.openWrite("base.apk", 0, apk.length()).use { out ->
                        apk.inputStream().use { it.copyTo(out) }
                        session.fsync(out)
                    }
                }
                // The installer adds its status extras to this intent, which needs FLAG_MUTABLE on
                // API 31 and later.
                val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                // The session id is the request code, giving each session its own PendingIntent;
                // the extra tells InstallReceiver whether the install was silent.
                val callback = PendingIntent.getBroadcast(
                    ctx, id, Intent(ctx, InstallReceiver::class.java).putExtra("com.example.appshelf.UPDATE", silent),
                    flag or PendingIntent.FLAG_UPDATE_CURRENT
                ).intentSender
                session.commit(callback)
            }
            // True means the session was committed; the install result reaches InstallReceiver
            // later.
            return true
        } catch (e: IOException) {
            // A session that got no commit is abandoned, so its staged data goes with it.
            if (id != -1) ctx.packageManager.packageInstaller.abandonSession(id)
            Toast.makeText(
                ctx,
                ctx.getString(R.string.inst_failed, e.message.orEmpty()),
                Toast.LENGTH_LONG
            ).show()
            return false
        } finally {
            // The file is deleted in every case, including success, because its data has already
            // been copied into the session.
            apk.delete()
        }
    }
}
