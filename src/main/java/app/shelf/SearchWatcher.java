package app.shelf;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SearchWatcher implements TextWatcher {
    public final Ref.ObjectRef adapter;
    public final List items;
    public final ShelfListAdapter list;

    public SearchWatcher(Ref.ObjectRef itemsHolder, List list2, ShelfListAdapter shelfListAdapter) {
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
        String lowerCase = StringsKt.trim((CharSequence) str).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        List list2 = this.items;
        // An empty query shows the whole original list, not a copy.
        if (true ^ lowerCase.isEmpty()) {
            ArrayList arrayList = new ArrayList();
            for (Object next : list2) {
                AppInfo appInfo = (AppInfo) next;
                String str2 = appInfo.label;
                Locale locale = Locale.ROOT;
                String lowerCase2 = str2.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
                // An app stays if its label matches; the package name is checked only when the
                // label does not match.
                if (!StringsKt.contains(lowerCase2, lowerCase, false)) {
                    String lowerCase3 = appInfo.packageName.toLowerCase(locale);
                    Intrinsics.checkNotNullExpressionValue(lowerCase3, "toLowerCase(...)");
                    if (!StringsKt.contains(lowerCase3, lowerCase, false)) {
                        continue;
                    }
                }
                arrayList.add(next);
            }
            list2 = arrayList;
        }
        // Replaces the list that ItemClickListener indexes into, so positions keep matching the
        // visible rows.
        this.adapter.element = list2;
        this.list.notifyDataSetChanged();
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
