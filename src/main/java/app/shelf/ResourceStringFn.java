package app.shelf;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

import io.github.xtratter.appshelf.MainActivity;

public final class ResourceStringFn extends FunctionReferenceImpl implements Function1 {
    public final int kind;
    public ResourceStringFn(Object target, Class type, String name, String signature, int arity, int kind) {
        super(arity, target, type, name, signature, 0); this.kind = kind;
    }
    @Override
    public final Object invoke(Object p0) {
        // Every kind value takes the same path and resolves the InstallSource's labelRes through the
        // bound MainActivity receiver.
        switch (kind) {
            case 0: {
                // A null p0 passes the cast and is then rejected by checkNotNullParameter; a
                // non-InstallSource argument fails the cast first.
                InstallSource ref = (InstallSource) p0;
                Intrinsics.checkNotNullParameter(ref,
                        "p0");
                String label = ((MainActivity)this.receiver).getString(ref.labelRes);
                Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
                return label;
            }
            default: {
                InstallSource ref = (InstallSource) p0;
                Intrinsics.checkNotNullParameter(ref,
                        "p0");
                String label = ((MainActivity)this.receiver).getString(ref.labelRes);
                Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
                return label;
            }
        }
    }
}
