package app.shelf

/** An install or removal shown in the history; source is a InstallSource name. */
data class HistoryEvent(
    @JvmField val packageName: String,
    @JvmField val label: String,
    @JvmField val source: String,
    @JvmField val installed: Boolean,
    @JvmField val time: Long,
)
