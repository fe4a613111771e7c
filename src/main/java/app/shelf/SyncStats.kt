package app.shelf

/** Outcome of an APK backup run. */
data class SyncStats(
    @JvmField val backedUp: Int,
    @JvmField val unchanged: Int,
    @JvmField val failed: Int,
    @JvmField val errorMessage: String?,
)
