/*
 * Holds the app's theme as mutable static state: base colors, derived text colors, theme flags and
 * shared typefaces, plus integer ARGB helpers. The static initializer runs after the field
 * initializers above it, so gradientPalette copies the starting accent and tint values. Typefaces
 * use TypefaceUtils weights on API 28 and newer and the default bold before that. updatePalette
 * recomputes the derived text colors from the current base colors through blend and withOpacity,
 * and drawables such as CardDrawable read those fields when they draw.
 */
package app.sync;

import app.shelf.TypefaceUtils;

import kotlin.ranges.RangesKt;

import io.github.xtratter.appshelf.MainActivity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;

public abstract class Palette {
    public static int accentSecondary;
    public static int accentText;
    public static final Typeface boldTypeface;
    /**
     * Set to true in the static initializer; while true, updatePalette lowers the alpha of four
     * derived colors.
     */
    public static boolean boostContrast;
    public static int borderColor = -15329250;
    public static int backgroundColor = -15921388;
    public static final Typeface extraBoldTypeface;
    public static int faintText;
    public static float gradientScale;
    /**
     * Filled once from the initial field values. Later changes to accentColor, accentTint or
     * baseTint don't reach this array. GradientBackgroundDrawable reads indices 0 to 2.
     */
    public static int[] gradientPalette;
    public static final Typeface mediumTypeface;
    public static final Typeface regularTypeface;
    public static int secondaryText;
    public static boolean initialized = false;
    public static int accentColor = -5715974;
    public static int baseTint = -4208932;
    public static int accentTint = -2639105;
    public static int primaryText = 0;
    public static int dimText = 0;
    public static boolean isLightTheme = false;
    public static boolean isHighContrast = false;
    public static boolean isAnimated = true;
    public static ThemeMode themeMode;
    public static int textColor = -855306;
    public static int secondaryTextColor = -1275923722;
    public static int hintColor = 1945301750;
    public static int onAccentColor = -15723750;
    public static int warningColor = -14249;
    public static int errorColor = -38037;
    public static int infoColor = -8462198;
    public static int outlineColor = 352321535;
    public static int shadowColor = -1642719202;
    public static int dividerColor = -266987490;
    public static int overlayColor = 872400983;
    public static int successColor = -6488;
    public static int contrastColor = -1;
    public static boolean isAmoled = false;
    public static boolean systemDark = false;
    public static boolean glowEnabled = false;

    static {
        int[] palette = new int[3];
        palette[0] = accentColor;
        palette[1] = accentTint;
        palette[2] = baseTint;
        gradientPalette = palette;
        gradientScale = 1.0f;
        boostContrast = true;
        mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            boldTypeface = TypefaceUtils.bold(Typeface.DEFAULT);
        } else {
            boldTypeface = Typeface.DEFAULT_BOLD;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            extraBoldTypeface = TypefaceUtils.extraBold(Typeface.DEFAULT);
        } else {
            extraBoldTypeface = Typeface.DEFAULT_BOLD;
        }
        regularTypeface = Typeface.DEFAULT;
        initialized = true;
    }

    /**
     * Density multiplies dp, so 16dp at density 2.75 gives 44px; no rounding happens here.
     */
    public static float dpToPx(Context ctx, float dp) {
        return ctx.getResources().getDisplayMetrics().density * dp;
    }

    // RGB of contrastColor with the given alpha byte
    public static final int withAlphaByte(int alpha) {
        // The alpha argument goes into the top byte unchecked, so it must be 0 to 255; the mask
        // drops contrastColor's own alpha.
        return (alpha << 24) | (contrastColor & 16777215);
    }

    public static int accentAlpha(int alpha) {
        // Same packing as withAlphaByte, but using accentColor's RGB.
        return (alpha << 24) | (accentColor & 16777215);
    }

    // Interpolates every ARGB channel from start towards end by ratio
    public static final int blend(int start, int end, float ratio) {
        // Each channel is truncated. Ratio 0 gives start and 1 gives end. Example: channel 0 to 255 at
        // 0.22 gives 56. The ratio should stay within 0 to 1 so every channel stays within 0 to
        // 255.
        return (blendChannel(start, ratio, end, 24) | blendChannel(start, ratio, end, 16) | blendChannel(start, ratio, end, 8)) | blendChannel(start, ratio, end, 0);
    }

    public static boolean isDarkTheme(MainActivity ctx) {
        // Any night mode other than NO, including undefined, counts as dark.
        if ((ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_NO) {
            return true;
        }
        return false;
    }

    /**
     * Derives the text colors from isLightTheme, accentColor, baseTint and backgroundColor. It must be
     * rerun after any of them changes.
     */
    public static void updatePalette() {
        if (isLightTheme) {
            // Light theme: main text starts at white and moves 22% toward the accent, while
            // secondary text moves 55% from the accent toward opaque black.
            primaryText = blend(-1, accentColor, 0.22f);
            secondaryText = blend(accentColor, -16777216, 0.55f);
            accentText = blend(-1, baseTint, 0.22f);
            accentSecondary = blend(baseTint, -16777216, 0.55f);
            dimText = blend(backgroundColor, -1, 0.55f);
            faintText = blend(backgroundColor, -1, 0.85f);
        } else {
            // Dark theme: text colors are mixed from the background instead, and dim and faint
            // text stay close to it, at 7% and 12% toward white.
            primaryText = blend(backgroundColor, accentColor, 0.36f);
            secondaryText = blend(accentColor, -1, 0.7f);
            accentText = blend(backgroundColor, baseTint, 0.3f);
            accentSecondary = blend(baseTint, -1, 0.7f);
            dimText = blend(backgroundColor, -1, 0.07f);
            faintText = blend(backgroundColor, -1, 0.12f);
        }
        if (boostContrast) {
            // These opacities truncate to alpha bytes 204, 224, 214 and 224.
            dimText = withOpacity(dimText, 0.8f);
            faintText = withOpacity(faintText, 0.88f);
            primaryText = withOpacity(primaryText, 0.84000003f);
            accentText = withOpacity(accentText, 0.88f);
        }
    }

    public static final int blendChannel(int start, float ratio, int end, int shift) {
        // The arithmetic shift plus the 255 mask pulls out an unsigned 8-bit channel, even from
        // the sign-carrying alpha byte. The weighted sum is truncated and shifted back into place.
        return ((int) ((((float) ((end >> shift) & 255)) * ratio) + (((float) ((start >> shift) & 255)) * (1 - ratio)))) << shift;
    }

    public static int withOpacity(int color, float opacity) {
        // Example: opacity 0.5 gives 127. The clamp keeps opacities above 1 or below 0 from
        // touching the RGB bits.
        return (RangesKt.coerceIn((int) (255.0f * opacity), 0, 255) << 24) | (color & 16777215);
    }
}
