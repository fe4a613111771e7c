/*
 * Draws a rounded card background with a radius given in dp and colors taken from Palette's shared
 * theme fields. The constructor fixes the fill color, the radius and a one-dp stroke width.
 * onBoundsChange then sizes the drawing rectangle and rebuilds the gradient shaders, and draw
 * paints that rectangle. Because draw reads Palette.dimText and faintText on every call, rerunning
 * Palette.updatePalette shows up at the next redraw.
 */
package app.sync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class CardDrawable extends Drawable {
    public final int fillColor;
    public final Paint fillPaint;
    public final float radiusPx;
    public final boolean solidLayer;
    /**
     * One dp in pixels (the display density), used both as the stroke width and for the inset.
     */
    public final float strokePx;
    public final Paint strokePaint;
    public final Paint topPaint;
    /**
     * Bounds inset by half the stroke width; it stays empty until the first bounds change.
     */
    public final RectF rect;

    public CardDrawable(float radiusDp, int fillColor, int defaultsMask, Context ctx) {
        // Bit 4 of the mask selects the palette's outline color as fill
        if ((defaultsMask & 4) != 0) {
            fillColor = Palette.outlineColor;
        }
        this.fillColor = fillColor;
        this.solidLayer = true;
        this.radiusPx = Palette.dpToPx(ctx, radiusDp);
        this.strokePx = ctx.getResources().getDisplayMetrics().density;
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(fillColor);
        this.fillPaint = fill;
        this.topPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(ctx.getResources().getDisplayMetrics().density);
        this.strokePaint = stroke;
        this.rect = new RectF();
    }

    @Override
    public final void draw(Canvas canvas) {
        float radius = this.radiusPx;
        if (this.solidLayer) {
            // The outline color maps to dimText. Any other color whose unsigned alpha byte is 128
            // or more maps to faintText. Lower-alpha colors paint as given. Example: alpha byte
            // 200 gives faintText.
            this.fillPaint.setColor(this.fillColor == Palette.outlineColor ? Palette.dimText : this.fillColor >>> 24 >= 128 ? Palette.faintText : this.fillColor);
            canvas.drawRoundRect(this.rect, radius, radius, this.fillPaint);
            return;
        }
        canvas.drawRoundRect(this.rect, radius, radius, this.fillPaint);
        canvas.drawRoundRect(this.rect, radius, radius, this.topPaint);
        canvas.drawRoundRect(this.rect, radius, radius, this.strokePaint);
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public final int getOpacity() {
        // Translucent, because the rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final void onBoundsChange(Rect bounds) {
        this.rect.set(bounds);
        // Insetting by half the stroke keeps a stroke centered on the rect edge inside the bounds;
        // at density 3 the inset is 1.5px per side.
        this.rect.inset(this.strokePx / 2.0f, this.strokePx / 2.0f);
        float start = this.rect.top;
        // Vertical highlight fading out over the top 90dp
        this.topPaint.setShader(new LinearGradient(0.0f, this.rect.top, 0.0f, start + Math.min(this.rect.height(), 45.0f * 2.0f * this.strokePx), Palette.isLightTheme ? 1728053247 : 385875967, 16777215, Shader.TileMode.CLAMP));
        int[] baseCols = Palette.isLightTheme ? new int[]{-1, 301989888, 301989888, 520093696} : new int[]{1895825407, 318767103, 318767103, 1040187391};
        // Diagonal gradient from top-left to bottom-right, with the two middle stops sharing one
        // color.
        this.strokePaint.setShader(new LinearGradient(this.rect.left, this.rect.top, this.rect.right, this.rect.bottom, baseCols, new float[]{0.0f, 0.35f, 0.7f, 1.0f}, Shader.TileMode.CLAMP));
    }

    @Override
    public final void getOutline(Outline outline) {
        // The outline radius is capped at half the shorter side, so 200x40 bounds with a 30px
        // radius get 20px; it uses the full bounds, not the inset rect.
        outline.setRoundRect(getBounds(), Math.min(this.radiusPx, Math.min(((float) getBounds().height()) / 2.0f, ((float) getBounds().width()) / 2.0f)));
    }
}
