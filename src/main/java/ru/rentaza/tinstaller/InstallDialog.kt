/*
 * Builds an alert dialog with an installing title and a spinning progress bar as its only content.
 * It returns the builder, not a dialog, so the caller can add buttons or settings before calling
 * show.
 */
package ru.rentaza.tinstaller

import android.app.Activity
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog

class InstallDialog {
    fun getDialogProgressBar(context: Activity): AlertDialog.Builder {
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setTitle(context.getString(R.string.installing))

        val progressBar = ProgressBar(context)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // The padding is in pixels, not dp, so the space around the spinner looks smaller on
        // denser screens.
        progressBar.setPadding(40, 40, 40, 40)
        progressBar.layoutParams = layoutParams

        dialogBuilder.setView(progressBar)

        return dialogBuilder
    }
}
