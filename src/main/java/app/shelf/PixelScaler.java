/*
 * Kotlin function reference that multiplies a number by a fixed scale and truncates toward zero to
 * an int; e.g. scale 2.5 and value 3 give 7.
 */
package app.shelf;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.CallableReference;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class PixelScaler extends FunctionReferenceImpl implements Function1 {
    public final float scale;

    @Override
    public final Object invoke(Object v) {
        return (int) (((Number) v).floatValue() * scale);
    }

    public PixelScaler(float scale) {
        super(1, CallableReference.NO_RECEIVER, ShelfUtilKt.class, "px", "show$px(FF)I", 0);
        this.scale = scale;
    }
}
