/*
 * A FrameLayout that draws gradient bands over the top and bottom of its children after they are
 * drawn. Each band setter, setDissolve and every size change rebuild both shaders in updateShaders
 * and invalidate, so the bands follow changes in height, band size and mode. In dissolve mode,
 * drawing goes through an offscreen layer where the bands erase content. Otherwise the bands paint
 * the surface colour, and one-pixel border lines are drawn at both edges when borderColor is not
 * 0.
 */
package app.sync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.widget.FrameLayout;

/**
 * Wraps its child with bands at the top and bottom edge: a fade of the surface colour over the
 * content with a border line at the edge, or, when dissolving, the content itself fading out.
 */
public final class EdgeBandLayout extends FrameLayout {
    public final int surfaceColor;
    public final int borderColor;
    private int topBand;
    private int bottomBand;
    private boolean dissolve;
    private final Paint topPaint = new Paint();
    private final Paint bottomPaint = new Paint();
    private final Paint borderPaint = new Paint();

    public EdgeBandLayout(Context context, int surfaceColor, int borderColor) {
        super(context);
        this.surfaceColor = surfaceColor;
        this.borderColor = borderColor;
        borderPaint.setColor(borderColor);
    }

    public void setTopBand(int px) {
        topBand = px;
        updateShaders();
    }

    public void setBottomBand(int px) {
        bottomBand = px;
        updateShaders();
    }

    public void setDissolve(boolean dissolve) {
        this.dissolve = dissolve;
        updateShaders();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShaders();
    }

    private void updateShaders() {
        int h = getHeight();
        // Dissolving erases the content by the band's alpha; otherwise the surface colour is laid over it.
        int edge = dissolve ? 0xFF000000 : surfaceColor;
        // clear keeps edge's RGB at alpha 0, so each gradient fades from the opaque edge to fully
        // transparent without a shift of colour.
        int clear = edge & 0x00FFFFFF;
        PorterDuffXfermode mode = dissolve ? new PorterDuffXfermode(PorterDuff.Mode.DST_OUT) : null;
        topPaint.setXfermode(mode);
        bottomPaint.setXfermode(mode);
        // Math.max(..., 1) keeps a band of 0 from making a zero-length gradient. dispatchDraw
        // skips zero bands anyway.
        topPaint.setShader(new LinearGradient(0f, 0f, 0f, Math.max(topBand, 1), edge, clear, Shader.TileMode.CLAMP));
        bottomPaint.setShader(new LinearGradient(0f, h, 0f, h - Math.max(bottomBand, 1), edge, clear, Shader.TileMode.CLAMP));
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // saveLayer never returns a negative count, so -1 marks the non-dissolve path. DST_OUT
        // then erases only within this layer, not what lies behind the view.
        int saved = dissolve ? canvas.saveLayer(0f, 0f, w, h, null) : -1;
        super.dispatchDraw(canvas);
        if (topBand > 0) {
            canvas.drawRect(0f, 0f, w, topBand, topPaint);
        }
        if (bottomBand > 0) {
            canvas.drawRect(0f, h - bottomBand, w, h, bottomPaint);
        }
        if (saved >= 0) {
            canvas.restoreToCount(saved);
        } else if (borderColor != 0) {
            canvas.drawRect(0f, 0f, w, 1f, borderPaint);
            canvas.drawRect(0f, h - 1f, w, h, borderPaint);
        }
    }
}
