/*
 * Shows a list of reader types, each row with the type's marketing name and icon, and reports the
 * type of a tapped row through the constructor callback. ListAdapter diffs each submitted list
 * against the previous one using DiffCallback, so callers only submit new lists. Each bind reads
 * the two use cases for the bound type.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenvevo.merchant.reader.databinding.SumupItemReaderBinding
import com.fenvevo.merchant.reader.models.Reader
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetReaderSelectionIconUseCase
import com.fenvevo.merchant.reader.usecase.GetReaderMarketingNameUseCase

internal class ReaderSelectionAdapter(
    private val getReaderSelectionIconUseCase: GetReaderSelectionIconUseCase,
    private val getReaderMarketingNameUseCase: GetReaderMarketingNameUseCase,
    private val onReaderClickedListener: (Reader.Type) -> Unit
) : ListAdapter<Reader.Type, ReaderSelectionAdapter.CompatibilityCheckViewHolder>(DiffCallback()) {

    override fun onBindViewHolder(holder: CompatibilityCheckViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CompatibilityCheckViewHolder =
        CompatibilityCheckViewHolder(
            SumupItemReaderBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )

    inner class CompatibilityCheckViewHolder(private val binding: SumupItemReaderBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(reader: Reader.Type) {
            binding.apply {
                tvReaderName.text = getReaderMarketingNameUseCase.invoke(reader)
                // The icon use case returns a drawable resource id, which is resolved against the
                // row's own context.
                ivReaderIcon.setImageDrawable(
                    ContextCompat.getDrawable(
                        binding.root.context,
                        getReaderSelectionIconUseCase.invoke(reader)
                    )
                )
                // The listener is replaced on every bind, so a recycled row reports the type it
                // now shows rather than the one it was first bound to.
                root.setOnClickListener { onReaderClickedListener(reader) }
            }
        }
    }

    class DiffCallback : DiffUtil.ItemCallback<Reader.Type>() {
        /**
         * Rows are matched by ordinal, and a matched pair is redrawn only if the two types are not
         * equal.
         */
        override fun areItemsTheSame(oldItem: Reader.Type, newItem: Reader.Type) = oldItem.ordinal == newItem.ordinal

        override fun areContentsTheSame(oldItem: Reader.Type, newItem: Reader.Type) = oldItem == newItem
    }
}
