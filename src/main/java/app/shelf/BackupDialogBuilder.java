/*
 * Fills a dialog's LinearLayout with three option cards in a fixed order: WebDAV, autosave and
 * backup destination. Each card is built by ShelfUtilKt.addOptionCard from a subtitle, an active
 * flag, a warning flag and a tap action. The WebDAV and autosave states are read from the activity
 * at call time. The destination comes from the stored account, and the backup-enabled flag is
 * taken as given. The method returns Unit, as a Kotlin Function1 requires.
 */
package app.shelf;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.LinearLayout;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

public final class BackupDialogBuilder implements Function1 {
    public final MainActivity activity;
    public final Account account;
    public final boolean backupEnabled;
    public final float scale;
    public final AlertDialog dialog;

    public BackupDialogBuilder(MainActivity mainActivity, Account account, boolean backupEnabled, float scale, AlertDialog alertDialog) {
        this.activity = mainActivity;
        this.account = account;
        this.backupEnabled = backupEnabled;
        this.scale = scale;
        this.dialog = alertDialog;
    }

    @Override
    public final Object invoke(Object layout) {
        LinearLayout b = (LinearLayout) layout;
        Intrinsics.checkNotNullParameter(b, "b");
        MainActivity activity = this.activity;
        Pair webDav = activity.findWebDavEntry();
        Account account = this.account;
        boolean davWarn = false;
        // With a WebDAV entry, the subtitle is its text minus the "WebDAV: " prefix, so "WebDAV:
        // host" shows as "host". Without one, it reads "manual" when a server URL is set and "off"
        // otherwise.
        String subtitle = webDav != null ? StringsKt.removePrefix((String) webDav.getFirst(), "WebDAV: ") : account.getServerUrl().length() > 0 ? activity.getString(R.string.dav_sub_manual) : activity.getString(R.string.dav_sub_off);
        // davActive and davWarn are never both true, and both are false when no WebDAV entry is found.
        boolean davActive = webDav != null && !(Boolean) webDav.getSecond();
        if (webDav != null && (Boolean) webDav.getSecond()) {
            davWarn = true;
        }
        // Tapping the WebDAV card runs ActionRunner mode 29 on the activity.
        ShelfUtilKt.addOptionCard(activity, this.scale, this.dialog, b, R.string.dav_title, subtitle, davActive, davWarn, new ActionRunner(activity, 29));
        String autosaveUri = activity.getAccount().getAutosaveUri();
        // An empty autosave URI means autosave is off, so it is never parsed.
        if (autosaveUri.length() <= 0) {
            autosaveUri = null;
        }
        String autosaveName = null;
        if (autosaveUri != null) {
            Uri uri = Uri.parse(autosaveUri);
            Intrinsics.checkNotNullExpressionValue(uri, "parse(...)");
            autosaveName = ShelfUtilKt.getDisplayName(activity, uri);
        }
        // The assignment inside the condition sets the "on" subtitle with the display name, but
        // only when a name was resolved. A set URI whose name cannot be resolved therefore shows
        // the "off" text, and the card is inactive because its flag is autosaveName != null.
        if (autosaveName == null || (subtitle = activity.getString(R.string.autosave_sub_on, autosaveName)) == null) {
            subtitle = activity.getString(R.string.autosave_sub_off);
            Intrinsics.checkNotNullExpressionValue(subtitle, "getString(...)");
        }
        ShelfUtilKt.addOptionCard(activity, this.scale, this.dialog, b, R.string.autosave, subtitle, autosaveName != null, false, new BackupMenuAction(activity, 0));
        // -1 marks "no destination". Otherwise the switch map turns the enum ordinal into case 1
        // (WebDAV text) or case 2 (folder text), and any other case throws
        // NoWhenBranchMatchedException.
        int destinationCase = -1;
        SourceType destination = ApkBackupStore.findDestination(this.account);
        if (destination != null) {
            destinationCase = SourceTypeSwitchMap.$SwitchMap$app$shelf$SourceType[destination.ordinal()];
        }
        if (destinationCase != -1) {
            if (destinationCase != 1) {
                if (destinationCase != 2) {
                    throw new NoWhenBranchMatchedException();
                }
                subtitle = activity.getString(R.string.bk_sub_folder);
            } else {
                subtitle = activity.getString(R.string.bk_sub_webdav);
            }
        } else {
            subtitle = activity.getString(R.string.bk_sub_off);
        }
        Intrinsics.checkNotNull(subtitle);
        // The backup card's active state is the constructor flag, not anything derived here.
        // Tapping it opens the backup dialog through BackupMenuAction mode 1.
        ShelfUtilKt.addOptionCard(activity, this.scale, this.dialog, b, R.string.bk_title, subtitle, this.backupEnabled, false, new BackupMenuAction(activity, 1));
        return Unit.INSTANCE;
    }
}
