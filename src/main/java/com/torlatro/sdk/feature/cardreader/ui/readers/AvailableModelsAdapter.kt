/*
 * Lists reader models in a RecyclerView, framed by a header row and a buy-reader button row.
 * Position 0 is the header, the next positions are the readers in list order, and the last
 * position is the button. update swaps in a new list and redraws every row. Each holder wires its
 * click to a callback: reader rows call their ReaderInfo.onClick, and the button row calls the
 * adapter's onBuyReaderClick.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.ui.R

class AvailableModelsAdapter(private val inflater: LayoutInflater, private val onBuyReaderClick: () -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var readersInfo: List<ReaderInfo> = emptyList()

    override fun getItemCount(): Int {
        // The header and button rows always exist, so an empty list still gives a count of 2.
        return 2 + readersInfo.size
    }

    /**
     * With 3 readers, position 0 is type 0 (header), position 4 is type 1 (button), and positions
     * 1 to 3 are type 2 (readers). With no readers, position 1 is the button.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> 0
            (1 + readersInfo.size) -> 1
            else -> 2
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ReaderViewHolder) {
            // Position is shifted by one for the header, so position 1 binds readersInfo[0].
            // Header holders need no binding.
            holder.bind(readersInfo[position - 1])
        } else if (holder is ButtonViewHolder) {
            holder.bind(onBuyReaderClick)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> HeaderViewHolder(inflater.inflate(R.layout.pairing_fragment_available_models_item_header, parent, false))
            1 -> ButtonViewHolder(inflater.inflate(R.layout.pairing_fragment_available_models_item_buy_button, parent, false))
            2 -> ReaderViewHolder(inflater.inflate(R.layout.pairing_fragment_available_models_item, parent, false))
            else -> throw AssertionError()
        }
    }

    fun update(readers: List<ReaderInfo>) {
        // ReaderInfo is a data class, so this compares every field of every element, the onClick
        // and drawable fields included.
        if (readersInfo == readers) return

        readersInfo = readers
        // This redraws every row, including the header and button.
        notifyDataSetChanged()
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)
    class ButtonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val button: Button = view.findViewById(R.id.pairing_available_reader_buy_reader_button)

        fun bind(onClick : () -> Unit) {
            // Each bind sets a new listener, so a recycled holder drops the previous callback.
            button.setOnClickListener { onClick.invoke() }
        }
    }

    class ReaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val readerImage: ImageView = view.findViewById(R.id.pairing_available_models_item_reader_image)
        private val readerModelName: TextView = view.findViewById(R.id.pairing_available_models_item_reader_model_name)
        private val connectionTypeName: TextView = view.findViewById(R.id.pairing_available_models_item_connection_type_name)
        private val readerDetected: TextView = view.findViewById(R.id.pairing_available_models_item_reader_detected)

        fun bind(info: ReaderInfo) {
            // The listener captures this info, so a recycled row reports the model it now shows.
            itemView.setOnClickListener {
                info.onClick(info.readerModel)
            }

            readerImage.setImageResource(info.readerImage)
            readerModelName.setText(info.readerModelName)
            connectionTypeName.setText(info.connectionTypeName)

            // When there is detection text, it replaces the connection-type label. INVISIBLE hides
            // a view but keeps its layout space.
            if (info.detectedReaders != null) {
                readerDetected.text = info.detectedReaders
                readerDetected.visibility = View.VISIBLE
                connectionTypeName.visibility = View.INVISIBLE
                // A null drawable clears the start drawable left over from an earlier bind.
                readerDetected.setCompoundDrawablesWithIntrinsicBounds(info.detectedReadersDrawable, null, null, null)

                // The animation starts only if it is not already running, so binding the same
                // drawable again does not restart it.
                info.detectedReadersDrawable?.let { drawable ->
                    if (!drawable.isRunning) drawable.start()
                }

            } else {
                readerDetected.visibility = View.INVISIBLE
                connectionTypeName.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Data for one reader row. readerModel is passed back to onClick, and the Int fields are
     * resource ids. A null detectedReaders selects the connection-type display.
     */
    data class ReaderInfo(
        val readerModel: ReaderModel,
        val onClick: (ReaderModel) -> Unit,
        @DrawableRes val readerImage: Int,
        @StringRes val readerModelName: Int,
        @StringRes val connectionTypeName: Int,
        val detectedReaders: String?,
        val detectedReadersDrawable: AnimatedVectorDrawableCompat?,
    )
}
