package app.shelf;

/**
 * Backup frequency choices. Reordering changes ordinal() and renaming changes name() for any
 * stored value.
 */
public enum RepeatMode {
    OFF,
    DAILY,
    WEEKDAYS,
    EVERY_N;
}
