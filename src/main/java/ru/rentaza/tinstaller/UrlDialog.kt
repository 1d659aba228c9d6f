package ru.rentaza.tinstaller

import android.app.Activity
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

class UrlDialog {
    /** Asks for an address, starting from value: OK hands the text to onOk, Cancel calls onCancel. */
    fun show(context: Activity, value: String, onOk: (url: String) -> Unit, onCancel: () -> Unit) {
        val editText = context.layoutInflater.inflate(R.layout.item_edittext, null) as EditText
        editText.setText(value)
        AlertDialog.Builder(context)
            .setTitle(R.string.enter_address)
            .setView(editText)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> onOk(editText.text.toString()) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel() }
            .show()
    }
}
