package ru.rentaza.tinstaller.utils

import java.io.File
import java.net.URL
import ru.rentaza.tinstaller.content.App

object Download {
    /** The file name that the address ends in, without its query or fragment. */
    fun getFileNameFromURL(url: String) = url.substringBefore('?').substringBefore('#').substringAfterLast('/')

    /**
     * Fetches app.url into file, or its mirror when the url cannot be had, calling onProgress with
     * 0..100 as the bytes arrive. Throws when neither can be had.
     */
    fun download(app: App, file: File, onProgress: (Int) -> Unit) {
        try {
            fetch(app.url, file, onProgress)
        } catch (e: Exception) {
            if (app.mirror.isNullOrBlank()) throw e
            fetch(app.mirror, file, onProgress)
        }
    }

    private fun fetch(url: String, file: File, onProgress: (Int) -> Unit) {
        val connection = URL(url).openConnection()
        val total = connection.contentLengthLong
        connection.getInputStream().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    done += n
                    if (total > 0) onProgress((done * 100 / total).toInt())
                }
            }
        }
    }
}
