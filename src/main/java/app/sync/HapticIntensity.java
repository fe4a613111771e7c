package app.sync;

/** Haptic feedback strength; amplitude is 0 to 1 and OFF plays nothing. */
public enum HapticIntensity {
    OFF(0.0f),
    LIGHT(0.35f),
    MEDIUM(0.6f),
    STRONG(1.0f);

    public final float amplitude;

    HapticIntensity(float amplitude) {
        this.amplitude = amplitude;
    }
}
