/*
 * Draws one app row straight onto a Canvas, with no child views. setRow stores an AppRow, builds
 * the accessibility description from it and invalidates. onMeasure fixes the height from the
 * font-scale growth factor, and onSizeChanged derives the bounds that onDraw lays everything out
 * against. onDraw branches on the row's three-state installed flag (null, true, false) to pick the
 * status text and colour. The paints are shared across draw steps, so each colour or size is set
 * just before its use rather than once at construction.
 */
package app.shelf;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

import app.sync.CardDrawable;
import app.sync.Palette;


import io.github.xtratter.appshelf.R;

import java.util.Locale;


/** A single app row: icon, title, package name, status, chip and note. */
public final class AppRowView extends View {
    /**
     * Stays null until a row is assigned; onDraw returns early and draws nothing, not even the
     * background, while it is null.
     */
    public AppRow row;
    /**
     * Converts dp to pixels through Palette for this view's context; every layout distance in
     * onDraw, onMeasure and onSizeChanged goes through it.
     */
    public final float dpToPx(float dp) {
        return Palette.dpToPx(getContext(), dp);
    }

    public final CardDrawable chevron = new CardDrawable(22.0f, 0, 12, getContext());
    public final RectF bounds = new RectF();
    /**
     * Horizontal margin on each side of bounds; field initializers run after super(ctx), so
     * getContext() already works here.
     */
    public final float inset = dpToPx(12f);

    public final Paint titlePaint;
    public final Paint subtitlePaint;
    public final Paint statusPaint;
    public final Paint detailPaint;
    public final Paint badgePaint;
    /**
     * Anti-aliased, for smooth circles and rounded paths.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Icons scaled into iconRect are filtered.
     */
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Side of the square icon in whole pixels (44dp truncated); it also sets the placeholder
     * circle's diameter and the position of the selection badge.
     */
    public final int iconSize;
    public final Rect iconRect = new Rect();
    public final RectF chipRect = new RectF();
    /** Cards grow with the font scale. */
    private final float getGrow() {
        float scale = RangesKt.coerceIn(getContext().getResources().getConfiguration().fontScale, 1.0f, 1.8f);
        // The clamped scale becomes a milder factor: fontScale 1.5 gives (1.5 − 1) × 0.7 + 1 =
        // 1.35, and the clamp to 1.0–1.8 keeps the result between 1.0 and 1.56.
        return (scale - 1f) * 0.7f + 1f;
    }

    /** Rounded background of the row. */
    public final Path path = new Path();
    public final RectF drawRect = new RectF();

    public AppRowView(Context ctx) {
        super(ctx);
        titlePaint = UpdateManager.textPaint(ctx, 16f, Palette.mediumTypeface, Palette.textColor);
        subtitlePaint = UpdateManager.textPaint(ctx, 12.5f, Palette.regularTypeface, Palette.secondaryTextColor);
        // The local is first the right-aligned status paint, then reassigned at 74 to the 11.5
        // chip and note paint; only that second paint lands in the detailPaint field.
        Paint detailPaint = UpdateManager.textPaint(ctx, 12f, Palette.regularTypeface, Palette.hintColor);
        detailPaint.setTextAlign(Paint.Align.RIGHT);
        statusPaint = detailPaint;
        detailPaint = UpdateManager.textPaint(ctx, 11.5f, Palette.mediumTypeface, Palette.textColor);
        this.detailPaint = detailPaint;
        Paint badge = UpdateManager.textPaint(ctx, 18f, Palette.mediumTypeface, Palette.textColor);
        badge.setTextAlign(Paint.Align.CENTER);
        badgePaint = badge;
        iconSize = (int) dpToPx(44f);
    }

    /** Draws the rounded background, selection tint, icon, texts, chip and note. */
    @Override
    public final void onDraw(final Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "c");
        final AppRow row = this.row;
        if (row == null) {
            return;
        }
        // The first and last rows of a group leave a 4dp gap at their outer edge and 1dp
        // elsewhere, so middle rows sit nearly flush against each other.
        drawRect.set(bounds.left, row.first ? dpToPx(4) : dpToPx(1),
                bounds.right, getHeight() - (row.last ? dpToPx(4) : dpToPx(1)));
        // Outer corners of a group get 26dp and inner ones 6dp; a row that is both first and last
        // is rounded 26dp all round.
        float topRadius = row.first ? dpToPx(26f) : dpToPx(6f);
        float bottomRadius = row.last ? dpToPx(26f) : dpToPx(6f);
        Intrinsics.checkNotNullParameter(path, "path");
        path.reset();
        // The array holds x/y radius pairs clockwise from top-left, so the first four values round
        // the top corners and the last four round the bottom.
        path.addRoundRect(drawRect, new float[]{topRadius, topRadius, topRadius, topRadius, bottomRadius, bottomRadius, bottomRadius, bottomRadius}, Path.Direction.CW);
        Paint fillPaint = this.fillPaint;
        fillPaint.setColor(Palette.dimText);
        canvas.drawPath(path, fillPaint);
        // The tint is painted over the base fill, so the accent at 22% opacity blends with it
        // instead of replacing it.
        if (row.selected) {
            fillPaint.setColor(Palette.withOpacity(Palette.accentColor, 0.22f));
            canvas.drawPath(path, fillPaint);
        }
        float contentX = bounds.left + dpToPx(14f);
        float iconY = bounds.centerY() - iconSize / 2f;
        // No icon lookup is made for rows known to be missing (installed FALSE); for those, or
        // when IconCache returns null, the letter placeholder below is drawn.
        Bitmap bitmap = Boolean.FALSE.equals(row.installed) ? null : IconCache.loadIcon(getContext(), row.app.packageName, iconSize, new ActionThunk(0, this));
        Paint badge = this.badgePaint;
        String label = row.app.label;
        if (bitmap != null) {
            int iconLeft = (int) contentX;
            int iconTop = (int) iconY;
            Rect rect = iconRect;
            rect.set(iconLeft, iconTop, iconLeft + iconSize, iconTop + iconSize);
            canvas.drawBitmap(bitmap, null, rect, bitmapPaint);
        } else {
            // The placeholder circle takes the install source's colour, fainter at 35% for a
            // missing app than the 55% used otherwise.
            fillPaint.setColor(Palette.withOpacity(row.app.resolveInstallSource().color, Boolean.FALSE.equals(row.installed) ? 0.35f : 0.55f));
            canvas.drawCircle(contentX + iconSize / 2f, bounds.centerY(), iconSize / 2f, fillPaint);
            badge.setColor(Palette.textColor);
            // Uses the first character of the trimmed label, uppercased with Locale.ROOT so the
            // device locale does not change it; a blank label yields an empty string and no
            // letter.
            String initial = StringsKt.take(StringsKt.trim(label).toString(), 1).toUpperCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(initial, "toUpperCase(...)");
            // Centres the glyph vertically: ascent is negative, so with ascent −20 and descent 5
            // the baseline lands 7.5px below centerY.
            canvas.drawText(initial, contentX + iconSize / 2f, bounds.centerY() - (badge.ascent() + badge.descent()) / 2f, badge);
        }
        if (row.selected) {
            // The badge centre is the icon's bottom-right corner pulled 4dp inward, and its radius
            // of 10dp makes it overlap the icon edge.
            float cx = (contentX + iconSize) - dpToPx(4f);
            float cy = (iconY + iconSize) - dpToPx(4f);
            fillPaint.setColor(Palette.accentColor);
            canvas.drawCircle(cx, cy, dpToPx(10f), fillPaint);
            badge.setColor(Palette.onAccentColor);
            // badgePaint is shared with the initial letter, so its size is saved, set to 12sp
            // for the tick and restored after.
            float textSize = badge.getTextSize();
            Context context = getContext();
            Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
            badge.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, context.getResources().getDisplayMetrics()));
            canvas.drawText("✓", cx, cy - (badge.ascent() + badge.descent()) / 2f, badge);
            badge.setTextSize(textSize);
        }
        float textX = contentX + iconSize + dpToPx(14f);
        // Status and version texts are right-aligned, so this x is their right edge, 16dp inside
        // bounds.
        float statusRight = bounds.right - dpToPx(16f);
        Paint status = this.statusPaint;
        String version = row.app.versionName;
        String updateVersion = row.updateVersion;
        String text;
        // Null installed shows "current → update" in accent when an update exists, else statusText
        // in hint colour; TRUE shows the installed string in info colour; FALSE shows missingText
        // with " ›", or the default missing string, in accent.
        if (row.installed == null) {
            if (updateVersion != null) {
                text = UpdateManager.shortVersion(version) + " → " + updateVersion;
                status.setColor(Palette.accentColor);
            } else {
                status.setColor(Palette.hintColor);
                text = row.statusText;
            }
        } else if (row.installed.equals(Boolean.TRUE)) {
            text = getContext().getString(R.string.st_installed);
            status.setColor(Palette.infoColor);
        } else {
            if (!row.installed.equals(Boolean.FALSE)) {
                throw new NoWhenBranchMatchedException();
            }
            String missingText = row.missingText;
            if (missingText != null) {
                text = missingText + " ›";
            } else {
                text = getContext().getString(R.string.st_missing);
                Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
            }
            status.setColor(Palette.accentColor);
        }
        float grow = getGrow();
        // Shared baseline of title and status, 26dp below bounds.top and scaled by grow so larger
        // fonts still fit.
        float titleY = bounds.top + (dpToPx(26f) * grow);
        canvas.drawText(text, statusRight, titleY, statusPaint);
        // The title loses the status width plus a 10dp gap; an empty status costs nothing.
        // Example: a 60px status and 10dp = 30px leave the title 90px less room.
        float statusWidth = text.length() == 0 ? 0f : statusPaint.measureText(text) + dpToPx(10f);
        Paint title = this.titlePaint;
        // Missing apps get a dimmer title colour.
        title.setColor(Intrinsics.areEqual(row.installed, Boolean.FALSE) ? Palette.secondaryTextColor : Palette.textColor);
        canvas.drawText(UpdateManager.ellipsize(title, row.app.label, statusRight - textX - statusWidth), textX, titleY, titlePaint);
        // The version line is blank when the status already shows "old → new" (update known and
        // installed null), so the version is not shown twice.
        String versionLabel = (row.updateVersion != null && row.installed == null) ? "" : UpdateManager.shortVersion(version);
        float versionWidth = versionLabel.length() == 0 ? 0f : statusPaint.measureText(versionLabel) + dpToPx(10f);
        if (versionLabel.length() > 0) {
            // The status text is already drawn, so recolouring the shared paint here does not
            // change it; the next onDraw sets its colour again.
            statusPaint.setColor(Palette.hintColor);
            canvas.drawText(versionLabel, statusRight, titleY + (dpToPx(19f) * grow), statusPaint);
        }
        Paint subtitle = this.subtitlePaint;
        // Package name on the second baseline, 19dp × grow lower, with its width reduced by the
        // version label plus gap.
        canvas.drawText(UpdateManager.ellipsize(subtitle, row.app.packageName, statusRight - textX - versionWidth), textX, titleY + (dpToPx(19f) * grow), subtitlePaint);
        float chipTop = titleY + (dpToPx(28f) * grow);
        float chipHeight = dpToPx(20f) * grow;
        Paint detailPaint = this.detailPaint;
        String note = row.note;
        // The 28dp taken off leaves room for the dot and padding. The chip runs from textX to the
        // text width + 26dp: the text starts 18dp in after the dot at 10dp, which leaves 8dp on
        // the right.
        String chipText = UpdateManager.ellipsize(detailPaint, row.chipLabel, statusRight - textX - dpToPx(28f));
        float chipTextWidth = detailPaint.measureText(chipText);
        RectF chip = chipRect;
        chip.set(textX, chipTop, chipTextWidth + dpToPx(26f) + textX, chipTop + chipHeight);
        // Chip background at 14% of the source colour on light themes and 20% on dark ones; a
        // radius of half the height makes it a pill.
        fillPaint.setColor(Palette.withOpacity(row.app.resolveInstallSource().color, Palette.isLightTheme ? 0.14f : 0.2f));
        canvas.drawRoundRect(chip, chipHeight / 2f, chipHeight / 2f, fillPaint);
        fillPaint.setColor(row.app.resolveInstallSource().color);
        canvas.drawCircle(textX + dpToPx(10f), chip.centerY(), dpToPx(3.5f), fillPaint);
        detailPaint.setColor(Palette.textColor);
        canvas.drawText(chipText, textX + dpToPx(18f), chip.centerY() - (detailPaint.ascent() + detailPaint.descent()) / 2f, detailPaint);
        // The note is drawn only if it is non-empty and more than 40dp remain right of the chip;
        // newlines become spaces so it fits on one line.
        if (note.length() > 0) {
            float noteX = chip.right + dpToPx(10f);
            float noteWidth = statusRight - noteX;
            if (noteWidth > dpToPx(40f)) {
                detailPaint.setColor(Palette.hintColor);
                canvas.drawText(UpdateManager.ellipsize(detailPaint, "✎ " + StringsKt.replace(note, '\n', ' ', false), noteWidth), noteX, chip.centerY() - (detailPaint.ascent() + detailPaint.descent()) / 2f, detailPaint);
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec's width size whatever its mode, and a height of 84dp × grow, e.g. 113.4dp
        // at factor 1.35.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), (int) (dpToPx(84f) * getGrow()));
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // bounds is inset 12dp horizontally and 4dp vertically; icon and text positions use it,
        // while the background uses drawRect with its own vertical gaps.
        bounds.set(inset, dpToPx(4f), w - inset, h - dpToPx(4f));
        int left = (int) bounds.left;
        int top = (int) bounds.top;
        int right = (int) bounds.right;
        chevron.setBounds(left, top, right, (int) bounds.bottom);
    }

    public final AppRow getRow() {
        return this.row;
    }

    public final void setRow(AppRow value) {
        this.row = value;
        // Joins the non-null parts with ", " and no limit: label, version unless blank, chip
        // label, "→ update" if present, note unless blank. Example: "Clock, 1.0, Store, → 1.1".
        setContentDescription(value == null ? null : CollectionsKt.joinToString(ArraysKt.filterNotNull(new String[]{value.app.label, StringsKt.isBlank(value.app.versionName) ? null : value.app.versionName, value.chipLabel,
                value.updateVersion != null ? "→ " + value.updateVersion : null, StringsKt.isBlank(value.note) ? null : value.note}), ", ", "", "", -1, "...", null));
        // Schedules a redraw so onDraw picks up the new row.
        invalidate();
    }
}
