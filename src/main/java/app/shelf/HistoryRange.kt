package app.shelf

import io.github.xtratter.appshelf.R

/** The period the history dialog shows; 0 days means everything. */
enum class HistoryRange(@JvmField val labelRes: Int, @JvmField val days: Int) {
    WEEK(R.string.hi_week, 7),
    MONTH(R.string.hi_month, 30),
    YEAR(R.string.hi_year, 365),
    ALL(R.string.hi_all, 0),
}
