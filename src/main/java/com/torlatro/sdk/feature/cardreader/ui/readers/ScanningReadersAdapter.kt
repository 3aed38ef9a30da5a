/*
 * Feeds a RecyclerView with a header row, one row per discovered card reader and an invisible
 * footer, so a reader row at position p shows readers[p - 1]. Callers first store a new list with
 * scheduleUpdate and then call postUpdate. That call diffs the shown list against the scheduled
 * one, replaces readers and dispatches the changes. Readers whose address was not shown before get
 * animate = true. The first bind of such a row plays a fade-in transition and then clears the flag
 * in readers, so later rebinds show the row without it.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import com.torlatro.sdk.commons.accessibility.setContentDescriptionForNumberAsDigits
import com.torlatro.sdk.feature.cardreader.ui.R

class ScanningReadersAdapter(private val inflater: LayoutInflater) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Next list to show. It stays pending until postUpdate runs, and the diff callback reads it as
     * the new list.
     */
    var scheduledUpdate: List<ReaderInfo> = emptyList()
    /**
     * List currently shown. Row count and reader rows derive from it, and onBindViewHolder
     * rewrites it to clear animate flags.
     */
    var readers: List<ReaderInfo> = emptyList()

    override fun getItemCount(): Int {
        // Adds the header and footer rows: three readers give five rows, and zero readers still
        // give two.
        return readers.size + 2
    }

    /**
     * View types are 0 for the header, 1 for the last position and 2 for anything between; with
     * two readers the footer sits at position 3.
     */
    override fun getItemViewType(position: Int): Int = when (position) {
        0 -> 0 // header
        readers.size + 1 -> 1 // footer
        else -> 2 // reader info
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ReaderViewHolder -> {
                // Position 0 is the header, so position 1 shows readers[0].
                val i = position - 1
                val reader: ReaderInfo = readers[i]
                holder.bind(reader, reader.animate)

                if (reader.animate) {
                    // Stores a copy of the entry with animate false so the fade-in plays only on
                    // the first bind after the reader appears; this holder has already received
                    // true.
                    readers = readers.toMutableList().apply {
                        set(
                            i,
                            reader.copy(animate = false),
                        )
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        0 -> HeaderViewHolder(inflater.inflate(R.layout.pairing_fragment_scanning_item_header, parent, false))
        // The footer inflates the same layout as a reader row, so its hidden view keeps the size
        // of a row.
        1 -> FooterViewHolder(inflater.inflate(R.layout.pairing_fragment_scanning_item, parent, false))
        2 -> ReaderViewHolder(inflater.inflate(R.layout.pairing_fragment_scanning_item, parent, false))
        else -> throw AssertionError()
    }

    fun postUpdate() {
        // Both diffed lists hold the header at index 0 followed by readers, without the footer,
        // and reader rows are matched by address.
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = when {
                oldItemPosition == 0 && newItemPosition == 0 -> true // all headers are the same object
                oldItemPosition == 0 && newItemPosition != 0 -> false // header with item are different objects
                oldItemPosition != 0 && newItemPosition == 0 -> false // item with header are different objects
                else -> readers[oldItemPosition - 1].address == scheduledUpdate[newItemPosition - 1].address
            }

            // Contents are judged by address alone, as items are, so matching readers produce no
            // change notification.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = when {
                oldItemPosition == 0 && newItemPosition == 0 -> true // all headers are the same content
                oldItemPosition == 0 && newItemPosition != 0 -> false // header with item are different objects
                oldItemPosition != 0 && newItemPosition == 0 -> false // item with header are different objects
                else -> readers[oldItemPosition - 1].address == scheduledUpdate[newItemPosition - 1].address
            }

            override fun getOldListSize(): Int {
                return readers.size + 1
            }

            override fun getNewListSize(): Int {
                return scheduledUpdate.size + 1
            }
        })

        // Runs after calculateDiff has used the old readers and before dispatchUpdatesTo, so binds
        // triggered by the dispatch read the new list.
        readers = scheduledUpdate.map {
            // mark as new for animation
            when {
                // A known address keeps the incoming entry, and an unseen one is copied with
                // animate = true; old [A] and new [A, B] mark only B.
                readers.any { reader -> reader.address == it.address } -> it
                else -> it.copy(animate = true)
            }
        }

        result.dispatchUpdatesTo(this)
    }

    /**
     * Returns the adapter so that postUpdate can be chained onto the call.
     */
    fun scheduleUpdate(newReaders: List<ReaderInfo>) = apply {
        scheduledUpdate = newReaders
    }

    private class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // Invisible rather than gone, so the footer still takes up layout space.
            view.isInvisible = true
        }
    }

    private class ReaderViewHolder(
        view: View,
    ) : RecyclerView.ViewHolder(view) {

        private val readerImage: ImageView = view.findViewById(R.id.pairing_scanning_item_reader_image)

        private val readerName: TextView = view.findViewById(R.id.pairing_scanning_item_reader_name)
        private val animatedBackground: View = view.findViewById(R.id.pairing_scanning_item_animated_background)
        private val container: ViewGroup = view.findViewById(R.id.pairing_scanning_item_container)
        /**
         * Inflated once per holder and reused on every animated bind.
         */
        private val transition = TransitionInflater.from(view.context).inflateTransition(R.transition.pairing_scanning_list_item_animation)

        fun bind(info: ReaderInfo, animate: Boolean) {
            // Ends any transition still running in the container, so a recycled holder does not
            // carry another row's animation into this bind.
            TransitionManager.endTransitions(container)
            if (animate) {
                // Hides the row, then reveals it on the next animation frame inside a delayed
                // transition, so the transition captures the change from invisible to visible.
                container.isInvisible = true
                container.postOnAnimation {
                    TransitionManager.beginDelayedTransition(container, transition)
                    container.isVisible = true
                }
            } else {
                container.isVisible = true
            }
            // Transition names come from the data, which ties this row's image and background to
            // shared element transitions.
            ViewCompat.setTransitionName(readerImage, info.readerImageTransitionName)
            ViewCompat.setTransitionName(animatedBackground, info.backgroundTransitionName)
            // The listener captures this bind's info, so a recycled holder reports the address of
            // the reader it currently shows.
            itemView.setOnClickListener { info.onClick(info.address) }
            readerImage.setImageResource(info.readerImage)
            readerImage.contentDescription = readerImage.context.getString(info.readerModelName)
            readerName.text = info.code
            readerName.setContentDescriptionForNumberAsDigits(info.code)
        }
    }

    /**
     * Row data for one reader. The address is its identity in diffs and the value passed to
     * onClick, and animate is the one-shot fade-in flag.
     */
    data class ReaderInfo(
        val onClick: (address: String) -> Unit,
        val address: String,
        val code: String,
        val readerImageTransitionName: String,
        val backgroundTransitionName: String,
        @DrawableRes val readerImage: Int,
        @StringRes val readerModelName: Int,
        var animate: Boolean = false,
    )
}
