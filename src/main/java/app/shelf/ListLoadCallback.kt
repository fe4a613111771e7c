/*
 * Handles the result of loading a directory list. An empty list shows a warning-coloured "no
 * files" message in the text view. Otherwise the message is cleared and the device picker opens
 * with an ActionThunk tied to the dialog.
 */
package app.shelf

import android.app.AlertDialog
import android.widget.TextView
import io.github.xtratter.appshelf.MainActivity
import io.github.xtratter.appshelf.R
import app.sync.Palette
import java.text.SimpleDateFormat

class ListLoadCallback(
    private val textView: TextView,
    private val activity: MainActivity,
    private val account: Account,
    private val dateFormat: SimpleDateFormat,
    private val dialog: AlertDialog?
) : (Any?) -> Any? {

    override fun invoke(result: Any?): Any? {
        // Any result that is not a List throws here, before the text view is touched.
        val list = result as List<DirectoryListing>
        if (list.isEmpty()) {
            textView.setTextColor(Palette.warningColor)
            textView.setText(R.string.dav_no_files)
        } else {
            textView.setText("")
            showDevicePicker(
                activity,
                account,
                list,
                dateFormat,
                ActionThunk(5, dialog)
            )
        }
        return Unit
    }
}
