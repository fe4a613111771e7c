/*
 * Supplies an opaque backdrop built from Palette colors. onBoundsChange renders the glows once
 * into cachedBitmap, and draw only copies that bitmap into the bounds. Before any non-empty bounds
 * arrive, draw falls back to a flat Palette.backgroundColor.
 */
package app.sync;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Background of four radial glows over backgroundColor. It is rendered at quarter size on each bounds
 * change and scaled up with bitmap filtering.
 */
public final class GradientBackgroundDrawable extends Drawable {
    /**
     * Null until the first non-empty bounds change; an empty bounds change keeps the previous
     * bitmap.
     */
    public Bitmap cachedBitmap;
    /**
     * Shared by all four glows; drawGlow swaps its shader before each circle.
     */
    public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Each glow fades from the color at the given opacity at its center to fully transparent at
     * radius r. Example: scale 1 and alpha 0.42 give alpha byte 107.
     */
    public static final void drawGlow(GradientBackgroundDrawable drawable, Canvas canvas, float cx, float cy, float r, int color, float alpha) {
        drawable.circlePaint.setShader(new RadialGradient(cx, cy, r, Palette.withOpacity(color, alpha), Palette.withOpacity(color, 0.0f), Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, drawable.circlePaint);
    }

    @Override
    public final void draw(Canvas canvas) {
        Bitmap bmp = this.cachedBitmap;
        if (bmp == null) {
            canvas.drawColor(Palette.backgroundColor);
        } else {
            // A null source rect stretches the whole small bitmap over the bounds, and the filter
            // flag smooths the fourfold upscale.
            canvas.drawBitmap(bmp, null, getBounds(), this.bitmapPaint);
        }
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public final int getOpacity() {
        // Both paths paint every pixel.
        return PixelFormat.OPAQUE;
    }

    // Renders the glow background at quarter resolution; draw() scales it up
    @Override
    public final void onBoundsChange(Rect bounds) {
        if (!bounds.isEmpty()) {
            float w = ((float) bounds.width()) / 4.0f;
            float h = ((float) bounds.height()) / 4.0f;
            // Each side is at least one pixel, so 3x400 bounds still get a 1x100 bitmap; glow
            // positions keep using the unrounded w and h.
            Bitmap bitmap = Bitmap.createBitmap(((int) w) < 1 ? 1 : (int) w, ((int) h) < 1 ? 1 : (int) h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Palette.backgroundColor);
            int[] palette = Palette.gradientPalette;
            int firstColor = palette[0];
            int secondColor = palette[1];
            int thirdColor = palette[2];
            float scale = Palette.gradientScale;
            // Glows paint in order, so later ones cover earlier ones. The second glow sits on the
            // right edge, and the fourth's center lies just below the bottom.
            drawGlow(this, canvas, w * 0.05f, h * 0.08f, w * 0.95f, firstColor, scale * 0.42f);
            drawGlow(this, canvas, 1.0f * w, h * 0.38f, w * 0.85f, secondColor, scale * 0.3f);
            drawGlow(this, canvas, w * 0.1f, h * 0.78f, w * 0.9f, thirdColor, scale * 0.22f);
            drawGlow(this, canvas, w * 0.9f, h * 1.02f, w * 0.7f, firstColor, scale * 0.25f);
            this.cachedBitmap = bitmap;
        }
    }
}
