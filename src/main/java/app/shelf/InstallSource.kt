package app.shelf

import io.github.xtratter.appshelf.R

/** Where an app was installed from; the installers are matched in declaration order. */
enum class InstallSource(
    @JvmField val labelRes: Int,
    @JvmField val color: Int,
    @JvmField val installers: Collection<String>,
) {
    PLAY_STORE(R.string.src_play, 0xFF34A853.toInt(), setOf("com.android.vending", "com.google.android.feedback")),
    FDROID(
        R.string.src_fdroid, 0xFF1976D2.toInt(),
        setOf("org.fdroid.fdroid", "org.fdroid.basic", "org.fdroid.fdroid.privileged", "com.looker.droidify", "com.machiav3lli.fdroid"),
    ),
    AURORA(R.string.src_aurora, 0xFF7E57C2.toInt(), setOf("com.aurora.store")),
    TRACKED(R.string.src_tracked, 0xFFEF6C00.toInt(), setOf("dev.imranr.obtainium", "dev.imranr.obtainium.fdroid")),
    SYSTEM(R.string.src_apk, 0xFF00897B.toInt(), emptySet()),
    STORE_INSTALLED(R.string.src_other, 0xFF5C6BC0.toInt(), emptySet()),
    PREINSTALLED(R.string.src_preinstalled, 0xFF78909C.toInt(), emptySet()),
    UNKNOWN(R.string.src_unknown, 0xFF9E9E9E.toInt(), emptySet());

    companion object {
        /** The system's own package installers and the shell (adb): an APK installed by hand. */
        @JvmField
        val SYSTEM_INSTALLERS: Collection<String> = setOf(
            "com.google.android.packageinstaller", "com.android.packageinstaller", "com.android.shell",
        )
    }
}
