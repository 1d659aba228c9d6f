package ru.rentaza.tinstaller

import android.content.Intent
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    private val served = Served().apply {
        files["/catalogue.json"] = """
            {"apps": [
              {"title": "Zeta", "ver": "3.0", "description": "zeta player", "url": "${url("/z.apk")}", "category": "Video"},
              {"title": "alpha", "ver": "1.2", "description": "alpha tool", "url": "${url("/a.apk")}", "mirror": "${url("/m/a.apk")}",
               "category": "Tools", "app_review": "https://review.example/alpha"},
              {"title": "Beta", "ver": "2.0", "description": "beta tool", "url": "${url("/b.apk")}", "category": "Tools"}],
             "links": [
              {"title": "Forum", "description": "the forum", "url": "https://forum.example/"},
              {"description": "a guide", "url": "https://guide.example/"}]}
        """.toByteArray()
    }

    @After
    fun stop() = served.close()

    private fun MainActivity.titles(tab: Int) = rows(tab).map { it.text(R.id.tvTitle) }

    @Test
    fun catalogueShowsAsTabsAndRows() {
        val main = startWithCatalogue(served.url("/catalogue.json"))
        val pager = main.findViewById<ViewPager>(R.id.vpCategories)
        assertEquals(listOf("Всички", "Полезные ссылки", "Tools", "Video"),
            (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it) })
        assertEquals(View.GONE, main.findViewById<View>(R.id.flProgress).visibility)

        val rows = main.rows(0)
        assertEquals(listOf("alpha 1.2", "Beta 2.0", "Zeta 3.0"), rows.map { it.text(R.id.tvTitle) })
        assertEquals("alpha tool", rows[0].text(R.id.tvDescription))
        val title = rows[0].findViewById<TextView>(R.id.tvTitle).text as Spanned
        val version = title.getSpans(0, title.length, ForegroundColorSpan::class.java).single()
        assertEquals("1.2", title.substring(title.getSpanStart(version), title.getSpanEnd(version)).trim())
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), rows.map { it.findViewById<View>(R.id.btnReview).visibility })

        assertEquals(listOf("Forum", "a guide"), main.titles(1))
        assertEquals(listOf("alpha 1.2", "Beta 2.0"), main.titles(2))
        assertEquals(listOf("Zeta 3.0"), main.titles(3))
    }

    @Test
    fun enterUrlReplacesTheCatalogueOrToastsWhenNothingAnswers() {
        val main = startWithCatalogue(served.url("/catalogue.json"))
        served.files["/other.json"] = """{"apps": [{"title": "Gamma", "ver": "1", "url": "g.apk", "category": "Games"}]}""".toByteArray()
        main.findViewById<View>(R.id.btnEnterUrl).performClick()
        answer(served.url("/other.json"))
        waitFor { main.findViewById<ViewPager>(R.id.vpCategories).adapter!!.count == 2 }
        assertEquals(listOf("Gamma 1"), main.titles(0))

        main.findViewById<View>(R.id.btnEnterUrl).performClick()
        answer(served.url("/missing.json"))
        waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.error_retrieve_data) }
        waitFor { main.findViewById<View>(R.id.flProgress).visibility == View.GONE }
        assertTrue(main.findViewById<View>(R.id.btnInstall).isEnabled)
    }

    @Test
    fun rowsAndButtonsChooseApps() {
        val main = startWithCatalogue(served.url("/catalogue.json"))
        val marks = { main.rows(0).map { it.findViewById<CheckBox>(R.id.cbSelectApp).isChecked } }
        main.rows(0)[0].performClick()
        main.rows(0)[2].findViewById<CheckBox>(R.id.cbSelectApp).performClick()
        assertEquals(listOf(true, false, true), main.apps().map { it.select })
        assertEquals(listOf(true, false, true), marks())
        main.rows(0)[0].performClick()
        assertEquals(listOf(false, false, true), main.apps().map { it.select })

        main.findViewById<View>(R.id.btnSelectAll).performClick()
        idle()
        assertEquals(listOf(true, true, true), marks())
        main.findViewById<View>(R.id.btnDeselect).performClick()
        idle()
        assertEquals(listOf(false, false, false), main.apps().map { it.select })
        assertEquals(listOf(false, false, false), marks())
    }

    @Test
    fun linksAndReviewsOpenTheirAddresses() {
        val main = startWithCatalogue(served.url("/catalogue.json"))
        started()
        fun opened() = started().single().also { assertEquals(Intent.ACTION_VIEW, it.action) }.data.toString()

        main.rows(1)[0].performClick()
        assertEquals("https://forum.example/", opened())
        main.rows(0)[0].findViewById<View>(R.id.btnReview).performClick()
        assertEquals("https://review.example/alpha", opened())
        main.rows(0)[0].performLongClick()
        assertEquals("https://review.example/alpha", opened())
        val review = main.rows(0)[0].findViewById<View>(R.id.btnReview)
        assertTrue(review.requestFocus()) // D-pad up from the top row's review button keeps it
        assertEquals(review, review.focusSearch(View.FOCUS_UP))
        main.findViewById<View>(R.id.btnGoYouTube).performClick()
        assertEquals("https://www.youtube.com/user/ExampleChannel", opened())
    }
}
