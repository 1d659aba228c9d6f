package ru.rentaza.tinstaller.utils

import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread

/** Runs block off the main thread. */
fun Any.doAsync(block: () -> Unit) {
    thread { block() }
}

/** Runs block on the main thread. */
fun onUI(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}
