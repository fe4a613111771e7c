package app.shelf

/**
 * One app row of the main list. installed: null for the phone's own list, TRUE/FALSE when a
 * snapshot is open (present on this phone or missing).
 */
class AppRow(
    @JvmField val app: AppInfo,
    @JvmField val first: Boolean,
    @JvmField val last: Boolean,
    @JvmField val selected: Boolean,
    @JvmField val installed: Boolean?,
    @JvmField val updateVersion: String?,
    @JvmField val statusText: String,
    @JvmField val missingText: String?,
    @JvmField val chipLabel: String,
    @JvmField val note: String,
    @JvmField val hidden: Boolean,
)
