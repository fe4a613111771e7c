/*
 * When a radio button is checked, stores the mode from its tag in the owner's schedule, raising
 * the interval to at least 2 for EVERY_N, then refreshes the owner.
 */
package app.shelf

import android.view.View
import android.widget.RadioGroup

class RepeatChangeListener(val owner: RepeatPicker) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        with(owner) {
            repeat = repeat.copyWith(repeat = group.findViewById<View>(checkedId).tag as RepeatMode)
            if (repeat.repeat == RepeatMode.EVERY_N && repeat.every < 2) {
                repeat = repeat.copyWith(every = 2)
            }
            refresh()
        }
    }
}
