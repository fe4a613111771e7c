/*
 * Feeds a ListView that mixes String section headers with AppRow entries. Two view types keep
 * recycled header views and row views apart. Headers are disabled so they can't be clicked. Rows
 * are drawn by AppRowView and dimmed when hidden.
 */
package app.shelf

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.sync.Palette
import io.github.xtratter.appshelf.MainActivity

class ListRowAdapter(
    private val activity: MainActivity
) : BaseAdapter() {

    // Holds section titles (String) and app rows (AppRow)
    var items: Any? = emptyList<Any?>()

    override fun getCount(): Int = (items as List<*>).size

    override fun getItem(position: Int): Any? = (items as List<*>)[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getViewTypeCount(): Int = 2

    /**
     * Returns 1 for an AppRow and 0 for anything else, matching the two types declared above.
     */
    override fun getItemViewType(position: Int): Int =
        if ((items as List<*>)[position] is AppRow) 1 else 0

    /**
     * Only app rows can be clicked or selected, and header positions are skipped.
     */
    override fun isEnabled(position: Int): Boolean =
        (items as List<*>)[position] is AppRow

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = (items as List<*>)[position]
        val row = item as? AppRow
        if (row != null) {
            // Because view types are separate, a recycled view here should already be an
            // AppRowView, and a new one is built otherwise.
            val rowView = (convertView as? AppRowView) ?: AppRowView(activity)
            rowView.setRow(row)
            // Alpha is set on every bind because a recycled view may still be dimmed from an
            // earlier hidden row.
            rowView.alpha = if (row.hidden) 0.5f else 1.0f
            return rowView
        }
        // A reused header keeps its styling, so only the text is set. Any item that is not an
        // AppRow must be a String, or the cast below throws.
        val headerView = convertView as? TextView ?: TextView(activity).apply {
            textSize = 22f
            typeface = Palette.mediumTypeface
            setTextColor(Palette.accentColor)
            activity.run {
                // Padding is given in dp and converted to pixels, so the header spacing scales
                // with screen density.
                setPadding(
                    Palette.dpToPx(this, 28f).toInt(),
                    Palette.dpToPx(this, 18f).toInt(),
                    Palette.dpToPx(this, 28f).toInt(),
                    Palette.dpToPx(this, 6f).toInt()
                )
            }
        }
        headerView.text = item as String
        return headerView
    }
}
