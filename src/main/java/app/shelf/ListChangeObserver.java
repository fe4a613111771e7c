package app.shelf;

import kotlin.jvm.internal.Ref;

import android.app.AlertDialog;
import android.database.DataSetObserver;
import android.widget.TextView;

import io.github.xtratter.appshelf.MainActivity;

import java.util.HashSet;
import java.util.List;

public final class ListChangeObserver extends DataSetObserver {
    public final List items;
    public final TextView view;
    public final MainActivity activity;
    public final Ref.ObjectRef adapter;
    public final AlertDialog dialog;
    public final HashSet selected;

    public ListChangeObserver(List list, TextView textView, MainActivity mainActivity, Ref.ObjectRef itemsHolder, AlertDialog alertDialog, HashSet hashSet) {
        this.items = list;
        this.view = textView;
        this.activity = mainActivity;
        this.adapter = itemsHolder;
        this.dialog = alertDialog;
        this.selected = hashSet;
    }

    @Override
    public final void onChanged() {
        ShelfUtilKt.updateSelectButton(this.items, this.view, this.activity, this.adapter, this.dialog, this.selected);
    }
}
