package ru.rentaza.tinstaller.utils

import ru.rentaza.tinstaller.app.App
import ru.rentaza.tinstaller.utils.SPUtils.get
import ru.rentaza.tinstaller.utils.SPUtils.set

/**
 * The app's settings, kept in its preferences through SPUtils. URL and method are also reached as
 * getURL()/setURL() and setMethod(), so their property accessors carry other JVM names.
 */
object Prefs {
    var URL: String
        @JvmName("url") get() = App.context["url", ""]!!
        @JvmName("url") set(value) { App.context["url"] = value }

    fun getURL() = URL

    fun setURL(url: String) {
        URL = url
    }

    val isFirstRun: Boolean
        get() = App.context["first_run", true]!!

    fun setFirstRun() {
        App.context["first_run"] = false
    }

    /** "default" or "adb"; blank until one is chosen. */
    var method: String
        @JvmName("method") get() = App.context["method", ""]!!
        @JvmName("method") set(value) { App.context["method"] = value }

    fun setMethod(m: String) {
        method = m
    }

    /** The adb daemon's address, "host[:port]". */
    var installationURL: String
        get() = App.context["installation_url", ""]!!
        set(value) { App.context["installation_url"] = value }

    val isLicenseAgree: Boolean
        get() = App.context["license_agree", false]!!

    fun setLicenseAgree() {
        App.context["license_agree"] = true
    }
}
