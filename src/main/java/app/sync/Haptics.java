/*
 * Plays short vibrations for UI interactions. It chooses among predefined effects, primitive
 * compositions and plain one-shot or waveform vibrations, based on the configured mode and what
 * the device supports. setupFeedback walks a view tree and attaches a HapticTouchListener to
 * clickable views, and that listener calls performFeedback on a qualifying release.
 * performFeedback reads the shared static state (vibrator, intensity, mode), asks getSupportLevel
 * which path to take, and falls back to createOneShotEffect whenever a richer effect cannot be
 * built. It returns early until vibrator is assigned.
 */
package app.sync;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.Intrinsics;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import app.shelf.DispatchCallback;
import app.shelf.WindowUtils;

public final class Haptics {
    public static final HapticIntensity defaultIntensity = HapticIntensity.MEDIUM;
    /**
     * The amplitude of this value scales every vibration. Its ordinal also gates which kinds play
     * on the predefined-effect path, where ordinal 0 plays nothing.
     */
    public static HapticIntensity intensity = defaultIntensity;
    public static SharedPreferences prefs;
    /**
     * While null, performFeedback does nothing and getSupportLevel reports SIMPLE.
     */
    public static Vibrator vibrator;
    /**
     * HapticTouchListener calls this with every touch event it receives, before deciding on
     * feedback.
     */
    public static DispatchCallback touchCallback = null;

    /**
     * The requested mode, which getSupportLevel narrows to what the device supports.
     */
    public static HapticMode mode = HapticMode.AUTO;
    // Predefined effects that must all be supported for the effects mode
    public static final int[] effectIds = {VibrationEffect.EFFECT_TICK, VibrationEffect.EFFECT_CLICK, VibrationEffect.EFFECT_HEAVY_CLICK, VibrationEffect.EFFECT_DOUBLE_CLICK};

    /**
     * Walks the tree depth-first. A non-group view qualifies by being clickable, while a ViewGroup
     * must also have click listeners; a group that is skipped still has its children visited.
     */
    public static final void setupFeedback(View root) {
        if ((root.isClickable() && !(root instanceof ViewGroup)) || ((root instanceof ViewGroup) && ((ViewGroup) root).isClickable() && root.hasOnClickListeners())) {
            // Compound buttons get the lighter TICK, and every other qualifying view gets TAP.
            attachFeedback(root, root instanceof CompoundButton ? HapticKind.TICK : HapticKind.TAP);
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = vg.getChildAt(i);
                Intrinsics.checkNotNullExpressionValue(child, "getChildAt(...)");
                setupFeedback(child);
            }
        }
    }

    /**
     * Returns null when the device lacks a needed primitive, which tells performFeedback to fall
     * back to a one-shot effect. Each Triple holds a primitive id, a scale derived from intensity,
     * and an int passed as the last argument to WindowUtils.addPrimitive.
     */
    public static VibrationEffect createComposition(Vibrator vibrator, HapticKind kind, float intensity) {
        List<Triple> primitives;
        if (!arePrimitivesSupported(vibrator)) {
            return null;
        }
        int sdk = Build.VERSION.SDK_INT;
        // From Android 12 (S) the quick-rise, quick-fall and thud primitives are used; on older
        // releases click or tick stand in for them.
        int riseOrClick = sdk >= Build.VERSION_CODES.S ? VibrationEffect.Composition.PRIMITIVE_QUICK_RISE : VibrationEffect.Composition.PRIMITIVE_CLICK;
        int fallOrTick = sdk >= Build.VERSION_CODES.S ? VibrationEffect.Composition.PRIMITIVE_QUICK_FALL : VibrationEffect.Composition.PRIMITIVE_TICK;
        int thudOrClick = sdk >= Build.VERSION_CODES.S ? VibrationEffect.Composition.PRIMITIVE_THUD : VibrationEffect.Composition.PRIMITIVE_CLICK;
        int ordinal = kind.ordinal();
        int[] ids;
        if (ordinal == 0) {
            primitives = CollectionsKt.listOf(new Triple(VibrationEffect.Composition.PRIMITIVE_CLICK, intensity, 0));
        } else if (ordinal == 1) {
            primitives = CollectionsKt.listOf(new Triple(VibrationEffect.Composition.PRIMITIVE_TICK, intensity, 0));
        } else if (ordinal == 2) {
            // Multi-step kinds scale intensity per step. For example, with intensity 0.5, OPEN
            // becomes a rise at 0.4 and a click at 0.3 whose third value is 20.
            primitives = CollectionsKt.listOf(new Triple[]{new Triple(riseOrClick, 0.8f * intensity, 0), new Triple(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.6f * intensity, 20)});
        } else if (ordinal == 3) {
            primitives = CollectionsKt.listOf(new Triple(fallOrTick, 0.8f * intensity, 0));
        } else if (ordinal == 4) {
            primitives = CollectionsKt.listOf(new Triple[]{new Triple(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.7f * intensity, 0), new Triple(VibrationEffect.Composition.PRIMITIVE_CLICK, intensity, 90)});
        } else if (ordinal == 5) {
            // ERROR plays the thud primitive twice, the second at 70 percent; before S both steps
            // are clicks.
            primitives = CollectionsKt.listOf(new Triple[]{new Triple(thudOrClick, intensity, 0), new Triple(thudOrClick, 0.7f * intensity, 110)});
        } else {
            throw new NoWhenBranchMatchedException();
        }

        // Collect the distinct primitive ids to check device support before composing
        List allIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(primitives, 10));
        Iterator primitiveIterator = primitives.iterator();
        while (primitiveIterator.hasNext()) {
            allIds.add(Integer.valueOf(((Integer) ((Triple) primitiveIterator.next()).getFirst()).intValue()));
        }
        // LinkedHashSet drops duplicates but keeps first-seen order. For SUCCESS, the two CLICK
        // entries collapse to one id.
        Collection distinctIds = CollectionsKt.toList(new LinkedHashSet(allIds));
        ids = new int[distinctIds.size()];
        int i = 0;
        Iterator idIterator = distinctIds.iterator();
        while (idIterator.hasNext()) {
            ids[i] = ((Number) idIterator.next()).intValue();
            i++;
        }
        // arePrimitivesSupported checked only click and tick, so the rise, fall and thud
        // primitives are checked here per kind.
        if (!vibrator.areAllPrimitivesSupported(Arrays.copyOf(ids, ids.length))) {
            return null;
        }
        VibrationEffect.Composition composition = VibrationEffect.startComposition();
        Intrinsics.checkNotNullExpressionValue(composition, "startComposition(...)");
        for (Triple primitive : primitives) {
            // Scales are clamped to 0..1, so for example a product of 1.3 is passed as 1.0.
            WindowUtils.addPrimitive(composition, ((Integer) primitive.getFirst()).intValue(), RangesKt.coerceIn(((Float) primitive.getSecond()).floatValue(), 0.0f, 1.0f), ((Integer) primitive.getThird()).intValue());
        }
        return composition.compose();
    }

    /**
     * Mode ordinal 0 tries primitives, then effects, then SIMPLE. Ordinals 1 and 2 try only
     * effects or only primitives respectively, and ordinal 3 always gives SIMPLE.
     */
    public static final HapticMode getSupportLevel() {
        Vibrator device = vibrator;
        if (device == null) {
            return HapticMode.SIMPLE;
        }
        int ordinal = mode.ordinal();
        if (ordinal == 0) {
            return arePrimitivesSupported(device) ?
                    HapticMode.PRIMITIVES :
                    areEffectsSupported(device)
                            ?
                            HapticMode.EFFECTS : HapticMode.SIMPLE;
        } else if (ordinal == 1) {
            return areEffectsSupported(device) ?
                    HapticMode.EFFECTS :
                    HapticMode.SIMPLE;
        } else if (ordinal == 2) {
            return arePrimitivesSupported(device) ?
                    HapticMode.PRIMITIVES :
                    HapticMode.SIMPLE;
        } else if (ordinal == 3) {
            return HapticMode.SIMPLE;
        } else {
            throw new NoWhenBranchMatchedException();
        }
    }

    public static void attachFeedback(View view, HapticKind hapticKind) {
        Intrinsics.checkNotNullParameter(hapticKind, "kind");
        // A view holds only one touch listener, so this replaces any listener set on it earlier.
        view.setOnTouchListener(new HapticTouchListener(hapticKind));
    }

    public static void attachTapFeedback(View view) {
        attachFeedback(view, HapticKind.TAP);
    }

    /**
     * Gives up silently when there is no vibrator, the device cannot vibrate, or the intensity
     * amplitude is zero or less.
     */
    public static void performFeedback(HapticKind kind) {
        Intrinsics.checkNotNullParameter(kind, "kind");
        Vibrator device = vibrator;
        if (device == null) {
            return;
        }
        float amplitude = intensity.amplitude;
        if (amplitude <= 0.0f || !device.hasVibrator()) {
            return;
        }
        // Any exception while building or playing the effect is swallowed, so a feedback failure
        // never propagates into the touch handling that triggered it.
        try {
            VibrationEffect effect;
            int ordinal = getSupportLevel().ordinal();
            // On the predefined-effect level, intensity ordinal filters kinds: 0 plays nothing, 1
            // plays only OPEN, CLOSE, SUCCESS and ERROR, 2 plays all but TICK, and 3 plays every
            // kind.
            if (ordinal == 1) {
                int intensityOrdinal = intensity.ordinal();
                if (intensityOrdinal == 0) {
                    return;
                }
                if (intensityOrdinal != 1) {
                    if (intensityOrdinal == 2) {
                        if (kind == HapticKind.TICK) {
                            return;
                        }
                    } else if (intensityOrdinal != 3) {
                        throw new NoWhenBranchMatchedException();
                    }
                } else if (kind != HapticKind.OPEN && kind != HapticKind.CLOSE && kind != HapticKind.SUCCESS && kind != HapticKind.ERROR) {
                    return;
                }
                // If this check fails, the one-shot effect below is used instead.
                if (!areEffectsSupported(device)) {
                    effect = null;
                } else {
                    int effectId;
                    int kindOrdinal = kind.ordinal();
                    if (kindOrdinal == 0) {
                        effectId = VibrationEffect.EFFECT_CLICK;
                    } else if (kindOrdinal == 1) {
                        effectId = VibrationEffect.EFFECT_TICK;
                    } else if (kindOrdinal == 2) {
                        // OPEN is a double click only at STRONG intensity and a single click
                        // otherwise.
                        effectId = intensity != HapticIntensity.STRONG ? VibrationEffect.EFFECT_CLICK : VibrationEffect.EFFECT_DOUBLE_CLICK;
                    } else if (kindOrdinal == 3) {
                        effectId = VibrationEffect.EFFECT_TICK;
                    } else if (kindOrdinal == 4 || kindOrdinal == 5) {
                        effectId = VibrationEffect.EFFECT_DOUBLE_CLICK;
                    } else {
                        throw new NoWhenBranchMatchedException();
                    }
                    effect = VibrationEffect.createPredefined(effectId);
                }
                if (effect == null) {
                    effect = createOneShotEffect(device, kind, amplitude);
                }
            } else if (ordinal != 2) {
                effect = createOneShotEffect(device, kind, amplitude);
            } else {
                effect = createComposition(device, kind, amplitude);
                // A null composition means an unsupported primitive, so the one-shot effect is
                // used.
                if (effect == null) {
                    effect = createOneShotEffect(device, kind, amplitude);
                }
            }
            device.vibrate(effect);
        } catch (Exception unused) {
        }
    }

    public static boolean areEffectsSupported(Vibrator vibrator) {
        // Needs Android 11 (R) and a YES answer for every id in effectIds; an unknown answer
        // counts as unsupported.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && vibrator.areAllEffectsSupported(Arrays.copyOf(effectIds, effectIds.length)) == Vibrator.VIBRATION_EFFECT_SUPPORT_YES;
    }

    public static boolean arePrimitivesSupported(Vibrator vibrator) {
        // Only click and tick are checked here; createComposition checks the other primitives each
        // kind needs.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && vibrator.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_CLICK, VibrationEffect.Composition.PRIMITIVE_TICK);
    }

    public static VibrationEffect createOneShotEffect(Vibrator vibrator, HapticKind kind, float amplitude) {
        // With amplitude control, the amplitude maps into 1..255; for example 0.5 gives 127 and
        // zero or less gives 1. Otherwise the platform default amplitude is used.
        int amplitudeFactor = vibrator.hasAmplitudeControl() ? RangesKt.coerceIn((int) (amplitude * 255), 1, 255) : VibrationEffect.DEFAULT_AMPLITUDE;
        int ordinal = kind.ordinal();
        VibrationEffect vibrationEffect;
        if (ordinal == 0) {
            vibrationEffect = VibrationEffect.createOneShot(12L, amplitudeFactor);
            Intrinsics.checkNotNullExpressionValue(vibrationEffect, "createOneShot(...)");
        } else if (ordinal == 1) {
            // TICK lasts 6 ms at 60 percent of the amplitude, so 127 gives 76; the result is kept
            // at least 1.
            int scaled = (int) (((float) amplitudeFactor) * 0.6f);
            vibrationEffect = VibrationEffect.createOneShot(6L, scaled >= 1 ? scaled : 1);
            Intrinsics.checkNotNullExpressionValue(vibrationEffect, "createOneShot(...)");
        } else if (ordinal == 2) {
            vibrationEffect = VibrationEffect.createOneShot(18L, amplitudeFactor);
            Intrinsics.checkNotNullExpressionValue(vibrationEffect, "createOneShot(...)");
        } else if (ordinal == 3) {
            int scaled = (int) (((float) amplitudeFactor) * 0.7f);
            vibrationEffect = VibrationEffect.createOneShot(10L, scaled >= 1 ? scaled : 1);
            Intrinsics.checkNotNullExpressionValue(vibrationEffect, "createOneShot(...)");
        } else if (ordinal == 4) {
            // Waveforms alternate off and on segments without repeating: SUCCESS is 12 ms on, 80
            // off and 14 on.
            vibrationEffect = VibrationEffect.createWaveform(new long[]{0, 12, 80, 14}, new int[]{0, amplitudeFactor, 0, amplitudeFactor}, -1);
            Intrinsics.checkNotNullExpressionValue(vibrationEffect, "createWaveform(...)");
        } else if (ordinal == 5) {
            // ERROR is longer: 30 ms on, 90 off and 30 on.
            vibrationEffect = VibrationEffect.createWaveform(new long[]{0, 30, 90, 30}, new int[]{0, amplitudeFactor, 0, amplitudeFactor}, -1);
            Intrinsics.checkNotNullExpressionValue(vibrationEffect, "createWaveform(...)");
        } else {
            throw new NoWhenBranchMatchedException();
        }
        return vibrationEffect;
    }
}
