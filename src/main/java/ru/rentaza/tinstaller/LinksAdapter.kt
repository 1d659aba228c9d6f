/*
 * Shows a list of Link entries using the same row layout as the app list, but as plain links. The
 * selection checkbox, the progress bar and the status icon are always hidden. Tapping a row opens
 * the link's URL, and a long press opens its review link when one is set. Rows are reused, so
 * every bind resets the text, the visibility of each view and the handlers.
 */
package ru.rentaza.tinstaller

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.rentaza.tinstaller.content.Link

class LinksAdapter(val list: List<Link>) : RecyclerView.Adapter<LinksAdapter.ViewHolder>() {

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false)
        view.nextFocusRightId = R.id.btnInstall
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val view = holder.view
        val link = list[position]
        // Cleared first so a reused row does not keep the description of the entry it showed
        // before.
        view.findViewById<TextView?>(R.id.tvDescription)?.text = null
        if (!link.title.isNullOrEmpty()) {
            if (view.findViewById<TextView?>(R.id.tvTitle) != null)
                // The title is shown as plain text, while the app list uses a colored display
                // title.
                view.findViewById<TextView?>(R.id.tvTitle)?.text =
                    link.title
            view.findViewById<TextView?>(R.id.tvDescription)?.text = link.description
        } else if (!link.description.isNullOrEmpty()) {
            view.findViewById<TextView?>(R.id.tvTitle)?.text = link.description
        } else {
            view.findViewById<TextView?>(R.id.tvTitle)?.text = link.url
        }

        if (!link.app_review.isNullOrEmpty()) {
            view.findViewById<ImageView>(R.id.btnReview).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(link.app_review))
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    view.context.startActivity(i)
                }
            }
        } else
            view.findViewById<ImageView>(R.id.btnReview).visibility = View.GONE

        // Hidden on every bind, because these views come from the shared row layout and are not
        // used for links.
        view.findViewById<ProgressBar?>(R.id.pbLoad)?.apply {
            visibility = View.GONE
        }
        view.findViewById<ImageView?>(R.id.ivDone)?.apply {
            visibility = View.GONE
        }
        view.findViewById<CheckBox?>(R.id.cbSelectApp)?.apply {
            visibility = View.GONE
        }

        view.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(link.url))
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The link opens through the application-wide context, not the row's context. Starting
            // an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which is set
            // above.
            ru.rentaza.tinstaller.app.App.context.startActivity(i)
        }
        if (!link.app_review.isNullOrEmpty()) {
            view.setOnLongClickListener {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(link.app_review))
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                view.context.startActivity(i)
                // Returning true consumes the long press, so the click that opens the URL does not
                // also run.
                true
            }
        } else
            view.setOnLongClickListener(null)
    }

    override fun getItemCount(): Int = list.size
}
