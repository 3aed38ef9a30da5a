/*
 * Shows the paired card readers as a list whose first row is a fixed header, with one row per
 * ReaderInfo after it, so every reader sits one position further down than its index in
 * readersInfo. update swaps in a new list and redraws every row. ReaderViewHolder copies one
 * ReaderInfo into its row. It hides the battery, connection and update icons that have no value
 * and starts the update animation only if it is not already running. A tap on a row passes that
 * reader's tag to the callback given at construction.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.sdk.commons.accessibility.setContentDescriptionForNumberAsDigits
import com.torlatro.sdk.feature.cardreader.ui.R

internal class PairedReadersAdapter(
    private val inflater: LayoutInflater, private val onReaderInfoClick: (tag: String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The child views are looked up once, when the holder is created. bind then sets each of them,
     * or hides it, for every reader, so a recycled row keeps nothing visible from the reader it
     * showed before.
     */
    class ReaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val readerImage: ImageView = view.findViewById(R.id.pairing_paired_item_reader_image)
        private val readerName: TextView = view.findViewById(R.id.pairing_paired_item_reader_name)
        private val connectionState: TextView = view.findViewById(R.id.pairing_paired_item_connection_state)
        private val batteryLevel: ImageView = view.findViewById(R.id.pairing_paired_item_battery_level)
        private val connectionType: ImageView = view.findViewById(R.id.pairing_paired_item_connection_type)
        private val updateStateImage: ImageView =
            view.findViewById(R.id.pairing_paired_item_update_state_image)

        fun bind(
            readerInfo: ReaderInfo,
            onReaderInfoClick: (tag: String) -> Unit,
        ) {
            // The listener is replaced on every bind, so a recycled row reports the tag of the
            // reader now bound to it and not an earlier one.
            itemView.setOnClickListener {
                onReaderInfoClick(readerInfo.tag)
            }
            readerImage.setImageResource(readerInfo.readerImage)
            // The image is announced by the model name, taken from a string resource, and not by
            // the reader's own name.
            readerImage.contentDescription = readerImage.context.getString(readerInfo.readerModelName)
            // Only an exact leading "zalsaVel " is stripped; other names pass through unchanged.
            // The stripped name is also used for the spoken description, so digits in it are read
            // one by one.
            readerName.text = readerInfo.readerName.removePrefix("zalsaVel ").apply {
                readerName.setContentDescriptionForNumberAsDigits(this)
            }
            connectionState.setText(readerInfo.connectionStateDescription)
            connectionState.setTextColor(readerInfo.connectionStateTextColor)
            batteryLevel.contentDescription = readerInfo.batteryStateContentDescription
            // With a null image the view is set to GONE, so it takes no space; it still holds its
            // old drawable, but nothing shows it.
            if (readerInfo.batteryLevelImage != null) {
                batteryLevel.setImageResource(readerInfo.batteryLevelImage)
                batteryLevel.visibility = View.VISIBLE
            } else {
                batteryLevel.visibility = View.GONE
            }
            if (readerInfo.connectionTypeImage != null) {
                connectionType.setImageResource(readerInfo.connectionTypeImage)
                connectionType.visibility = View.VISIBLE
            } else {
                connectionType.visibility = View.GONE
            }
            // The animated drawable comes from ReaderInfo itself. The isRunning check means
            // rebinding the same drawable does not call start again on an animation that is
            // already playing.
            readerInfo.updateStateImage?.also { updateAvd: AnimatedVectorDrawableCompat ->
                updateStateImage.setImageDrawable(updateAvd)
                updateStateImage.visibility = View.VISIBLE
                if (!updateAvd.isRunning) updateAvd.start()
            } ?: run {
                updateStateImage.visibility = View.GONE
            }
        }
    }

    /**
     * Holds only the inflated header layout; onBindViewHolder binds nothing to it.
     */
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    data class ReaderInfo(
        val tag: String,
        val readerName: String,
        @DrawableRes val readerImage: Int,
        @StringRes val readerModelName: Int,
        @ColorInt val connectionStateTextColor: Int,
        @StringRes val connectionStateDescription: Int,
        @DrawableRes val connectionTypeImage: Int?,
        @DrawableRes val batteryLevelImage: Int?,
        val updateStateImage: AnimatedVectorDrawableCompat?,
        val batteryStateContentDescription: String?,
    )

    /**
     * Assigning this directly does not notify the RecyclerView; update both assigns and redraws.
     */
    var readersInfo: List<ReaderInfo> = emptyList()

    /**
     * The extra 1 is the header row. For example, 3 readers give 4 rows, and an empty list still
     * gives 1 row, the header alone.
     */
    override fun getItemCount(): Int = readersInfo.size + 1

    /**
     * These two type numbers must match the branches of onCreateViewHolder, where 0 is the header
     * and 1 is a reader row.
     */
    override fun getItemViewType(position: Int): Int =
        if (position == 0) 0 else 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Position 2 binds readersInfo[1]. A HeaderViewHolder matches no branch and is left as
        // inflated.
        when (holder) {
            // index 0 is reserved for "Paired readers" header
            is ReaderViewHolder -> holder.bind(readersInfo[position - 1], onReaderInfoClick)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            0 -> HeaderViewHolder(
                inflater.inflate(
                    R.layout.pairing_fragment_paired_readers_item_header, parent, false
                )
            )
            1 -> ReaderViewHolder(
                inflater.inflate(
                    R.layout.pairing_fragment_paired_readers_item, parent, false
                )
            )
            else -> {
                // getItemViewType returns only 0 or 1, so this branch runs only if the two methods
                // stop agreeing.
                throw AssertionError()
            }
        }

    /**
     * Every row is rebound after each call, with no comparison of the old and new lists.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun update(readers: List<ReaderInfo>) {
        readersInfo = readers
        notifyDataSetChanged()
    }
}
