/*
 * Binds a list of App entries to selectable rows that show each entry's name, an optional review
 * link and its download state. The row text, the review button and the state views are all reset
 * on every bind, because RecyclerView reuses row views between entries. The adapter reads and
 * writes each App's select and progress fields directly, so the list it holds is shared with
 * whatever starts downloads and installs. The progress field selects the row state: 0 to 100 is
 * downloading, 101 is done, -1 is idle and -2 is failed.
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
import ru.rentaza.tinstaller.content.App

class AppsAdapter(val list: List<App>) : RecyclerView.Adapter<AppsAdapter.ViewHolder>() {
    /**
     * Shows the download bar filled to prc percent and a download icon in place of the checkbox,
     * so a row can't be deselected while loading.
     */
    private fun setProgress(view: View, prc: Int) {
        view.findViewById<ProgressBar?>(R.id.pbLoad)?.apply {
            visibility = View.VISIBLE
            progress = prc
        }
        view.findViewById<CheckBox?>(R.id.cbSelectApp)?.visibility = View.GONE
        view.findViewById<ImageView?>(R.id.ivDone)?.apply {
            visibility = View.VISIBLE
            setImageResource(R.drawable.ic_file_download)
        }
    }

    /**
     * Returns the row to its selectable look, with only the checkbox shown.
     */
    private fun setIdle(view: View) {
        view.findViewById<ProgressBar?>(R.id.pbLoad)?.apply {
            visibility = View.GONE
        }
        view.findViewById<ImageView?>(R.id.ivDone)?.apply {
            visibility = View.GONE
        }
        view.findViewById<CheckBox?>(R.id.cbSelectApp)?.apply {
            visibility = View.VISIBLE
        }
    }

    /**
     * Shows the done icon in place of the bar and the checkbox.
     */
    private fun setComplete(view: View) {
        view.findViewById<ProgressBar?>(R.id.pbLoad)?.apply {
            visibility = View.GONE
        }
        view.findViewById<CheckBox?>(R.id.cbSelectApp)?.visibility = View.GONE
        view.findViewById<ImageView?>(R.id.ivDone)?.apply {
            visibility = View.VISIBLE
            setImageResource(R.drawable.ic_done)
        }
    }

    /**
     * Shows the error icon in place of the bar and the checkbox.
     */
    private fun setError(view: View) {
        view.findViewById<ProgressBar?>(R.id.pbLoad)?.apply {
            visibility = View.GONE
        }
        view.findViewById<CheckBox?>(R.id.cbSelectApp)?.visibility = View.GONE
        view.findViewById<ImageView?>(R.id.ivDone)?.apply {
            visibility = View.VISIBLE
            setImageResource(R.drawable.ic_error)
        }
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false)
        /**
         * Moving focus right from a row goes to the btnInstall view, so a remote or keypad can
         * reach the install button from the list.
         */
        view.nextFocusRightId = R.id.btnInstall
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val view = holder.view
        val app = list[position]
        // Cleared first because two of the three branches below set no description and would
        // otherwise keep the previous entry's text.
        view.findViewById<TextView?>(R.id.tvDescription)?.text = null
        // Title falls back to the description, then to the URL, so a row is never blank when at
        // least one of them is set.
        if (!app.title.isNullOrEmpty()) {
            if (view.findViewById<TextView?>(R.id.tvTitle) != null) {
                view.findViewById<TextView?>(R.id.tvTitle)?.text = app.getDisplayTitleColored()
            }
            view.findViewById<TextView?>(R.id.tvDescription)?.text = app.description
        } else if (!app.description.isNullOrEmpty()) {
            view.findViewById<TextView?>(R.id.tvTitle)?.text = app.description
        } else {
            view.findViewById<TextView?>(R.id.tvTitle)?.text = app.url
        }

        if (!app.app_review.isNullOrEmpty()) {
            view.findViewById<ImageView>(R.id.btnReview).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(app.app_review))
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    view.context.startActivity(i)
                }
            }
        } else
            view.findViewById<ImageView>(R.id.btnReview).visibility = View.GONE

        // Made visible before the state check, because a reused row may have had it hidden; the
        // progress, complete and error states below hide it again.
        view.findViewById<CheckBox>(R.id.cbSelectApp).visibility = View.VISIBLE
        view.findViewById<CheckBox>(R.id.cbSelectApp).isChecked = app.select

        // For example, progress 45 shows the bar at 45, and 101 shows the done icon.
        if (app.progress in 0..100) {
            setProgress(view, app.progress)
        } else if (app.progress == 101) {
            setComplete(view)
        } else if (app.progress == -1) {
            setIdle(view)
        } else if (app.progress == -2) {
            setError(view)
        }

        view.findViewById<CheckBox>(R.id.cbSelectApp).setOnClickListener {
            // The click handler runs after the checkbox has toggled itself, so isChecked already
            // holds the new value.
            app.select = (it as CheckBox).isChecked
        }

        // Tapping anywhere on the row toggles selection and resets a finished or failed entry to
        // idle (-1), so it can be queued again.
        view.setOnClickListener {
            app.select = !app.select
            view.findViewById<CheckBox>(R.id.cbSelectApp).isChecked = app.select
            setIdle(view)
            app.progress = -1
        }

        if (!app.app_review.isNullOrEmpty()) {
            view.setOnLongClickListener {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(app.app_review))
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                view.context.startActivity(i)
                // Returning true consumes the long press, so the row's click handler does not also
                // toggle selection.
                true
            }
        } else
            view.setOnLongClickListener(null)

    }

    override fun getItemCount(): Int = list.size
}
