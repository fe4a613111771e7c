package app.shelf;

import kotlin.Unit;

import android.widget.TextView;

import app.sync.HapticKind;
import app.sync.Haptics;
import app.sync.Palette;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import io.github.xtratter.appshelf.R;

import java.text.Collator;

/**
 * Marks a check as passed on a {@link TextView}, or compares apps by label with a
 * {@link Collator} and then by package name.
 */
public final class CheckResultHandler implements Function1, Function2 {

    /**
     * Holds a TextView for the one-argument invoke or a Collator for the two-argument one.
     * Calling the other one throws ClassCastException.
     */
    public final Object target;

    public CheckResultHandler(Object target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object result) {
        ((TextView) this.target).setTextColor(Palette.infoColor);
        ((TextView) this.target).setText(R.string.dav_check_ok);
        Haptics.performFeedback(HapticKind.SUCCESS);
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object left, Object right) {
        AppInfo first = (AppInfo) left;
        AppInfo second = (AppInfo) right;
        // Labels the collator treats as equal fall back to package name, which gives a consistent
        // order for apps with matching labels.
        Integer byLabel = Integer.valueOf(((Collator) this.target).compare(first.label, second.label));
        if (byLabel.intValue() == 0) {
            byLabel = null;
        }
        return Integer.valueOf(byLabel != null ? byLabel.intValue() : first.packageName.compareTo(second.packageName));
    }
}
