/*
 * A Kotlin Function0 that writes a byte count, fixed at construction, into a TextView as a short
 * size string produced by Formatter.formatShortFileSize with the activity as context.
 */
package app.shelf;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import android.text.format.Formatter;
import android.widget.TextView;

import io.github.xtratter.appshelf.MainActivity;

public final class SizeLoader implements Function0 {
    public final MainActivity activity;
    public final long sizeBytes;
    public final TextView sizeView;

    public SizeLoader(TextView sizeView, MainActivity activity, long sizeBytes) {
        this.sizeView = sizeView;
        this.activity = activity;
        this.sizeBytes = sizeBytes;
    }

    @Override
    public final Object invoke() {
        this.sizeView.setText(Formatter.formatShortFileSize(this.activity, this.sizeBytes));
        return Unit.INSTANCE;
    }
}
