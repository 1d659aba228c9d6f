/*
 * Holds the fetched app list and links and keeps the app list sorted by title, ignoring case;
 * equality, hash, copy and destructuring are written by hand around the sorting property.
 */
package ru.rentaza.tinstaller.content

import java.util.Collections

class Content(
        apps: List<App>?,
        val links: List<Link>?) {

    /**
     * Copying before sorting leaves the caller's list in its original order.
     */
    var apps: List<App>? = if (apps != null) ArrayList(apps).also { Collections.sort(it, AppTitleComparator()) } else apps
        // Sorted in place on read, since Gson fills the field without calling the constructor
        get() {
            // Sorts the stored list in place on each read; an app with a null title makes the
            // comparator throw.
            field?.let { Collections.sort(it, AppTitleComparator()) }
            return field
        }
        set(value) {
            field = if (value != null) ArrayList(value).also { Collections.sort(it, AppTitleComparator()) } else value
        }

    operator fun component1(): List<App>? = apps

    operator fun component2(): List<Link>? = links

    fun copy(apps: List<App>? = this.apps, links: List<Link>? = this.links): Content = Content(apps, links)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Content) return false
        if (apps != other.apps) return false
        if (links != other.links) return false
        return true
    }

    override fun hashCode(): Int = (apps?.hashCode() ?: 0) * 31 + (links?.hashCode() ?: 0)

    override fun toString(): String = "Content(apps=$apps, links=$links)"

    class AppTitleComparator : Comparator<App> {
        override fun compare(o: App, o1: App): Int {
            // Because case is ignored, "apple" sorts before "Banana".
            return o.title!!.compareTo(o1.title!!, ignoreCase = true)
        }
    }
}
