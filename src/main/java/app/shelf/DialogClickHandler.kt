/*
 * Routes a click in one of several dialogs, and mode decides how the five untyped constructor
 * slots are read. In mode 0 the clicked item either starts a BackgroundTask on a new thread after
 * a toast, opens the link's browser URL, or opens a custom-scheme add URI built from the link. In
 * mode 1 the clicked index selects a DirectoryListing and shows the version picker. Any other mode
 * starts a RemoteFileLoader on a new thread with the clicked index.
 */
package app.shelf

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import io.github.xtratter.appshelf.MainActivity
import io.github.xtratter.appshelf.R
import java.text.SimpleDateFormat

/**
 * Each slot is cast to a different type per mode, so a caller passing the wrong types gets a
 * ClassCastException only when the user clicks.
 */
class DialogClickHandler(
    private val firstArg: Any?,
    private val secondArg: Any?,
    private val thirdArg: Any?,
    private val fourthArg: Any?,
    private val fifthArg: Any?,
    private val mode: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        // mode picks which dialog this listener belongs to; the constructor arguments depend on it
        when (mode) {
            0 -> {
                val context = firstArg as Context
                val link = secondArg as Link
                when (which) {
                    0 -> {
                        // The Context from firstArg must really be a MainActivity for this item,
                        // or the cast throws.
                        val activity = context as MainActivity
                        Toast.makeText(activity, R.string.lk_github_looking, Toast.LENGTH_SHORT)
                            .show()
                        val applicationContext = activity.applicationContext
                        val packageName = thirdArg as String
                        // The task runs on a plain Thread, so its work stays off the UI thread and
                        // nothing here waits for it.
                        BackgroundTask(
                            activity,
                            applicationContext,
                            link,
                            packageName,
                            fourthArg as String,
                            2
                        ).also { backgroundTask -> Thread(backgroundTask).start() }
                    }

                    // Unlike the add-URI branch below, no value from fifthArg is passed here.
                    1 -> NoteStore.open(context, toBrowserUrl(link.url), null as String?)
                    else -> NoteStore.open(
                        context,
                        "obtainium://add/" + link.url.trim(),
                        fifthArg as String?
                    )
                }
            }

            1 -> {
                // The clicked index goes straight into the list, so the list order must match the
                // order of the dialog's items.
                val listing = (thirdArg as List<DirectoryListing>)[which]
                val account = secondArg as Account
                val format = fourthArg as SimpleDateFormat
                showVersionPicker(
                    firstArg as MainActivity,
                    account,
                    listing,
                    format,
                    fifthArg as () -> Unit
                )
            }

            else -> {
                val account = firstArg as Account
                // The raw index is handed on unchanged, so the loader relies on the same item
                // order as the dialog.
                RemoteFileLoader(
                    account,
                    secondArg as DirectoryListing,
                    thirdArg as List<*>,
                    which,
                    fourthArg as MainActivity,
                    fifthArg as () -> Unit
                ).also { remoteFileLoader -> Thread(remoteFileLoader).start() }
            }
        }
    }
}
