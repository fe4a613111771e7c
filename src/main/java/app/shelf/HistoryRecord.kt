package app.shelf

/** One package in history.json: label and install source, installed and removed times (0 = not removed). */
data class HistoryRecord(
    @JvmField val label: String,
    @JvmField val source: String,
    @JvmField val installedAt: Long,
    @JvmField val removedAt: Long,
)
