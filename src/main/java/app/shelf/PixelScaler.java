package app.shelf;

import k.l_2;
import l.a_2;
import l.e_2;
import l.f_2;

public final class PixelScaler extends e_2 implements l_2 {
    public final float scale;

    @Override
    public final Object b(Object v) {
        // Multiplies by scale and truncates toward zero, e.g. 10 at scale 2.75 gives 27.
        return (int) (((Number) v).floatValue() * scale);
    }

    public PixelScaler(float f) {
        super(a_2.a, f_2.class, "px", "show$px(FF)I", 0);
        this.scale = f;
    }
}
