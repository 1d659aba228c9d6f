/*
 * Holds one catalog link parsed from JSON; only url is non-nullable.
 */
package ru.rentaza.tinstaller.content

data class Link(
        val description: String?,
        val title: String?,
        val url: String,
        val app_review: String?
)
