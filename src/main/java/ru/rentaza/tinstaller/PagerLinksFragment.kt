package ru.rentaza.tinstaller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.rentaza.tinstaller.content.Link

/** The catalogue's links. */
class PagerLinksFragment : Fragment() {
    private var links = emptyList<Link>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        listView(inflater, container, LinksAdapter(links))

    companion object {
        fun newInstance(links: List<Link>) = PagerLinksFragment().also { it.links = links }
    }
}
