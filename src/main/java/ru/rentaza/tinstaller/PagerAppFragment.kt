package ru.rentaza.tinstaller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import ru.rentaza.tinstaller.content.App

/** One category's apps. It holds the catalogue's own App objects, so marks and progress show at once. */
class PagerAppFragment : Fragment() {
    private var apps = emptyList<App>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        listView(inflater, container, AppsAdapter(apps))

    companion object {
        fun newInstance(apps: List<App>) = PagerAppFragment().also { it.apps = apps }
    }
}

/** The vertical list that a pager fragment shows, with D-pad focus kept inside it. */
internal fun listView(inflater: LayoutInflater, container: ViewGroup?, adapter: RecyclerView.Adapter<*>): View =
    (inflater.inflate(R.layout.fragment_list, container, false) as RecyclerView).also {
        it.layoutManager = FocusLinearLayoutManager(inflater.context, RecyclerView.VERTICAL, false)
        it.adapter = adapter
    }
