/*
 * Holds one catalog entry parsed from JSON, with mutable selection and progress state and a
 * version assigned separately, and builds display titles from it.
 */
package ru.rentaza.tinstaller.content

import android.text.Html

data class App(
        val description: String?,
        val title: String?,
        val url: String,
        val mirror: String?,
        val category: String,
        val app_review: String?,
        var select: Boolean,
        var progress: Int
) {
    var ver: String? = null

    fun getDisplayTitle(): String {
        // Throws if either title or ver is null.
        return title!! + " v" + ver!!
    }

    @Suppress("DEPRECATION")
    fun getDisplayTitleColored(): CharSequence {
        val ver_clr = "<font color='green'>" + "   " + ver!! + "</font>"
        return Html.fromHtml(title!! + ver_clr)
    }
}
