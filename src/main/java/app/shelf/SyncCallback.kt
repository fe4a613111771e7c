package app.shelf

import android.widget.TextView
import app.sync.Haptics
import app.sync.HapticKind
import app.sync.Palette
import io.github.xtratter.appshelf.MainActivity
import java.io.InterruptedIOException
import java.text.SimpleDateFormat
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * kind selects the role. With 0 it is a progress callback taking a byte count, where state is the
 * cancel flag and detail the last reported count. With 1 it is a completion callback taking a
 * SyncResult, where state is the Account and detail the date format.
 */
class SyncCallback : (Any?) -> Unit {
    constructor(state: AtomicBoolean, lastReported: Ref.LongRef, activity: MainActivity, label: TextView) {
        kind = 0
        this.state = state
        this.detail = lastReported
        this.activity = activity
        this.label = label
    }

    constructor(state: Account, label: TextView, activity: MainActivity, dateFormat: SimpleDateFormat) {
        kind = 1
        this.label = label
        this.activity = activity
        this.state = state
        this.detail = dateFormat
    }

    override fun invoke(arg: Any?) {
        if (kind == 0) {
            val bytes = arg as Long
            if ((state as AtomicBoolean).get()) {
                // Cancelling works by throwing out of the progress callback into the running
                // transfer.
                throw InterruptedIOException()
            }
            // report progress only every 512 KiB
            val lastShown = detail as Ref.LongRef
            // lastShown.element is the last count shown. For example, from 0, a count of 600000 is shown,
            // and the next one must exceed 1124288.
            if (bytes - lastShown.element > 524288L) {
                lastShown.element = bytes
                runOnUi(activity, SizeLoader(label, activity, bytes))
            }
            return
        }
        updateLastBackupText(state as Account, label, activity, detail as SimpleDateFormat)
        val result = arg as SyncResult
        if (result.success) {
            label.setTextColor(Palette.infoColor)
            Haptics.performFeedback(HapticKind.SUCCESS)
        } else {
            Haptics.performFeedback(HapticKind.ERROR)
        }
        // UI refresh is skipped once the activity is destroyed.
        if (!activity.isDestroyed) {
            activity.refreshUi()
        }
    }

    val kind: Int
    val state: Any
    val detail: Any
    val activity: MainActivity
    val label: TextView
}
