/*
 * Keeps the application context in a static field once onCreate runs, and shows short toasts from
 * any thread by posting them to the main looper.
 */
package ru.rentaza.tinstaller.app

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Until this runs, reading context or calling Toast throws, because the lateinit field is
        // still unset.
        contextApp = applicationContext
    }

    companion object {
        private lateinit var contextApp: Context
        val context: Context
            get() = contextApp

        fun Toast(txt: String) {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(contextApp, txt, Toast.LENGTH_SHORT).show()
            }
        }

        fun Toast(@StringRes resId: Int) {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(contextApp, resId, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
