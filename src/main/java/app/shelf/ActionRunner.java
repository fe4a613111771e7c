/*
 * Dispatches on an integer kind, fixed at construction, to one of the main screen's actions. Some
 * cases change MainActivity fields and then call applyFilters or renderList: paging, the filter
 * flags, compact mode, and selection work such as select all, pin or unpin, select missing and
 * tagging. Other cases build a view tree, wrap it in an AlertDialog, show it and then pass it to
 * UpdateManager.styleDialog; these cover history, catalog source, theme, haptics, about, uninstall
 * and the save or export menus. Kind 22 builds a menu whose items are new runners with kinds 23 to
 * 28, so the class also supplies the callbacks for its own submenu. Each case that completes
 * returns Unit.INSTANCE, and unknown kinds go to ShelfUtilKt.runDefault.
 */
package app.shelf;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Vibrator;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.sync.HapticIntensity;
import app.sync.CardDrawable;
import app.sync.HapticMode;
import app.sync.Haptics;
import app.sync.Palette;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Runs one of the main screen's actions, chosen by {@code kind}. */
public final class ActionRunner implements Function0 {
    /**
     * Chooses the branch of invoke. Any value outside 0 to 28 reaches the default branch.
     */
    public final int kind;
    /**
     * Supplies the state that the actions read and change, and is the context for every view,
     * dialog, Toast and Intent built here.
     */
    public final MainActivity activity;

    /**
     * Only the two fields are stored, so an instance runs the same action each time it is invoked
     * and can be invoked any number of times.
     */
    public ActionRunner(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Builds views and shows dialogs directly. On Android that only works when invoked on the
     * activity's UI thread.
     */
    @Override
    public final Object invoke() {
        switch (this.kind) {

            case 0: {
                // Delegates entirely to the activity, and no field is touched here.
                this.activity.refreshUi();
                return Unit.INSTANCE;
            }
            case 1: {
                MainActivity activity = this.activity;
                // Re-renders without touching pageCount, unlike kind 2, so the same number of
                // pages is shown again.
                activity.renderList();
                return Unit.INSTANCE;
            }
            case 2: {
                MainActivity activity = this.activity;
                // The count is raised before renderList so that the re-render includes one more
                // page. No upper bound is checked here, so repeated calls keep increasing it.
                activity.pageCount++;
                activity.renderList();
                return Unit.INSTANCE;
            }
            case 3: {
                MainActivity activity = this.activity;
                activity.showFilterMenu();
                return Unit.INSTANCE;
            }
            case 4: {
                MainActivity activity = this.activity;
                // The tag filter and both hide flags are all cleared before a single applyFilters
                // call, so the list is rebuilt once rather than once per field. compactMode, which
                // kind 9 toggles, is left as it was.
                activity.tagFilter = null;
                activity.hideDisabled = false;
                activity.hideSystem = false;
                activity.applyFilters();
                return Unit.INSTANCE;
            }
            case 5: {
                MainActivity activity = this.activity;
                // Flips the flag in place, so a second invocation undoes the first. applyFilters
                // then works from the new value.
                activity.hideSystem = !activity.hideSystem;
                activity.applyFilters();
                return Unit.INSTANCE;
            }
            case 6: {
                MainActivity activity = this.activity;
                // Same toggle pattern as kind 5, applied to the disabled-apps flag.
                activity.hideDisabled = !activity.hideDisabled;
                activity.applyFilters();
                return Unit.INSTANCE;
            }
            case 7: {
                MainActivity activity = this.activity;
                // Kind 10 performs the same call.
                activity.openSettings();
                return Unit.INSTANCE;
            }
            case 8: {
                MainActivity activity = this.activity;
                // Passes null rather than a set of packages, unlike kind 16, which hands over a
                // copy of the current selection.
                activity.showTagEditor(null);
                return Unit.INSTANCE;
            }
            case 9: {
                MainActivity activity = this.activity;
                // Compact mode goes through applyFilters like the filter toggles, not through
                // renderList alone.
                activity.compactMode = !activity.compactMode;
                activity.applyFilters();
                return Unit.INSTANCE;
            }
            case 10: {
                MainActivity activity = this.activity;
                activity.openSettings();
                return Unit.INSTANCE;
            }
            case 11: {
                // Collects the package name of each visible entry. collectionSizeOrDefault gives
                // the list's size as the starting capacity when visible is a Collection, and 10
                // otherwise.
                List<String> packages = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(this.activity.visible, 10));
                for (Object app : this.activity.visible) {
                    packages.add(((AppInfo) app).packageName);
                }
                // selection is a LinkedHashSet, so packages already selected stay where they are,
                // new ones are appended in visible order, and running this twice adds nothing the
                // second time.
                this.activity.selection.addAll(packages);
                this.activity.applyFilters();
                return Unit.INSTANCE;
            }
            case 12: {
                MainActivity activity = this.activity;
                // Reads the current pins from the account. The new set is built separately below
                // and handed to setPinned, never edited in place.
                Set<String> pinned = activity.getAccount().getPinned();
                LinkedHashSet<String> selected = activity.selection;
                Set<String> newPinned;

                // Pin the selection unless every selected app is already pinned; then unpin them.
                boolean allPinned = true;
                // When the selection is empty the loop is skipped and allPinned stays true, so the
                // unpin branch runs and leaves pinned unchanged. For example, with pinned {a, b}:
                // selecting {b} leaves allPinned true and the result is {a}, while selecting {b,
                // c} finds c unpinned and the result is {a, b, c}.
                if (selected == null || !selected.isEmpty()) {
                    Iterator<String> it = selected.iterator();
                    while (it.hasNext()) {
                        // Stops at the first selected package that is not pinned, since one such
                        // package is enough to choose the pin branch.
                        if (!pinned.contains(it.next())) {
                            allPinned = false;
                            break;
                        }
                    }
                }

                if (!allPinned) {
                    // Existing pins are added first and then the selection, so the new pins follow
                    // the old ones in selection order. Packages already pinned are not duplicated.
                    int size = selected.size();
                    LinkedHashSet<String> union =
                            new LinkedHashSet<>(MapsKt.mapCapacity(pinned.size() + size));
                    union.addAll(pinned);
                    CollectionsKt.addAll(union, selected);
                    newPinned = union;
                } else {
                    // Throws at once if selected is null, before any of its methods are called.
                    Intrinsics.checkNotNullParameter(selected, "elements");
                    if (selected.isEmpty()) {
                        // With an empty selection the pins are copied unchanged, so setPinned is
                        // still called, with the same contents.
                        newPinned = CollectionsKt.toSet(pinned);
                    } else {
                        LinkedHashSet<String> remaining = new LinkedHashSet<>();
                        // Keeps every pin that is not in the selection, in its original order.
                        for (String packageName : pinned) {
                            if (!selected.contains(packageName)) {
                                remaining.add(packageName);
                            }
                        }
                        newPinned = remaining;
                    }
                }
                // Always receives a set built in this case, not the object returned by getPinned.
                activity.setPinned(newPinned);
                return Unit.INSTANCE;
            }
            case 13: {
                MainActivity activity = this.activity;
                // The current selection is turned into AppInfo entries. When that list is empty
                // nothing happens at all, unlike kind 14, which shows a Toast.
                List<AppInfo> list = SnapshotCodec.entries(activity.currentSelection());
                if (!list.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    // One entry per line, as rendered by ActionCallback kind 4.
                    sb.append(CollectionsKt.joinToString(list, "\n", "", "", -1, "...", new ActionCallback(activity, 4)));
                    Intent intent =
                            new Intent(Intent.ACTION_SEND);

                    // The text is sent as a plain-text ACTION_SEND wrapped in a chooser titled
                    // share_list, so the user picks a target each time.
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                    activity.startActivity(Intent.createChooser(intent,
                            activity.getString(R.string.share_list)));
                }
                return Unit.INSTANCE;
            }
            case 14: {
                MainActivity activity = this.activity;
                List<AppInfo> list = SnapshotCodec.entries(activity.currentSelection());
                ArrayList<AppInfo> entries = new ArrayList<>();
                for (Object item : list) {
                    AppInfo appEntry = (AppInfo) item;
                    boolean removable = true;
                    // System apps and the running app's own package are never offered for removal,
                    // even when they are selected.
                    if (appEntry.system || activity.getPackageName().equals(appEntry.packageName)) {
                        removable = false;
                    }
                    if (removable) {
                        entries.add(appEntry);
                    }
                }
                // Reached, for example, when the selection holds only system apps. A Toast is
                // shown instead of the dialog.
                if (entries.isEmpty()) {
                    Toast.makeText(activity, R.string.sel_nothing_to_remove, Toast.LENGTH_SHORT).show();
                } else {
                    // The count is passed twice: once to choose the plural form and once as the
                    // format argument, so three entries pick the form for three and show the
                    // number 3. The message lists the names separated by commas, then a blank line
                    // and the warning text. Only the filtered list is given to the confirm
                    // handler, and the cancel button has no listener, so it just dismisses the
                    // dialog.
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle(activity.getResources().getQuantityString(
                                    R.plurals.sel_uninstall_title, entries.size(),
                                    entries.size()))
                            .setMessage(CollectionsKt.joinToString(entries, ", ", "", "", -1, "...",
                                    new DispatchCallback(7))
                                    + "\n\n" + activity.getString(R.string.sel_uninstall_text))
                            .setPositiveButton(R.string.sel_uninstall, new ListActionClick(0, activity, entries))
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                    // show() is checked for a null result before the dialog is styled.
                    Intrinsics.checkNotNull(dialog);
                    // Styling is applied after show(), as in every dialog case here.
                    UpdateManager.styleDialog(dialog);
                }
                return Unit.INSTANCE;
            }
            case 15: {
                // Select entries whose package is not installed, falling back to the last snapshot's.
                List<AppInfo> missingVisible = new ArrayList<>();
                for (Object item : this.activity.visible) {
                    AppInfo entry = (AppInfo) item;
                    // installedPackages is treated as a set of package names. An entry counts as
                    // missing when its package is not in that set.
                    if (!((Set<?>) this.activity.installedPackages).contains(entry.packageName)) {
                        missingVisible.add(entry);
                    }
                }
                // Keeps only the names, since selection stores package names rather than entries.
                List<String> packages = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(missingVisible, 10));
                for (AppInfo entry : missingVisible) {
                    packages.add(entry.packageName);
                }
                Collection toSelect = packages;
                // Falls back to the last snapshot only when no visible entry is missing. When
                // there is no snapshot either, an empty list is added instead.
                if (packages.isEmpty()) {
                    Snapshot snapshot = this.activity.openedSnapshot;
                    List<String> fromSnapshot;
                    // The snapshot's apps are filtered with the same installed check. For example,
                    // if every visible entry is installed but the snapshot lists package x and x
                    // is not installed, then x is selected.
                    if (snapshot != null) {
                        List<AppInfo> missing = new ArrayList<>();
                        for (Object item : snapshot.apps) {
                            AppInfo entry = (AppInfo) item;
                            if (!((Set<?>) this.activity.installedPackages).contains(entry.packageName)) {
                                missing.add(entry);
                            }
                        }
                        fromSnapshot = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(missing, 10));
                        for (AppInfo entry : missing) {
                            fromSnapshot.add(entry.packageName);
                        }
                    } else {
                        fromSnapshot = null;
                    }
                    toSelect = fromSnapshot == null ? CollectionsKt.emptyList() : fromSnapshot;
                }
                // As in kind 11, names already selected are kept and duplicates are ignored.
                this.activity.selection.addAll(toSelect);
                this.activity.applyFilters();
                return Unit.INSTANCE;
            }
            case 16: {
                MainActivity activity = this.activity;
                // toSet produces a separate set, so the editor gets the selection as it is now and
                // is not affected by later changes to the live LinkedHashSet.
                Set<String> selected = CollectionsKt.toSet(activity.selection);
                activity.showTagEditor(selected);
                return Unit.INSTANCE;
            }
            case 17: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "a");
                // Converts the dp-style sizes below into pixels. For example, at density 2.0 the
                // 20-unit padding becomes 40 px, and the int cast truncates, so 20 × 2.625 gives
                // 52.
                float density = activity.getResources().getDisplayMetrics().density;
                SimpleDateFormat dateFormat =
                        new SimpleDateFormat("d MMMM yyyy, EEEE", Locale.getDefault());
                SimpleDateFormat timeFormat =
                        new SimpleDateFormat("HH:mm", Locale.getDefault());
                Account account = new Account(activity);
                // The range lives in an ObjectRef, a mutable holder, so code that gets the holder
                // can replace the value and every other holder user sees the change. It starts at
                // MONTH.
                Ref.ObjectRef range = new Ref.ObjectRef();
                range.element = HistoryRange.MONTH;
                LinearLayout root = new LinearLayout(activity);
                root.setOrientation(LinearLayout.VERTICAL);
                int pad = (int) (20 * density);
                root.setPadding(pad, pad, pad, 0);
                TextView title = new TextView(activity);
                title.setText(R.string.hi_title);
                title.setTextSize(20);
                title.setTypeface(Palette.boldTypeface);
                title.setTextColor(Palette.textColor);
                root.addView(title);

                // Starts empty. The same row is passed to buildHistoryView and to the server-load
                // listener.
                LinearLayout tabs = new LinearLayout(activity);
                int tabTop = (int) (10 * density);
                int tabBottom = (int) (6 * density);
                tabs.setPadding(0, tabTop, 0, tabBottom);
                HorizontalScrollView tabScroll = new HorizontalScrollView(activity);
                // Placing the tabs in a horizontal scroller lets a row wider than the dialog
                // scroll sideways, and the scroll bar is hidden.
                tabScroll.setHorizontalScrollBarEnabled(false);
                tabScroll.addView(tabs);
                root.addView(tabScroll);

                TextView summary = new TextView(activity);
                summary.setTextSize(13.5f);
                summary.setTextColor(Palette.secondaryTextColor);
                summary.setPadding((int) (2 * density), 0, 0, (int) (8 * density));
                root.addView(summary);

                // range and items are handed to both the server-load listener and buildHistoryView,
                // so they work on the same objects as the dialog's content changes.
                Ref.ObjectRef items = new Ref.ObjectRef();
                // Starts as an empty list. The adapter is given the holder itself rather than a
                // list, so replacing items.element changes what later calls can pass it.
                items.element = CollectionsKt.emptyList();
                ShelfListAdapter adapter =
                        new ShelfListAdapter(items, activity, timeFormat, density, 0);
                ListView list = new ListView(activity);
                // A null divider removes the separators between rows.
                list.setDivider(null);
                list.setAdapter(adapter);
                // The list height is fixed at half the screen height,
                // for example 1200 px on a 2400 px display, so the dialog cannot grow past that.
                root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) (activity.getResources().getDisplayMetrics()
                                .heightPixels * 0.5f)));

                // The load-from-server link exists only when a server URL is configured. The same
                // check at the builder decides whether the compare button is added.
                if (account.getServerUrl().length() > 0) {
                    TextView loadServer = new TextView(activity);
                    loadServer.setText(R.string.hi_from_server);
                    loadServer.setTextSize(14);
                    loadServer.setTextColor(Palette.accentColor);
                    loadServer.setPadding((int) (4 * density), tabTop, 0, tabBottom);
                    loadServer.setOnClickListener(new SyncOnClickListener(loadServer,
                            activity, range, dateFormat, items, adapter, summary,
                            tabs, density));
                    root.addView(loadServer);
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                        .setView(root)
                        .setNegativeButton(R.string.close, null);
                if (account.getServerUrl().length() > 0)
                    dialogBuilder.setNeutralButton(
                            R.string.hi_compare, new DialogActionListener(activity, 4));
                // create() rather than show(), so buildHistoryView can fill the tabs, summary and
                // items before the dialog first appears.
                AlertDialog dialog = dialogBuilder.create();

                ShelfUtilKt.buildHistoryView(range, activity, dateFormat, items, adapter, summary,
                        tabs, density);
                dialog.show();
                UpdateManager.styleDialog(dialog);
                return Unit.INSTANCE;
            }
            case 18: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "a");
                Account account = new Account(activity);
                float density = activity.getResources().getDisplayMetrics().density;
                SimpleDateFormat dateFormat =
                        new SimpleDateFormat("d MMM, HH:mm", Locale.getDefault());
                // One busy flag is shared by both chips, the refresh action and the save listener,
                // so all of them see the same in-progress state.
                Ref.BooleanRef busy = new Ref.BooleanRef();
                LinearLayout root = new LinearLayout(activity);
                root.setOrientation(LinearLayout.VERTICAL);
                int pad = (int) (22 * density);
                int gap = (int) (8 * density);
                // The bottom padding is the smaller gap value. At density 2.0 that is 44 px on
                // three sides and 16 px at the bottom.
                root.setPadding(pad, pad, pad, gap);

                TextView title = new TextView(activity);
                title.setText(R.string.catalog_title);
                title.setTextSize(20);
                title.setTypeface(Palette.boldTypeface);
                title.setTextColor(Palette.textColor);
                root.addView(title);

                TextView explain = ShelfUtilKt.createLabelView(activity, density,
                        activity.getString(R.string.catalog_explain),
                        13.5f, Palette.secondaryTextColor, 4.0f);
                root.addView(explain);

                EditText offUrl = new EditText(activity);
                // The field opens with the account's current sources URL, so saving without
                // editing keeps it.
                offUrl.setText(account.getSourcesUrl());
                offUrl.setHint(R.string.catalog_off_hint);
                offUrl.setHintTextColor(Palette.hintColor);
                offUrl.setTextColor(Palette.textColor);
                offUrl.setTextSize(14);
                // Text input with the URI variation.
                offUrl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                offUrl.setBackground(new CardDrawable(
                        16, Palette.withAlphaByte(16), 8, activity));
                int fieldSidePad = (int) (14 * density);
                int fieldVerticalPad = (int) (10 * density);
                // At density 3.0 the field gets 42 px of side padding and 30 px above and below.
                // The vertical value is reused as its top margin.
                offUrl.setPadding(fieldSidePad, fieldVerticalPad, fieldSidePad, fieldVerticalPad);
                LinearLayout.LayoutParams offParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                offParams.topMargin = fieldVerticalPad;
                root.addView(offUrl, offParams);

                // Starts with empty text, and updateCatalogStatus then fills it from the account
                // before the dialog is built.
                TextView status = ShelfUtilKt.createLabelView(activity, density, "", 13.5f,
                        Palette.secondaryTextColor, 10.0f);
                ShelfUtilKt.updateCatalogStatus(account, status, activity,
                        dateFormat);

                LinearLayout buttons = new LinearLayout(activity);
                buttons.setBaselineAligned(false);
                int buttonHeight = (int) (44 * density);
                TextView refresh = ShelfUtilKt.createChip(activity, busy, R.string.catalog_refresh,
                        new CatalogRefreshAction(busy, status, offUrl, account, activity, root,
                                dateFormat));
                // A width of 0 with weight 1 makes the two chips share the row's width equally.
                // For example, a 600 px row with a 20 px left margin on the reset chip gives each
                // chip 290 px.
                buttons.addView(refresh, new LinearLayout.LayoutParams(
                        0, buttonHeight, 1));
                TextView reset =
                        ShelfUtilKt.createChip(activity, busy, R.string.catalog_default,
                                new ActionThunk(1, offUrl));
                LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(
                        0, buttonHeight, 1);
                resetParams.leftMargin = gap;
                buttons.addView(reset, resetParams);
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonParams.topMargin = (int) (12 * density);
                root.addView(buttons, buttonParams);
                // The status line is added after the button row, so it appears below the buttons.
                root.addView(status);

                TextView advanced = ShelfUtilKt.createLabelView(activity, density,
                        activity.getString(R.string.catalog_priority),
                        12.5f, Palette.hintColor, 8.0f);
                root.addView(advanced);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                // The content is wrapped in a ScrollView so it can still be reached when the
                // dialog is shorter than its content.
                ScrollView scroll = new ScrollView(activity);
                scroll.addView(root);
                AlertDialog dialog = dialogBuilder
                        .setView(scroll)
                        .setPositiveButton(R.string.dav_save, null)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                dialog.show();
                UpdateManager.styleDialog(dialog);
                // The listener goes on the button itself, and only after show(), because getButton
                // returns null until the dialog is shown. A listener set this way replaces the
                // builder's auto-dismiss, so a save that fails or is still busy can keep the
                // dialog open.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new CatalogSaveListener(
                        busy, dialog, offUrl, status, account, activity));
                return Unit.INSTANCE;
            }
            case 19: {
                LinearLayout container = new LinearLayout(this.activity);
                container.setOrientation(LinearLayout.VERTICAL);
                MainActivity activity = this.activity;
                // dpToPx converts each value for this device. The bottom stays at 0.
                container.setPadding(
                        (int) Palette.dpToPx(
                                activity,
                                20),
                        (int) Palette.dpToPx(
                                activity,
                                18),
                        (int) Palette.dpToPx(
                                activity,
                                20),
                        0);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity);
                ScrollView scroll = new ScrollView(this.activity);
                scroll.addView(container);
                // create() without show(), so showThemePicker can fill the container before the
                // dialog is shown. The dialog itself is also handed to the picker.
                AlertDialog dialog = dialogBuilder
                        .setView(scroll)
                        .setNegativeButton(R.string.close, null)
                        .create();

                Intrinsics.checkNotNull(dialog);

                ShelfUtilKt.showThemePicker(dialog, container, this.activity);

                dialog.show();
                UpdateManager.styleDialog(dialog);
                return Unit.INSTANCE;
            }
            case 20: {
                // The constants are listed in declaration order, which is the order the buttons
                // appear in.
                List entries = Arrays.asList(HapticIntensity.values());
                LinearLayout content = new LinearLayout(this.activity);
                content.setOrientation(LinearLayout.VERTICAL);
                MainActivity activity = this.activity;
                content.setPadding(
                        (int) Palette.dpToPx(activity, 20),
                        (int) Palette.dpToPx(activity, 6),
                        (int) Palette.dpToPx(activity, 20),
                        0);
                ColorStateList accent = ColorStateList.valueOf(Palette.accentColor);
                Intrinsics.checkNotNullExpressionValue(accent, "valueOf(...)");

                RadioGroup group = new RadioGroup(this.activity);
                // getClass() serves only as a null check and throws if entries is null.
                entries.getClass();
                Iterator it = entries.iterator();
                while (it.hasNext()) {
                    HapticIntensity entry = (HapticIntensity) it.next();
                    RadioButton levelButton = new RadioButton(this.activity);
                    // Each button gets a unique id because RadioGroup tracks the checked button by
                    // id to keep one choice at a time.
                    levelButton.setId(View.generateViewId());
                    Intrinsics.checkNotNullParameter(entry, "<this>");

                    int levelLabel;
                    // The label is chosen by ordinal, so this mapping depends on the declaration
                    // order of the HapticIntensity constants. Any ordinal past 3 throws.
                    switch (entry.ordinal()) {
                        case 0:
                            levelLabel = R.string.hap_off;
                            break;
                        case 1:
                            levelLabel = R.string.hap_light;
                            break;
                        case 2:
                            levelLabel = R.string.hap_medium;
                            break;
                        case 3:
                            levelLabel = R.string.hap_strong;
                            break;
                        default:
                            throw new NoWhenBranchMatchedException();
                    }
                    levelButton.setText(levelLabel);
                    levelButton.setTextSize(16.0f);
                    levelButton.setTextColor(Palette.textColor);
                    levelButton.setButtonTintList(accent);
                    levelButton.setMinHeight((int) Palette.dpToPx(
                            this.activity, 48));
                    // The button matching the current Haptics.intensity starts checked.
                    levelButton.setChecked(entry == Haptics.intensity);
                    Vibrator vibrator = Haptics.vibrator;
                    // Without a vibrator every level except OFF is disabled, so OFF always stays
                    // selectable.
                    levelButton.setEnabled((vibrator != null && vibrator.hasVibrator()) || entry == HapticIntensity.OFF);

                    // Each button gets its own click action holding its level.
                    levelButton.setOnClickListener(new ClickAction2(entry, this.activity, 3));
                    group.addView(levelButton);
                }
                content.addView(group);

                TextView hint = new TextView(this.activity);
                // The hint text is set now, but the view is added last so that it sits below both
                // groups.
                ShelfUtilKt.setHapticsStatus(hint, activity);

                Vibrator vibrator = Haptics.vibrator;
                // The engine section is built only when the device reports a vibrator. Otherwise
                // the dialog shows just the levels and the hint.
                if (vibrator != null && vibrator.hasVibrator()) {
                    TextView engine = new TextView(this.activity);
                    engine.setText(R.string.hap_engine);
                    engine.setTextSize(14.0f);
                    engine.setTextColor(Palette.accentColor);
                    engine.setTypeface(Palette.boldTypeface);
                    engine.setPadding(0, (int) Palette.dpToPx(
                            this.activity, 12), 0, (int) Palette.dpToPx(
                            this.activity, 2));
                    content.addView(engine);

                    RadioGroup engineGroup = new RadioGroup(this.activity);
                    List engines = Arrays.asList(HapticMode.values());
                    engines.getClass();
                    Iterator itEngine = engines.iterator();
                    while (itEngine.hasNext()) {
                        HapticMode engineType = (HapticMode) itEngine.next();
                        RadioButton engineButton = new RadioButton(this.activity);
                        engineButton.setId(View.generateViewId());
                        Intrinsics.checkNotNullParameter(engineType, "e");
                        boolean supported = true;
                        Vibrator deviceVibrator = Haptics.vibrator;
                        // With no vibrator every engine is unsupported. Otherwise ordinal 0 stays
                        // supported, 1 and 2 ask Haptics about effect and primitive support, and 3
                        // is always supported.
                        if (deviceVibrator == null || !deviceVibrator.hasVibrator()) {
                            supported = false;
                        } else {
                            switch (engineType.ordinal()) {
                                case 0 ->
                                    {
                                    }
                                case 1 -> {
                                    supported = Haptics.areEffectsSupported(deviceVibrator);
                                }
                                case 2 -> {
                                    supported = Haptics.arePrimitivesSupported(deviceVibrator);
                                }
                                case 3 ->
                                    supported = true;
                                default -> throw new NoWhenBranchMatchedException();
                            }
                        }
                        int label;
                        // Like the level labels, this mapping relies on the declaration order of
                        // HapticMode. An unknown ordinal throws.
                        switch (engineType.ordinal()) {
                            case 0:
                                label = R.string.hap_eng_auto;
                                break;
                            case 1:
                                label = R.string.hap_eng_effects;
                                break;
                            case 2:
                                label = R.string.hap_eng_primitives;
                                break;
                            case 3:
                                label = R.string.hap_eng_simple;
                                break;
                            default:
                                throw new NoWhenBranchMatchedException();
                        }
                        // An unsupported engine gets a dash followed by the hap_unsupported text
                        // after its label.
                        engineButton.setText(this.activity.getString(label)
                                + (supported ? "" : " \u2014 "
                                + this.activity.getString(R.string.hap_unsupported)));
                        engineButton.setTextSize(15.0f);
                        // Unsupported engines use the hint color and are disabled, so they are
                        // visible but cannot be picked.
                        engineButton.setTextColor(supported ? Palette.textColor : Palette.hintColor);
                        engineButton.setButtonTintList(accent);
                        engineButton.setMinHeight((int) Palette.dpToPx(
                                this.activity, 44));
                        engineButton.setEnabled(supported);
                        HapticMode defaultEngine = Haptics.mode;
                        // The engine matching Haptics.mode starts checked.
                        engineButton.setChecked(engineType == defaultEngine);

                        // The click action also receives the hint view and the activity along with
                        // the engine.
                        engineButton.setOnClickListener(new ClickAction(engineType, activity, hint, 0));
                        engineGroup.addView(engineButton);
                    }
                    content.addView(engineGroup);
                }
                hint.setTextSize(13.0f);
                hint.setTextColor(Palette.hintColor);
                hint.setLineSpacing(0.0f, 1.1f);
                hint.setPadding(0, (int) Palette.dpToPx(
                                this.activity, 6),
                        0, (int) Palette.dpToPx(
                                this.activity, 4));
                content.addView(hint);

                // Done has no listener, so it only dismisses the dialog.
                AlertDialog dialog = new AlertDialog.Builder(this.activity)
                        .setTitle(R.string.haptics)
                        .setView(content)
                        .setPositiveButton(R.string.done, null)
                        .show();
                Intrinsics.checkNotNull(dialog);
                UpdateManager.styleDialog(dialog);
                return Unit.INSTANCE;
            }
            case 21: {
                Object[] formatArgs = new Object[1];
                MainActivity activity = this.activity;
                try {
                    // Looks up the running package's version name, which becomes the about text's
                    // format argument.
                    formatArgs[0] = activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    // sneakyThrow throws by itself. Writing throw in front satisfies Java's flow
                    // rules, and the checked exception passes through undeclared.
                    throw sneakyThrow(e);
                }

                // The version name is inserted as the string's
                // first format argument.
                android.text.Spanned html = Html.fromHtml(activity.getString(R.string.about_text, formatArgs), Html.FROM_HTML_MODE_LEGACY);
                TextView about = new TextView(this.activity);
                about.setText(html);
                // LinkMovementMethod makes the links in the parsed HTML respond to taps.
                about.setMovementMethod(LinkMovementMethod.getInstance());
                about.setLinkTextColor(Palette.accentColor);
                about.setTextColor(Palette.secondaryTextColor);
                about.setPadding((int) Palette.dpToPx(
                                activity, 24),
                        (int) Palette.dpToPx(
                                activity, 8),
                        (int) Palette.dpToPx(
                                activity, 24), 0);
                about.setTextSize(15.0f);

                AlertDialog dialog = new AlertDialog.Builder(this.activity)
                        .setTitle(R.string.app_name)
                        .setView(about)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                Intrinsics.checkNotNull(dialog);
                UpdateManager.styleDialog(dialog);
                return Unit.INSTANCE;
            }
            case 22: {
                MainActivity activity = this.activity;
                Account account = new Account(activity);
                // Each menu item pairs a label with the runner invoked when it is chosen.
                List<Pair> items = new ArrayList<>();

                String fileStr = activity.getString(R.string.sv_m_file);
                Intrinsics.checkNotNullExpressionValue(fileStr, "getString(...)");
                // File, share and settings are always offered. Server, APK and links each depend
                // on a condition, so with no server URL, no backup and no links the menu has three
                // items.
                items.add(new Pair(fileStr, new ActionRunner(activity, 23)));

                String shareStr = activity.getString(R.string.sv_m_share);
                Intrinsics.checkNotNullExpressionValue(shareStr, "getString(...)");
                items.add(new Pair(shareStr, new ActionRunner(activity, 24)));

                if (account.getServerUrl().length() > 0) {
                    String serverStr = activity.getString(R.string.sv_m_server);
                    Intrinsics.checkNotNullExpressionValue(serverStr, "getString(...)");
                    items.add(new Pair(serverStr, new ActionRunner(activity, 25)));
                }

                // The APK item appears only when ApkBackup.find returns something for this
                // account.
                if (ApkBackup.find(account) != null) {
                    String apkStr = activity.getString(R.string.sv_m_apk);
                    Intrinsics.checkNotNullExpressionValue(apkStr, "getString(...)");
                    items.add(new Pair(apkStr, new ActionRunner(activity, 26)));
                }

                String settingsStr = activity.getString(R.string.sv_m_settings);
                Intrinsics.checkNotNullExpressionValue(settingsStr, "getString(...)");
                items.add(new Pair(settingsStr, new ActionRunner(activity, 27)));

                Map<?, ?> links = NoteStore.instance.load(activity);
                int countWithLinks = 0;
                if (!links.isEmpty()) {
                    // Counts the stored entries whose links list is non-empty. An empty map skips
                    // the loop and leaves the count at 0.
                    for (Object entry : links.entrySet()) {
                        if (!((LinkEntry) ((Map.Entry<?, ?>) entry).getValue()).links.isEmpty())
                            countWithLinks++;
                    }
                }
                // Only whether the count is above zero matters here.
                if (countWithLinks > 0) {
                    String linksStr = activity.getString(R.string.links_export);
                    Intrinsics.checkNotNullExpressionValue(linksStr, "getString(...)");
                    items.add(new Pair(linksStr, new ActionRunner(activity, 28)));
                }

                ShelfUtilKt.showListDialog(R.string.sv_save, activity, (List) items);
                return Unit.INSTANCE;
            }
            case 23: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "<this>");

                // The entries are fetched first, but the format dialog appears only when
                // installedApps is non-null. Otherwise this kind does nothing.
                List allFormats = ExportFormat.getEntries();
                if (activity.installedApps != null) {
                    // Labels are in the order JSON, Markdown, CSV. The click handler gets the
                    // tapped position (0 to 2) along with ExportFormat.entries, so these labels
                    // and that list must stay in step.
                    String[] items = {
                            activity.getString(R.string.fmt_json),
                            activity.getString(R.string.fmt_md),
                            activity.getString(R.string.fmt_csv)};
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.save_file)
                            .setItems(items, new DialogClickHandler2(activity, allFormats, 1))
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                    Intrinsics.checkNotNull(dialog);
                    UpdateManager.styleDialog(dialog);
                }
                return Unit.INSTANCE;
            }
            case 24: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "<this>");

                // No snapshot is built while installedApps is null, and then nothing is shared.
                List sources = activity.installedApps;
                Snapshot snapshot = sources != null
                        ? ShelfUtilKt.buildSnapshot(activity, sources, activity.getAccount())
                        : null;

                if (snapshot != null) {
                    // The snapshot is serialized as Markdown. The ResourceStringFn argument
                    // supplies each source's display name.
                    String text = SnapshotCodec.serializeSnapshot(snapshot, ExportFormat.MARKDOWN,
                            new ResourceStringFn(activity, ShelfUtilKt.class, "sourceName",
                                    "sourceName(Lio/github/example/appshelf/MainActivity;Lio/github/example/appshelf/Source;)Ljava/lang/String;",
                                    1, 0));
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    // The subject is "AppShelf — " followed by the snapshot time formatted by
                    // SnapshotCodec.
                    share.putExtra(Intent.EXTRA_SUBJECT, "AppShelf \u2014 ".concat(SnapshotCodec.formatDate(snapshot.created)));
                    share.putExtra(Intent.EXTRA_TEXT, text);
                    Intent chooser = Intent.createChooser(share, activity.getString(R.string.share_list));
                    activity.startActivity(chooser);
                }
                return Unit.INSTANCE;
            }
            case 25: {
                // The Toast is shown first on the UI thread. The task then runs on a new thread so
                // the UI thread is not blocked while it works.
                Toast.makeText(this.activity, R.string.dav_connecting,
                        Toast.LENGTH_SHORT).show();
                new Thread(new MainActivityTask(this.activity, 6)).start();
                return Unit.INSTANCE;
            }
            case 26: {
                // All of this action's work happens in exportApk.
                ShelfUtilKt.exportApk(this.activity);
                return Unit.INSTANCE;
            }
            case 27: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "a");
                Account account = new Account(activity);
                float density = activity.getResources().getDisplayMetrics().density;

                LinearLayout root = new LinearLayout(activity);
                root.setOrientation(LinearLayout.VERTICAL);
                int side = (int) (22 * density);
                root.setPadding(side, (int) (20 * density), side, 0);

                TextView title = new TextView(activity);
                title.setText(R.string.st_save);
                title.setTextSize(20);
                title.setTypeface(Palette.boldTypeface);
                title.setTextColor(Palette.textColor);
                root.addView(title);

                TextView desc = new TextView(activity);
                desc.setText(R.string.st_save_text);
                desc.setTextSize(13.5f);
                desc.setTextColor(Palette.secondaryTextColor);
                desc.setLineSpacing(0.0f, 1.1f);
                // The same small value is used above the description and below the warning. At
                // density 2.0 it is 12 px.
                int small = (int) (6 * density);
                desc.setPadding(0, small, 0, (int) (8 * density));
                root.addView(desc);

                TextView warn = new TextView(activity);
                warn.setText(R.string.st_pass_warn);
                warn.setTextSize(12.5f);
                warn.setTextColor(Palette.warningColor);
                warn.setPadding((int) (32 * density), 0, 0, small);
                // The warning starts hidden, and the checkbox's change listener is given this
                // view.
                warn.setVisibility(View.GONE);

                CheckBox withPass = new CheckBox(activity);
                withPass.setText(R.string.st_with_pass);
                withPass.setTextSize(15);
                withPass.setTextColor(Palette.textColor);
                withPass.setButtonTintList(ColorStateList.valueOf(Palette.accentColor));
                boolean hasPass = account.getPassword().length() > 0;
                // The checkbox is disabled when the account has no password, so the password
                // option cannot be chosen without one.
                withPass.setEnabled(hasPass);
                withPass.setOnCheckedChangeListener(new CheckedChangeHandler(1, warn));
                root.addView(withPass);
                root.addView(warn);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setView(root)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.st_to_file, new DialogClickHandler2(withPass, activity));

                if (account.getServerUrl().length() > 0) {
                    // The server option is added only when a server URL is configured. It also
                    // receives the checkbox and the account.
                    builder.setNeutralButton(R.string.st_to_server, new DialogActionHandler(withPass, activity, account, 3));
                }

                AlertDialog dialog = builder.show();
                Intrinsics.checkNotNull(dialog);
                UpdateManager.styleDialog(dialog);
                return Unit.INSTANCE;
            }
            case 28: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "<this>");

                // Asks the system document picker to create a JSON file with a suggested name. The
                // OPENABLE category limits the result to documents that can be opened as streams.
                android.content.Intent intent = new android.content.Intent("android.intent.action.CREATE_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                ExportFormat format = ExportFormat.JSON;
                intent.setType("application/json");
                intent.putExtra("android.intent.extra.TITLE", "sources.json");

                // Request code 4 identifies this request when the picked document comes back to
                // the activity.
                activity.startActivityForResult(intent, 4);
                return Unit.INSTANCE;
            }
            default: {
                // Any kind without its own case lands here.
                ShelfUtilKt.runDefault(this.activity);
                return Unit.INSTANCE;
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure the cast does nothing at runtime, so the original exception is
        // thrown unchanged and no ClassCastException can occur.
        throw (T) thrown;
    }
}
