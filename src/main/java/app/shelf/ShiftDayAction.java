/*
 * A no-argument callback that calls RepeatPicker.stepRepeat on the stored picker, with -1 for mode
 * 0 and +1 for any other mode.
 */
package app.shelf;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;


public final class ShiftDayAction implements Function0 {
    public final int mode;
    public final RepeatPicker state;

    public ShiftDayAction(RepeatPicker repeatPicker, int mode) {
        this.mode = mode;
        this.state = repeatPicker;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                RepeatPicker.stepRepeat(this.state, -1);
                break;
            default:
                RepeatPicker.stepRepeat(this.state, 1);
                break;
        }
        return Unit.INSTANCE;
    }
}
