package app.shelf

/** The theme chosen in the settings; ordinals follow UpdateManager.themeModeOf. */
enum class ThemePreference {
    SYSTEM,
    LIGHT,
    DARK,
    GRAPHITE,
    AMOLED,
}
