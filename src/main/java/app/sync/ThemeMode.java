/*
 * Lists the five theme modes that Palette.themeMode can hold.
 */
package app.sync;

public enum ThemeMode {
    SYSTEM,
    LIGHT,
    DARK,
    GRAPHITE,
    AMOLED
}
