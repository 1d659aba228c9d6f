/*
 * Asks the user to choose how apps get installed and saves the choice through Prefs as "default"
 * or "adb". The dialog can't be cancelled by pressing back or tapping outside, so one of its
 * buttons has to close it. Choosing adb stores the setting right away, then tests an adb
 * connection to the address in Prefs.installationURL. If that test throws, the setting goes back
 * to "default" and a toast tells the user. The third button opens the system settings screen and
 * does not change the stored method.
 */
package ru.rentaza.tinstaller

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.tananaev.adblib.AdbConnection
import com.tananaev.adblib.AdbCrypto
import java.net.Socket
import ru.rentaza.tinstaller.utils.CommonUtils
import ru.rentaza.tinstaller.utils.Prefs
import ru.rentaza.tinstaller.utils.doAsync
import ru.rentaza.tinstaller.utils.onUI

class InstallationMethodDialog {
    fun show(context: Activity) {
        val editText = context.layoutInflater.inflate(R.layout.item_edittext, null) as EditText
        editText.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)

        val dialog = AlertDialog.Builder(context).apply {
            setTitle(context.getString(R.string.choose_installation_method))
            setMessage(context.getString(R.string.choose_installation_method_descr))
            setCancelable(false)
            // Cancel is called directly here, and AlertDialog also closes itself after a button
            // click.
            setNegativeButton(context.getString(R.string.installation_method_default)) { dialog: DialogInterface, _: Int ->
                Prefs.setMethod("default")
                dialog.cancel()
            }
            setPositiveButton(context.getString(R.string.installation_method_adb)) { dialog: DialogInterface, _: Int ->
                Prefs.setMethod("adb")

                dialog.cancel()

                // Check the adb connection in the background, falling back to the default method on failure
                this@InstallationMethodDialog.doAsync {
                    try {
                        // The text is split into host and port: "box:5556" gives host "box" and
                        // port 5556, while "box" alone falls back to the standard adb port 5555. A
                        // port that is not a number throws, and the catch below treats that as a
                        // failed connection.
                        val ipPort: List<String> = Prefs.installationURL.split(":")
                        val port = if (ipPort.size > 1) ipPort[1].toInt() else 5555

                        val socket = Socket(ipPort[0], port)
                        val keyPair = CommonUtils.getKeyPair()

                        // AdbCrypto needs a Base64 encoder for the public key. NO_WRAP keeps the
                        // encoded key on one line.
                        val connection = AdbConnection.create(socket, AdbCrypto.loadAdbKeyPair({
                            Base64.encodeToString(it, Base64.NO_WRAP)
                        }, keyPair))

                        // Closing right after connect makes this only a reachability and
                        // authorization check; the connection is not kept.
                        connection.use { it.connect() }
                    } catch (ex: Exception) {
                        // Reverting the setting here means a failed check never leaves "adb"
                        // stored, even though it was saved before the check started.
                        Prefs.setMethod("default")
                        Log.d("InstallationMethodDialo", "catch")
                        ex.printStackTrace()

                        // The toast is posted through onUI because this block runs inside doAsync.
                        onUI {
                            Toast.makeText(
                                context, R.string.cant_connect_using_adb, Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
            setNeutralButton(context.getString(R.string.device_settings)) { dialog: DialogInterface, _: Int ->
                val intent = Intent(Settings.ACTION_SETTINGS)
                // NEW_TASK and CLEAR_TASK start settings as a fresh task instead of stacking it on
                // this app's screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                context.startActivity(intent)
            }
        }

        dialog.show()
    }
}
