/*
 * Feedback kinds; Haptics switches on their ordinals, so reordering changes which effect plays.
 */
package app.sync;

public enum HapticKind {
    TAP,
    TICK,
    OPEN,
    CLOSE,
    SUCCESS,
    ERROR
}
