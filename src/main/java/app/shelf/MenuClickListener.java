/*
 * Handles taps on the main screen's toolbar and menu controls, with action choosing the effect.
 * The actions toggle or close the search box, open the overflow menu, open the save/restore or
 * WebDAV dialogs, clear the filter, or clear the selection. The overflow menu is an AlertDialog
 * built from action tiles plus a show-system row with a checkbox. It is then placed just below the
 * tapped view, near the screen's end edge. The other branches delegate to MainActivity or
 * ShelfUtilKt and return at once.
 */
package app.shelf;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sync.LongClickTooltip;
import app.sync.Palette;
import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;
import kotlin.jvm.internal.Intrinsics;

public final class MenuClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public MenuClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                // Shows the search box when it is hidden or gone, and hides it when it is visible.
                activity.setSearchVisible(activity.searchBox.getVisibility() != View.VISIBLE);
                return;
            case 1:
                View searchBox = activity.searchBox;
                if (searchBox == null) {
                    // An unset searchBox is reported as an uninitialized property; that call
                    // always throws, so the throw after it is never reached.
                    Intrinsics.throwUninitializedPropertyAccessException("searchBox");
                    throw null;
                }
                activity.setSearchVisible(searchBox.getVisibility() != View.VISIBLE);
                return;
            case 2:
                activity.setSearchVisible(false);
                return;
            case 3:
                // The anchor view is required because the menu is placed relative to its position
                // on screen.
                Intrinsics.checkNotNull(view);
                activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "<this>");
                LinearLayout menu = new LinearLayout(activity);
                menu.setOrientation(LinearLayout.VERTICAL);
                menu.setPadding((int) Palette.dpToPx(activity, 8.0f), (int) Palette.dpToPx(activity, 10.0f), (int) Palette.dpToPx(activity, 8.0f), (int) Palette.dpToPx(activity, 10.0f));
                AlertDialog dialog = new AlertDialog.Builder(activity).setView(menu).create();
                // Each tile gets a title string, a hint string and an ActionRunner code from 17 to
                // 21 that selects its action; the same dialog is passed to every tile.
                ShelfUtilKt.addActionTile(menu, activity, dialog, R.string.hi_title, R.string.h_history, new ActionRunner(activity, 17));
                ShelfUtilKt.addActionTile(menu, activity, dialog, R.string.catalog_title, R.string.h_catalog, new ActionRunner(activity, 18));
                ShelfUtilKt.addActionTile(menu, activity, dialog, R.string.theme, R.string.h_theme, new ActionRunner(activity, 19));
                ShelfUtilKt.addActionTile(menu, activity, dialog, R.string.haptics, R.string.h_haptics, new ActionRunner(activity, 20));

                // The preference is read once, when the menu opens, and the checkbox starts from
                // this value.
                boolean showSystem = activity.getAccount().getShowSystem();
                ActionCallback actionCallback = new ActionCallback(activity, 6);
                LinearLayout systemRow = new LinearLayout(activity);
                systemRow.setGravity(Gravity.CENTER_VERTICAL);
                systemRow.setMinimumHeight((int) Palette.dpToPx(activity, 52.0f));
                systemRow.setPadding((int) Palette.dpToPx(activity, 18.0f), 0, (int) Palette.dpToPx(activity, 10.0f), 0);
                systemRow.setBackground(UpdateManager.rippleBackground(activity, 16.0f));
                TextView label = new TextView(activity);
                label.setText(R.string.show_system);
                label.setTextSize(16.0f);
                label.setTextColor(Palette.textColor);
                systemRow.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

                CheckBox checkBox = new CheckBox(activity);
                checkBox.setChecked(showSystem);
                // The checkbox takes neither clicks nor focus, so a tap anywhere on the row, the
                // box included, goes to the row's click listener.
                checkBox.setClickable(false);
                checkBox.setFocusable(false);
                // The first matching state wins: checked uses accentColor, and the empty state set
                // matches everything else and uses hintColor.
                checkBox.setButtonTintList(new ColorStateList(
                        new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                        new int[]{Palette.accentColor, Palette.hintColor}
                ));
                systemRow.addView(checkBox);
                // The row's click goes to ClickAction2 with kind 4, which receives the checkbox
                // and an ActionCallback built with kind 6.
                systemRow.setOnClickListener(new ClickAction2(checkBox, actionCallback, 4));
                menu.addView(systemRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // The row just added is the menu's last child, so the long-press tooltip with the
                // show_system title and the h_system hint attaches to it.
                View lastRow = menu.getChildAt(menu.getChildCount() - 1);
                String title = lastRow.getContext().getString(R.string.show_system);
                Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
                String hint = lastRow.getContext().getString(R.string.h_system);
                Intrinsics.checkNotNullExpressionValue(hint, "getString(...)");
                lastRow.setOnLongClickListener(new LongClickTooltip(title, hint));

                // About is added after the show-system row, which makes it the last entry.
                ShelfUtilKt.addActionTile(menu, activity, dialog, R.string.about, R.string.h_about, new ActionRunner(activity, 21));
                dialog.show();
                UpdateManager.styleDialog(dialog);
                // When the window is null, the dialog keeps its default size and position.
                Window window = dialog.getWindow();
                if (window != null) {
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    // x is measured from the end edge and y from the top.
                    window.setGravity(Gravity.TOP | Gravity.END);
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.width = (int) Palette.dpToPx(activity, 270.0f);
                    layoutParams.x = (int) Palette.dpToPx(activity, 10.0f);
                    // With TOP gravity, y is the distance from the screen top: the anchor's bottom
                    // edge minus 4dp, so the menu overlaps the view slightly. On a 3x screen, a
                    // view at top 100px with height 56px gives 56 + 100 - 12 = 144. x keeps the
                    // menu 10dp in from the end edge, and the width is fixed at 270dp.
                    layoutParams.y = view.getHeight() + location[1] - ((int) Palette.dpToPx(activity, 4.0f));
                    window.setAttributes(layoutParams);
                    // Dims the content behind only lightly, at 0.15 on a scale from 0 to 1.
                    window.setDimAmount(0.15f);
                    return;
                }
                return;
            case 4:
                ShelfUtilKt.showSaveRestoreDialog(activity);
                return;
            case 5:
                // Passing null removes the active filter.
                activity.setFilter(null);
                return;
            case 6:
                ShelfUtilKt.showWebDavDialog(activity);
                return;
            default:
                // Covers every action above 6: it empties the selection and rebuilds the list so
                // the list shows no selected items.
                activity.selection.clear();
                activity.refreshList();
                return;
        }
    }
}
