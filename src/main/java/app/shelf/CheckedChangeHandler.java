package app.shelf;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Mode 0 stores the checked state in Account.autoSync. Any other mode shows the target TextView
 * when checked and hides it when unchecked.
 */
public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final Object target;

    public CheckedChangeHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.mode) {
            case 0:
                ((Account) this.target).setAutoSync(isChecked);
                return;
            default:
                ((TextView) this.target).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                return;
        }
    }
}
