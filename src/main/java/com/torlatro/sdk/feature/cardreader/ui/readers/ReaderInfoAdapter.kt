/*
 * Shows a mixed list of reader details in which each ItemType subclass carries a fixed view type
 * number. getItemViewType reads that number from the item, onCreateViewHolder maps it to a layout
 * and holder, and onBindViewHolder casts the item back to the type that holder expects. Both the
 * full reader view and the updating view can show a forget button; a tap on it passes the item's
 * CardReaderState to onForgetReader. update replaces the whole list and redraws every row.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalsavel.ui.components.listitem.OttoListItemComponent
import com.torlatro.sdk.commons.accessibility.setContentDescriptionForNumberAsDigits
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.ui.R
import views.reset

internal class ReaderInfoAdapter(
    private val inflater: LayoutInflater,
    private val onForgetReader: (reader: CardReaderState) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each subclass fixes its view type in the constructor (0, 1 or 2). A new subclass needs a
     * matching branch in onCreateViewHolder, or creating its row throws AssertionError.
     */
    sealed class ItemType(val viewType: Int) {
        /**
         * title is a string resource id, resolved when the row is bound; description is shown
         * exactly as given.
         */
        class DetailText(val title: Int, val description: String) : ItemType(0)
        class InfoPresentation(
            @DrawableRes val readerImage: Int,
            val readerName: String,
            val showForgetReaderButton: Boolean,
            val reader: CardReaderState,
            val connected: Boolean,
        ) : ItemType(1)

        /**
         * A progress of -1 makes the bar indeterminate; any other value is used as the bar's
         * progress. progressColor is a colour resource id, not a resolved colour.
         */
        class Updating(
            val progress: Int,
            val progressTitle: String,
            @ColorRes val progressColor: Int,
            @DrawableRes val readerImage: Int,
            @StringRes val description: Int?,
            val readerName: String,
            val showForgetReaderButton: Boolean,
            val reader: CardReaderState,
        ) : ItemType(2)
    }

    class DetailTextViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        private val detailTextItemComponent: OttoListItemComponent =
            view.findViewById(R.id.pairing_reader_info_detail_text)

        fun bind(detailText: ItemType.DetailText) {
            detailTextItemComponent.setLeadingPrimaryText(view.context.getString(detailText.title))
            detailTextItemComponent.setTrailingPrimaryText(detailText.description)
            // The value is also set as the trailing text's spoken description, through the helper
            // that handles numbers as digits.
            detailTextItemComponent.trailingPrimaryTextView.setContentDescriptionForNumberAsDigits(
                detailText.description
            )
        }
    }

    class ReaderInfoPresentationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val readerImage: ImageView = view.findViewById(R.id.pairing_reader_info_reader_image)
        private val readerName: TextView = view.findViewById(R.id.pairing_reader_info_card_reader_name)
        private val readerUpToDateText: TextView =
            view.findViewById(R.id.pairing_reader_info_up_to_date_description)
        private val readerUpToDateIcon: ImageView =
            view.findViewById(R.id.pairing_reader_info_up_to_date_image)
        val button: Button = view.findViewById(R.id.pairing_reader_info_forget_button)

        fun bind(
            item: ItemType.InfoPresentation,
            onClick: (reader: CardReaderState) -> Unit,
        ) {
            // reset runs before this item's visibility or listener is applied, so what this bind
            // sets comes after whatever reset does.
            button.reset()
            readerImage.setImageResource(item.readerImage)
            readerName.text = item.readerName
            // The text and the icon follow the same flag: both are shown when connected and both
            // are GONE when not.
            readerUpToDateText.visibility = if (item.connected) View.VISIBLE else View.GONE
            readerUpToDateIcon.visibility = if (!item.connected) View.GONE else View.VISIBLE
            // When the button is allowed, a tap passes this item's reader to onClick, which
            // onBindViewHolder supplies as onForgetReader.
            if (item.showForgetReaderButton) {
                button.setOnClickListener {
                    onClick(item.reader)
                }
            } else {
                button.visibility = View.GONE
            }
        }
    }

    class UpdatingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val readerImage: ImageView = view.findViewById(R.id.pairing_reader_info_updating_reader_image)
        private val readerName: TextView = view.findViewById(R.id.pairing_reader_info_card_reader_name)
        private val progressTitle: TextView =
            view.findViewById(R.id.pairing_reader_info_updating_progress_title)
        private val progressBar: ProgressBar = view.findViewById(R.id.pairing_reader_info_updating_progress)
        private val description: TextView = view.findViewById(R.id.pairing_reader_info_updating_description)
        val button: Button = view.findViewById(R.id.pairing_reader_info_forget_button)

        fun bind(item: ItemType.Updating, onClick: (reader: CardReaderState) -> Unit) {
            button.reset()
            readerImage.setImageResource(item.readerImage)
            readerName.text = item.readerName
            progressTitle.text = item.progressTitle
            setTint(progressBar, item.progressColor)
            if (item.showForgetReaderButton) {
                button.setOnClickListener {
                    onClick(item.reader)
                }
            } else {
                button.visibility = View.GONE
            }
            // For example, 40 turns indeterminate mode off and sets the progress to 40. For -1 the
            // flag is set only if the bar is not already indeterminate, so rebinding an
            // indeterminate item leaves the bar as it is.
            if (item.progress != -1) {
                progressBar.isIndeterminate = false
                progressBar.progress = item.progress
            } else {
                if (!progressBar.isIndeterminate) {
                    progressBar.isIndeterminate = true
                }
            }
            // A null description hides the view with GONE; otherwise the string resource is set
            // and the view is shown.
            item.description?.also {
                description.setText(it)
                description.visibility = View.VISIBLE
            } ?: run {
                description.visibility = View.GONE
            }
        }

        /**
         * Tints both the progress and the indeterminate drawables, so the bar has the same colour
         * in either mode. The colour resource id is resolved against the bar's own context, and
         * the id is stored under R.id.progress_bar_tint_color afterwards. If a recycled bar
         * already carries the same id, the method returns before any drawable is touched.
         */
        fun setTint(progressBar: ProgressBar, @ColorRes color: Int) {
            // the applied colour is remembered in a view tag to skip repeated tinting
            if (progressBar.getTag(R.id.progress_bar_tint_color) == color) return
            val colorInt = ContextCompat.getColor(progressBar.context, color)
            DrawableCompat.setTint(DrawableCompat.wrap(progressBar.progressDrawable), colorInt)
            DrawableCompat.setTint(DrawableCompat.wrap(progressBar.indeterminateDrawable), colorInt)
            progressBar.setTag(R.id.progress_bar_tint_color, color)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun update(items: List<ItemType>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Assigning this directly does not notify the RecyclerView; update both assigns and redraws.
     */
    var items: List<ItemType> = emptyList()

    override fun getItemCount(): Int = items.size

    /**
     * An Updating item, for example, returns 2, which onCreateViewHolder turns into an
     * UpdatingViewHolder.
     */
    override fun getItemViewType(position: Int) = items[position].viewType

    /**
     * Each cast holds because the holder was created from the view type of the item at this same
     * position. A subclass whose viewType pointed to another holder's layout would throw
     * ClassCastException here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is DetailTextViewHolder -> holder.bind(items[position] as ItemType.DetailText)
            is UpdatingViewHolder -> holder.bind(
                items[position] as ItemType.Updating, onForgetReader
            )
            is ReaderInfoPresentationViewHolder -> holder.bind(
                items[position] as ItemType.InfoPresentation, onForgetReader
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            0 -> DetailTextViewHolder(
                inflater.inflate(
                    R.layout.pairing_fragment_reader_info_item_detail_text, parent, false
                )
            )
            1 -> ReaderInfoPresentationViewHolder(
                inflater.inflate(
                    R.layout.pairing_fragment_reader_info_item_info_presentation, parent, false
                )
            )
            2 -> UpdatingViewHolder(
                inflater.inflate(
                    R.layout.pairing_fragment_reader_info_item_updating, parent, false
                )
            )
            else -> {
                // Reached only if an item reports a view type other than 0, 1 or 2.
                throw AssertionError()
            }
        }
}
