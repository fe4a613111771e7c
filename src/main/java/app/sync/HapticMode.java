package app.sync;

/** How vibrations are made: AUTO picks the richest the device supports. */
public enum HapticMode {
    AUTO,
    EFFECTS,
    PRIMITIVES,
    SIMPLE
}
