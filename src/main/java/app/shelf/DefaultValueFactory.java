/*
 * Supplies a fresh default value for a Kotlin no-argument function slot, chosen by kind. The value
 * is Unit, false, a tooltip style built from the current Palette colours, or one of three
 * locale-aware date formats. Any other kind gives tick feedback and returns Unit.
 */
package app.shelf;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.sync.HapticKind;
import app.sync.Haptics;
import app.sync.Palette;
import app.sync.TooltipStyle;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DefaultValueFactory implements Function0 {
    public final int kind;

    public DefaultValueFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Unit.INSTANCE;
            case 1:
                return Boolean.FALSE;
            case 2:
                // Kinds 2 and 6 build the same style: a blend of the divider and accent colours
                // with factor 0.14, the accent at 0.40 opacity, then the accent and text colours.
                return new TooltipStyle(Palette.blend(Palette.dividerColor, Palette.accentColor, 0.14f), Palette.withOpacity(Palette.accentColor, 0.40f), Palette.accentColor, Palette.textColor);
            case 3:
                // SimpleDateFormat is not thread-safe, so each call returns a new instance rather
                // than a shared one.
                return new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
            case 4:
                return new SimpleDateFormat("d MMM, HH:mm", Locale.getDefault());
            case 5:
                return new SimpleDateFormat("EEE, d MMM, HH:mm", Locale.getDefault());
            case 6:
                return new TooltipStyle(Palette.blend(Palette.dividerColor, Palette.accentColor, 0.14f), Palette.withOpacity(Palette.accentColor, 0.40f), Palette.accentColor, Palette.textColor);
            default:
                Haptics.performFeedback(HapticKind.TICK);
                return Unit.INSTANCE;
        }
    }
}
