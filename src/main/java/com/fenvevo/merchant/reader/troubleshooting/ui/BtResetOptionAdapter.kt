/*
 * Shows a list of Bluetooth reset options, each with a title naming the reader, a description, an
 * icon and three status views. The adapter is given the reader type and a flag saying whether the
 * device's Bluetooth has been reset. bind reads both, together with the Android version, to decide
 * which of the progress bar, confirmation icon and navigation icon show. Tapping a row updates
 * those views first and then passes the option to the click listener given at construction. List
 * changes are diffed by plain equality of options.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui

import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenvevo.base.common.extensions.invisible
import com.fenvevo.base.common.extensions.visible
import com.fenvevo.merchant.reader.databinding.SumupItemResetOptionBinding
import com.fenvevo.merchant.reader.models.Reader
import com.fenvevo.merchant.reader.troubleshooting.model.BtResetOption
import com.fenvevo.merchant.reader.usecase.GetReaderMarketingNameUseCase

class BtResetOptionAdapter(
    private var getReaderMarketingNameUseCase: GetReaderMarketingNameUseCase,
    private var reader: Reader.Type,
    private var hasBluetoothOnDeviceBeenReset: Boolean,
    private val onResetOptionClickedListener: (btResetOption: BtResetOption) -> Unit
) : ListAdapter<BtResetOption, BtResetOptionAdapter.ViewHolder>(DiffCallback()) {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        getItem(position).also { btResetOption ->
            holder.bind(btResetOption)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToParent is false because the RecyclerView adds the item view itself.
        val binding = SumupItemResetOptionBinding.inflate(inflater, parent, false)
        return ViewHolder(binding)
    }

    inner class ViewHolder(val binding: SumupItemResetOptionBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(btResetOption: BtResetOption) {
            // The option's title string takes the reader's marketing name as its format argument.
            binding.tvTitle.text = binding.root.context.getString(
                btResetOption.title,
                getReaderMarketingNameUseCase(reader),
            )
            binding.tvDescription.text = binding.root.context.getString(btResetOption.description)
            binding.ivIcon.setImageDrawable(
                ContextCompat.getDrawable(
                    binding.root.context,
                    btResetOption.icon
                )
            )
            // Phone and Tablet are matched by type, while the other three options are matched by
            // equality with a single instance.
            when {
                (btResetOption is BtResetOption.Phone) || (btResetOption is BtResetOption.Tablet) -> {
                    // Worked case: below API 33 with the reset flag true, the progress bar and
                    // confirmation show and the navigation icon is gone. On API 33 or above, the
                    // progress bar is invisible but keeps its space, confirmation is gone and
                    // navigation shows.
                    binding.progressBar.isInvisible =
                        !hasBluetoothOnDeviceBeenReset || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    binding.ivConfirmation.isVisible =
                        hasBluetoothOnDeviceBeenReset && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    binding.ivNavigationIcon.isVisible =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                }

                (btResetOption == BtResetOption.Air) || (btResetOption == BtResetOption.Solo) || (btResetOption == BtResetOption.ThreeG) -> {
                    // Reader-side options ignore both the reset flag and the Android version.
                    binding.progressBar.invisible()
                    binding.ivConfirmation.invisible()
                    binding.ivNavigationIcon.visible()
                }
            }

            binding.root.setOnClickListener {
                when {
                    (btResetOption is BtResetOption.Phone) || (btResetOption is BtResetOption.Tablet) -> {
                        // Below API 33 a tap shows the progress bar; from 33 on, the bar becomes
                        // gone rather than invisible.
                        binding.progressBar.isVisible =
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        binding.ivConfirmation.invisible()
                    }

                    (btResetOption == BtResetOption.Air) || (btResetOption == BtResetOption.Solo) || (btResetOption == BtResetOption.ThreeG) -> {
                        binding.progressBar.invisible()
                        binding.ivConfirmation.invisible()
                    }
                }

                // The listener is called only after the row's views have been updated.
                onResetOptionClickedListener(btResetOption)
            }
        }
    }

    class DiffCallback : DiffUtil.ItemCallback<BtResetOption>() {

        override fun areItemsTheSame(oldItem: BtResetOption, newItem: BtResetOption): Boolean {
            // Identity and content both use equality, so a changed option is treated as a
            // different item rather than as an updated one.
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: BtResetOption, newItem: BtResetOption): Boolean {
            return oldItem == newItem
        }
    }
}
