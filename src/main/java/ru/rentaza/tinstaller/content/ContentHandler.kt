/*
 * Fetches the catalog JSON from the configured URL on a background thread and caches the parsed
 * Content. It hands that Content to the callback on the main thread and shows the progress overlay
 * while loading. The lock guards the in-flight flag so that only one fetch runs at a time. The
 * load monitor serialises writes to the cache with clearContent. Once the cache is filled, later
 * calls post the cached value without a network request.
 */
package ru.rentaza.tinstaller.content

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.google.gson.Gson
import ru.rentaza.tinstaller.R
import ru.rentaza.tinstaller.utils.Client
import ru.rentaza.tinstaller.utils.Prefs

object ContentHandler {
    private val lock = Object()
    private var isLoad = false
    private val load = Object()

    private var content: Content? = null

    fun clearContent() {
        synchronized(load) { content = null }
    }

    fun loadContent(activity: Activity, onEnd: (content: Content) -> Unit): Unit = with(activity) {
        if (content == null && Prefs.URL.isNotBlank()) {
            synchronized(lock) {
                // A call that arrives while a fetch is running returns without ever invoking its
                // onEnd.
                if (isLoad)
                    return
                isLoad = true
            }
            findViewById<FrameLayout>(R.id.flProgress)?.visibility = View.VISIBLE
            kotlin.concurrent.thread {
                synchronized(load) {
                    try {
                        content = Gson().fromJson(Client().host(Prefs.URL).connect().body, Content::class.java)
                        content?.apps?.forEach { it.progress = -1 }
                    } catch (e: Exception) {
                        // On failure the content stays null, so onEnd is not called and the next
                        // call tries again.
                        ru.rentaza.tinstaller.app.App.Toast(R.string.error_retrieve_data)
                    }
                    isLoad = false
                    content?.also { con ->
                        Handler(Looper.getMainLooper()).post { onEnd(con) }
                    }
                    Handler(Looper.getMainLooper()).post {
                        findViewById<FrameLayout>(R.id.flProgress)?.visibility = View.GONE
                    }
                }
            }
        } else {
            content?.also { con ->
                Handler(Looper.getMainLooper()).post { onEnd(con) }
            }
        }
    }
}
