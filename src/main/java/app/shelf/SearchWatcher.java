package app.shelf;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SearchWatcher implements TextWatcher {
    public final l.n_2 adapter;
    public final List items;
    public final ShelfListAdapter list;

    public SearchWatcher(l.n_2 itemsHolder, List list2, ShelfListAdapter shelfListAdapter) {
        this.adapter = itemsHolder;
        this.items = list2;
        this.list = shelfListAdapter;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String str;
        // A null Editable counts as an empty query.
        if (editable != null) {
            str = editable.toString();
        } else {
            str = null;
        }
        if (str == null) {
            str = "";
        }
        // Locale.ROOT keeps the lowercasing the same on every device locale, for example with the
        // Turkish dotted I.
        String lowerCase = q.e_2.E(str).toString().toLowerCase(Locale.ROOT);
        l.g_2.d(lowerCase, "toLowerCase(...)");
        List list2 = this.items;
        // An empty query shows the whole original list, not a copy.
        if (true ^ lowerCase.isEmpty()) {
            ArrayList arrayList = new ArrayList();
            for (Object next : list2) {
                AppInfo appInfo = (AppInfo) next;
                String str2 = appInfo.label;
                Locale locale = Locale.ROOT;
                String lowerCase2 = str2.toLowerCase(locale);
                l.g_2.d(lowerCase2, "toLowerCase(...)");
                // An app stays if its label matches; the package name is checked only when the
                // label does not match.
                if (!q.e_2.r(lowerCase2, lowerCase, false)) {
                    String lowerCase3 = appInfo.packageName.toLowerCase(locale);
                    l.g_2.d(lowerCase3, "toLowerCase(...)");
                    if (!q.e_2.r(lowerCase3, lowerCase, false)) {
                        continue;
                    }
                }
                arrayList.add(next);
            }
            list2 = arrayList;
        }
        // Replaces the list that ItemClickListener indexes into, so positions keep matching the
        // visible rows.
        this.adapter.b = list2;
        this.list.notifyDataSetChanged();
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
