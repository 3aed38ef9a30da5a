/*
 * Shows a numbered list of instructions in a RecyclerView, with ListAdapter diffing each submitted
 * list through DiffCallback. Each row's number comes from its adapter position, and its title and
 * optional description come from string resources.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.fenvevo.merchant.reader.R as ReaderResourceIds
import com.fenvevo.merchant.reader.databinding.SumupItemInstructionBinding
import com.fenvevo.merchant.reader.troubleshooting.model.Instruction

internal class InstructionsAdapter : ListAdapter<Instruction, InstructionsAdapter.ViewHolder>(
    DiffCallback()
) {

    inner class ViewHolder(private val binding: SumupItemInstructionBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(instruction: Instruction) = with(binding) {
            // Numbers are 1-based, so position 0 is shown as "1" in the prefix format.
            tvInstructionNumber.text = root.context.getString(
                ReaderResourceIds.string.sumup_bt_instruction_title_prefix,
                (adapterPosition + 1).toString()
            )
            tvInstructionTitle.text = root.context.getString(instruction.title)
            tvInstructionDescription.text = instruction.description?.let(root.context::getString)
            // A null description hides the view, so no empty gap is left.
            tvInstructionDescription.isVisible = instruction.description != null
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(getItem(position))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(SumupItemInstructionBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    class DiffCallback : DiffUtil.ItemCallback<Instruction>() {
        /**
         * The title acts as identity, so two instructions with the same title count as the same
         * item.
         */
        override fun areItemsTheSame(oldItem: Instruction, newItem: Instruction) = oldItem.title == newItem.title

        /**
         * Equality decides whether a matched row needs rebinding.
         */
        override fun areContentsTheSame(oldItem: Instruction, newItem: Instruction) = oldItem == newItem
    }
}
