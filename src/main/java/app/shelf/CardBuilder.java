/*
 * Builds styled, unattached views for card-like content inside a MainActivity: text labels,
 * single-line inputs, vertical card containers and pill-shaped chip buttons. Every dp size is
 * turned into pixels with the screen density read once in the constructor. paramsWithTopMargin
 * supplies full-width layout params that space these views apart when they are added to a card.
 * The static helpers take the builder explicitly. textWithDefaults fills in size, color and
 * padding according to flag bits before calling createText, and chipButton routes its click
 * through a ClickAction2 that holds the builder and the click function.
 */
package app.shelf;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sync.CardDrawable;
import app.sync.Palette;
import io.github.xtratter.appshelf.MainActivity;

public final class CardBuilder {

    public final MainActivity activity;

    public final Function0 busy;

    /**
     * Pixels per dp, read once; each dp value below is multiplied by it and truncated to int, e.g.
     * 14 dp at density 2.625 gives 36 px.
     */
    public final float density;

    public CardBuilder(
        MainActivity activity,
        Function0 busy
    ) {
        Intrinsics.checkNotNullParameter(activity, "a");
        Intrinsics.checkNotNullParameter(busy, "busy");
        this.activity = activity;
        this.busy = busy;
        this.density = activity.getResources()
            .getDisplayMetrics().density;
    }

    /**
     * vPad is the top padding in dp while the bottom padding is fixed at 4 dp; size is in sp, the
     * default unit of setTextSize.
     */
    public final TextView createText(
        String text,
        float size,
        int color,
        float vPad
    ) {
        Intrinsics.checkNotNullParameter(text, "text");
        MainActivity activity = this.activity;
        float density = this.density;
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        // Line height is 1.1 times normal, with no extra spacing added.
        view.setLineSpacing(0.0f, 1.1f);
        view.setPadding(
            0,
            (int) (vPad * density),
            0,
            (int) (4.0f * density)
        );
        return view;
    }

    /**
     * hint is a string resource id; inputType takes InputType flags directly, and setMaxLines(1)
     * keeps the field to one visible line.
     */
    public final EditText createInput(
        int hint,
        int inputType,
        String value
    ) {
        Intrinsics.checkNotNullParameter(value, "value");
        MainActivity activity = this.activity;
        float density = this.density;
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setText(value);
        input.setHintTextColor(Palette.hintColor);
        input.setTextColor(Palette.textColor);
        input.setTextSize(15.0f);
        input.setMaxLines(1);
        input.setInputType(inputType);
        // Uses a CardDrawable over Palette.withAlphaByte(16), the same background NoteDialogClick
        // gives its note editor.
        input.setBackground(
            new CardDrawable(
                16.0f,
                Palette.withAlphaByte(
                    16
                ),
                8,
                activity
            )
        );
        input.setPadding(
            (int) (14.0f * density),
            (int) (10.0f * density),
            (int) (14.0f * density),
            (int) (10.0f * density)
        );
        return input;
    }

    /**
     * Vertical container with 14 dp side padding and 12 dp top and bottom padding; children stack
     * in the order they are added.
     */
    public final LinearLayout createCard() {
        LinearLayout layout = new LinearLayout(
            this.activity
        );
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackground(
            new CardDrawable(
                18.0f,
                0,
                12,
                this.activity
            )
        );
        int sidePad = (int) (14.0f * this.density);
        int verticalPad = (int) (12.0f * this.density);
        layout.setPadding(sidePad, verticalPad, sidePad, verticalPad);
        return layout;
    }

    /**
     * Full width and content height; only the top margin is set, e.g. 8 dp at density 3 gives 24
     * px.
     */
    public final LinearLayout.LayoutParams paramsWithTopMargin(
        float marginDp
    ) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.topMargin = (int) (marginDp * this.density);
        return lp;
    }

    // Bits in flags mark the arguments that fall back to their defaults.
    public static TextView textWithDefaults(
        CardBuilder builder,
        String text,
        float size,
        int color,
        float vPad,
        int flags
    ) {
        // Bit 1 is never tested, so text is always used as passed; bits 2, 4 and 8 replace size
        // with 13.5 sp, color with secondaryTextColor and vPad with 0. For example, flags 6 uses
        // the default size and color but keeps the given vPad.
        if ((flags & 2) != 0) size = 13.5f;
        if ((flags & 4) != 0) color = Palette.secondaryTextColor;
        if ((flags & 8) != 0) vPad = 0.0f;
        return builder.createText(
            text, size, color, vPad
        );
    }

    /**
     * Builds a centered, single-line chip in the accent color; auto-sizing between 11 and 15 sp in
     * 1 sp steps takes over from the 14.5 sp starting size.
     */
    public static TextView chipButton(
        CardBuilder builder, String text, Function0 click
    ) {
        final MainActivity activity = builder.activity;
        float density = builder.density;
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(14.5f);
        tv.setTypeface(Palette.mediumTypeface);
        tv.setMaxLines(1);
        tv.setAutoSizeTextTypeUniformWithConfiguration(
            11, 15, 1, TypedValue.COMPLEX_UNIT_SP
        );
        // Only horizontal padding is set; the height comes from whatever layout params the caller
        // gives.
        int pad = (int) (12.0f * density);
        tv.setPadding(pad, 0, pad, 0);
        tv.setTextColor(Palette.accentColor);
        // The fill is accentColor at 12% opacity and the stroke at 30%. The text uses it fully
        // opaque.
        int fillColor = Palette.withOpacity(
            Palette.accentColor, 0.12f
        );
        int strokeColor = Palette.withOpacity(
            Palette.accentColor, 0.30f
        );
        tv.setBackground(
            UpdateManager.pill(
                activity, fillColor, strokeColor
            )
        );
        // The ripple is set as the foreground, so it draws over the pill background instead of
        // replacing it.
        tv.setForeground(
            UpdateManager.rippleBackground(
                activity, 100.0f
            )
        );
        // The click function is not attached directly; it goes through ClickAction2 mode 2
        // together with the builder.
        tv.setOnClickListener(
            new ClickAction2(
                builder, click, 2
            )
        );
        return tv;
    }
}
