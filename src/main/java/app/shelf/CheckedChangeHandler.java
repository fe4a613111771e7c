package app.shelf;

import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Mode 0 stores the checked state under Account.KEYS[4]. Any other mode shows the target TextView
 * when checked and hides it when unchecked.
 */
public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final Object target;

    public CheckedChangeHandler(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.mode) {
            case 0:
                ((Account) this.target).setAutoSync(z);
                return;
            default:
                ((TextView) this.target).setVisibility(z ? 0 : 8);
                return;
        }
    }
}
