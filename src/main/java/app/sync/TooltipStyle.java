/*
 * Immutable color set for one tooltip bubble, read by LongClickTooltip; the corner radius is
 * always 20dp.
 */
package app.sync;

public final class TooltipStyle {
    public final int backgroundColor;
    public final float cornerRadiusDp;
    /**
     * A color with zero alpha makes the bubble draw no border.
     */
    public final int strokeColor;
    public final int subtitleColor;
    public final int titleColor;

    public TooltipStyle(int backgroundColor, int strokeColor, int titleColor, int subtitleColor) {
        this.backgroundColor = backgroundColor;
        this.strokeColor = strokeColor;
        this.titleColor = titleColor;
        this.subtitleColor = subtitleColor;
        this.cornerRadiusDp = 20.0f;
    }
}
