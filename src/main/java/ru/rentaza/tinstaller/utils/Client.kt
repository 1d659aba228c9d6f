package ru.rentaza.tinstaller.utils

import java.net.URL

class Client {
    private var url = ""

    var body = ""
        private set

    fun host(url: String) = apply { this.url = url }

    /** GETs the address into body; a failure or an HTTP error status throws. */
    fun connect() = apply { body = URL(url).readText() }
}
