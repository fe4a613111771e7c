package app.shelf;

import kotlin.jvm.internal.Intrinsics;

import io.github.xtratter.appshelf.MainActivity;

public final class ResourceStringFn extends runtime.BoundReference implements functions.ResultListener {
    public final int kind;
    public ResourceStringFn(Object target, Class type, String name, String signature, int arity, int kind) {
        super(target, type, name, signature, arity); this.kind = kind;
    }
    @Override
    public final Object invoke(Object p0) {
        // Every kind value takes the same path and resolves the ResourceRef's labelRes through the
        // bound MainActivity receiver.
        switch (kind) {
            case 0: {
                // A null p0 passes the cast and is then rejected by checkParam; a non-ResourceRef
                // argument fails the cast first.
                ResourceRef p = (ResourceRef) p0;
                Intrinsics.checkNotNullParameter(p,
                        "p0");
                String label = ((MainActivity)this.receiver).getString(p.labelRes);
                Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
                return label;
            }
            default: {
                ResourceRef p = (ResourceRef) p0;
                Intrinsics.checkNotNullParameter(p,
                        "p0");
                String label = ((MainActivity)this.receiver).getString(p.labelRes);
                Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
                return label;
            }
        }
    }
}
