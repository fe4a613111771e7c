/*
 * Supplies list rows from holder.element for either history events or apps, choosing by mode on
 * each call. Rows are built on first use, reused through convertView, and updated by finding
 * children by position rather than by id, so layout and lookup indexes must change together. Icons
 * come from IconCache with a callback that calls notifyDataSetChanged, redrawing rows once images
 * are ready. History mode adds a second view type for headers and disables all rows; app mode
 * takes each row's check state from extra.
 */
package app.shelf

import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.sync.Palette
import io.github.xtratter.appshelf.MainActivity
import io.github.xtratter.appshelf.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import kotlin.jvm.internal.Ref

// Mode 0 lists history events under string section headers (extra is the date format);
// any other mode lists apps with a selection box (extra is the set of unchecked packages).
class ShelfListAdapter(
    val holder: Ref.ObjectRef<List<Any>>,
    val activity: MainActivity,
    val extra: Any,
    val density: Float,
    val mode: Int,
) : BaseAdapter() {

    /**
     * Reads holder.element on every call, so swapping the list and calling notifyDataSetChanged
     * shows the new contents.
     */
    override fun getCount(): Int = holder.element.size

    /**
     * In app mode the cast makes a non-AppInfo element fail here with ClassCastException.
     */
    override fun getItem(position: Int): Any =
        if (mode == 0) holder.element[position] else holder.element[position] as AppInfo

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        if (mode == 0) {
            val item = holder.element[position]
            if (item is String) {
                // A recycled view of another type fails the safe cast, and a new header is built.
                val header = convertView as? TextView ?: TextView(activity).apply {
                    textSize = 13.5f
                    typeface = Palette.mediumTypeface
                    setTextColor(Palette.accentColor)
                    val pad = (4f * density).toInt()
                    setPadding(pad, (density * 12f).toInt(), 0, pad)
                }
                header.text = item
                return header
            }

            val event = item as HistoryEvent
            // Event row layout: icon at child 0, and a vertical column at child 1 with title and
            // detail lines; the code below reads them by these indexes.
            val row = convertView as? LinearLayout ?: LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                val horizontal = (4f * density).toInt()
                val vertical = (6f * density).toInt()
                setPadding(horizontal, vertical, horizontal, vertical)
                val iconSize = (32f * density).toInt()
                addView(ImageView(activity), LinearLayout.LayoutParams(iconSize, iconSize))
                addView(
                    LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding((12f * density).toInt(), 0, 0, 0)
                        addView(TextView(activity).apply { textSize = 15f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                        addView(TextView(activity).apply { textSize = 12.5f; setTextColor(Palette.secondaryTextColor); maxLines = 1 })
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
            }

            val icon = row.getChildAt(0) as ImageView
            val texts = row.getChildAt(1) as LinearLayout

            // only packages that are still present get their icon loaded
            val pkg = event.packageName
            // getPackageInfo throws NameNotFoundException for packages no longer installed, which
            // becomes false; from API 33 on the PackageInfoFlags overload is used.
            val isPresent = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity.packageManager.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
                } else {
                    activity.packageManager.getPackageInfo(pkg, 0)
                }
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
            // The reload callback redraws the list once an icon arrives; absent packages get no
            // bitmap.
            icon.setImageBitmap(
                if (isPresent) IconCache.loadIcon(activity, pkg, (32f * density).toInt()) { notifyDataSetChanged() } else null,
            )
            // Without an icon drawable, a translucent pill marks the slot: info color for
            // installs, error color for removals.
            icon.background = if (icon.drawable == null) {
                UpdateManager.pill(activity, Palette.withOpacity(if (event.installed) Palette.infoColor else Palette.errorColor, 0.35f), 0)
            } else {
                null
            }

            val title = texts.getChildAt(0) as TextView
            // A plus or minus prefix marks install or removal; removed entries use the secondary
            // text color.
            title.text = (if (event.installed) "+ " else "− ") + event.label
            title.setTextColor(if (event.installed) Palette.textColor else Palette.secondaryTextColor)

            // Known source names map to their label string; anything else makes valueOf throw, and
            // the raw source text is shown.
            val sourceLabel = runCatching { activity.getString(InstallSource.valueOf(event.source).labelRes) }
                .getOrDefault(event.source)
            val action = activity.getString(if (event.installed) R.string.hi_installed else R.string.hi_removed)
            (texts.getChildAt(1) as TextView).text =
                action + " · " + (extra as SimpleDateFormat).format(Date(event.time)) + " · " + sourceLabel
            return row
        }

        // App row: icon, text column and checkbox at children 0, 1 and 2.
        val row = convertView as? LinearLayout ?: run {
            val d = density
            LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = (60f * d).toInt()
                setPadding((4f * d).toInt(), (6f * d).toInt(), 0, (6f * d).toInt())
                background = UpdateManager.rippleBackground(activity, 14f)
                addView(ImageView(activity), LinearLayout.LayoutParams((36f * d).toInt(), (36f * d).toInt()))
                addView(
                    LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding((12f * d).toInt(), 0, (8f * d).toInt(), 0)
                        addView(TextView(activity).apply { textSize = 15f; setTextColor(Palette.textColor); maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                        addView(TextView(activity).apply { textSize = 12f; setTextColor(Palette.secondaryTextColor); maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
                addView(
                    CheckBox(activity).apply {
                        // Not clickable or focusable, so taps reach the list row and the box only
                        // mirrors the data.
                        isClickable = false
                        isFocusable = false
                        buttonTintList = ColorStateList.valueOf(Palette.accentColor)
                    },
                )
            }
        }

        val app = holder.element[position] as AppInfo
        val icon = row.getChildAt(0) as ImageView
        val texts = row.getChildAt(1) as LinearLayout
        val check = row.getChildAt(2) as CheckBox

        // Same redraw-on-load callback as the history rows.
        icon.setImageBitmap(IconCache.loadIcon(activity, app.packageName, (36f * density).toInt()) { notifyDataSetChanged() })
        (texts.getChildAt(0) as TextView).text = app.label
        (texts.getChildAt(1) as TextView).text = "${app.packageName} · ${activity.sourceLabel(app)}"

        // extra holds unchecked packages, so a package absent from it shows checked, and one
        // present in it dims to 55% opacity.
        check.isChecked = app.packageName !in (extra as HashSet<*>)
        row.alpha = if (check.isChecked) 1f else 0.55f
        return row
    }

    /**
     * Two types keep header TextViews and event rows in separate recycle pools; type ids must stay
     * below this count.
     */
    override fun getViewTypeCount(): Int = if (mode == 0) 2 else super.getViewTypeCount()

    override fun getItemViewType(position: Int): Int =
        if (mode == 0) {
            if (holder.element[position] is String) 0 else 1
        } else {
            super.getItemViewType(position)
        }

    /**
     * History mode disables every position, headers and events alike, so none respond to clicks.
     */
    override fun isEnabled(position: Int): Boolean = if (mode == 0) false else super.isEnabled(position)
}
