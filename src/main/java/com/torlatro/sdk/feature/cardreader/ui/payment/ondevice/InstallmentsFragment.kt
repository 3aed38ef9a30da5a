/*
 * Shows a payment step where the customer picks a debit or credit account, an installment count,
 * or both, then sends the chosen InstallmentOption back through viewIntent. When the base class
 * delivers a SelectInstallment state, onSelectInstallment counts the distinct card types and
 * installment counts among the options and picks one of three builders to make the list rows. It
 * then fills the total amount, installs a new Adapter with its own two-column grid, and releases
 * the enter transition postponed in onCreate. onViewCreated must run first, because it binds the
 * views that onSelectInstallment writes to.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.CardType
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrency
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrencyAsOttoAmount
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Reacts to states delivered by PaymentFragment and answers with Cancel or SelectInstallment view
 * intents.
 */
internal class InstallmentsFragment : PaymentFragment() {
    /**
     * Both views are assigned in onViewCreated, so reading them from onSelectInstallment before
     * that point throws UninitializedPropertyAccessException.
     */
    private lateinit var totalAmount: OttoTotalAmountComponent
    private lateinit var list: RecyclerView

    /**
     * Used when options differ by card type only: one header, then one full-width button for the
     * first Debit option and one for the first Credit option.
     */
    private fun onSelectAccount(
        options: List<InstallmentOption>,
    ): List<Adapter.Item> {
        val items = mutableListOf<Adapter.Item>()
        items += Adapter.Item.SectionHeader(getString(R.string.one_installment))
        // first throws NoSuchElementException when no option matches, so the state must contain
        // both a Debit and a Credit option.
        items += Adapter.Item.FullSizeButton(option = options.first { it.cardType == CardType.Debit },
            text = getString(R.string.account_type_selection_debit))
        items += Adapter.Item.FullSizeButton(option = options.first { it.cardType == CardType.Credit },
            text = getString(R.string.account_type_selection_credit))
        return items
    }

    /**
     * Used when options differ by both card type and installment count. It builds the debit and
     * credit single-payment buttons, then a second header followed by half-width buttons for every
     * option with more than one installment, whatever its card type.
     */
    private fun onSelectAccountAndInstallments(
        info: TransactionInfo,
        options: List<InstallmentOption>,
    ): List<Adapter.Item> {
        val items = mutableListOf<Adapter.Item>()
        items += Adapter.Item.SectionHeader(getString(R.string.one_installment))
        // Requires a Debit option with exactly one installment and a Credit one likewise, or first
        // throws.
        items += Adapter.Item.FullSizeButton(option = options.first { it.cardType == CardType.Debit && it.installments == 1 },
            text = getString(R.string.account_type_selection_debit))

        items += Adapter.Item.FullSizeButton(option = options.first { it.cardType == CardType.Credit && it.installments == 1 },
            text = getString(R.string.account_type_selection_credit))
        items += Adapter.Item.SectionHeader(getString(R.string.installments_title))
        // Each multi-installment row reads like "3 x <per-installment amount>", where the amount
        // is the total divided by the installment count.
        items +=
            options
                .filter { it.installments > 1 }
                .map { option ->
                    val formattedInstallmentAmount =
                        formatCurrency(info.currency, info.amount / option.installments)
                    val rawString =
                        "${option.installments} x ${formattedInstallmentAmount}"
                    val text = SpannableStringBuilder(HtmlCompat.fromHtml(rawString, 0))
                    // The span starts after the count prefix, so only the amount is colored. For 3
                    // installments the prefix "3 x " has length 4, so the span runs from index 4
                    // to the end of rawString.
                    text.setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.textAction)),
                        "${option.installments} x ".length,
                        rawString.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )

                    Adapter.Item.HalfSizeButton(
                        option = option,
                        text = text,
                        textType = TextView.BufferType.SPANNABLE
                    )
                }
        return items
    }

    /**
     * Used when all options share one card type: a full-width button for the single-payment
     * option, then a header and half-width rows for every option with more than one installment.
     */
    private fun onSelectInstallments(
        info: TransactionInfo,
        options: List<InstallmentOption>,
    ): List<Adapter.Item> {
        val items = mutableListOf<Adapter.Item>()
        // Throws NoSuchElementException if no option has exactly one installment.
        items +=
            Adapter.Item.FullSizeButton(option = options.first { it.installments == 1 },
                text = getString(R.string.one_installment))
        items += Adapter.Item.SectionHeader(getString(R.string.installments_title))
        items +=
            options
                .filter { it.installments > 1 }
                .map { option ->
                    val formattedInstallmentAmount =
                        formatCurrency(info.currency, info.amount / option.installments)
                    val rawString =
                        "${option.installments} x $formattedInstallmentAmount"
                    val text = SpannableStringBuilder(HtmlCompat.fromHtml(rawString, 0))
                    text.setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.textAction)),
                        "${option.installments} x ".length,
                        rawString.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )

                    Adapter.Item.HalfSizeButton(
                        option = option,
                        text = text,
                        textType = TextView.BufferType.SPANNABLE
                    )
                }
        return items
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Delays the enter transition until onSelectInstallment fills the list; after one second
        // the transition starts anyway.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.payment_fragment_installments, container, false)
    }

    /**
     * Sets uniform auto-size in sp with a step of 1. With min 12, max 24 and target 30, the upper
     * bound becomes 24; with target 10 it becomes 13. coerceIn throws if max.toInt() is below
     * minSp + 1.
     */
    private fun TextView.setAutoSizeText(
        min: Float,
        max: Float,
        target: Float,
    ) {
        val minSp = min.toInt()
        // Upper bound is the target size, kept strictly above the minimum and at most the maximum
        val maxSp = target.toInt().coerceIn(minSp + 1, max.toInt())
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this,
            minSp,
            maxSp,
            1,
            TypedValue.COMPLEX_UNIT_SP)
    }

    override fun onSelectInstallment(state: PaymentViewModel.State.SelectInstallment) {
        // The choice depends on the number of distinct card types and installment counts. For
        // Debit/1, Credit/1, Credit/3 and Credit/6 there are 2 types and 3 counts, so the first
        // branch runs.
        val items = if (state.options.map { it.cardType }.toSet().size > 1 && state.options
                .map { it.installments }
                .toSet().size > 1
        ) {
            onSelectAccountAndInstallments(
                info = state.info,
                options = state.options,
            )
        } else if (state.options.map { it.cardType }.toSet().size <= 1 && state.options
                .map { it.installments }
                .toSet().size > 1
        ) {
            // One card type but several installment counts.
            onSelectInstallments(
                info = state.info,
                options = state.options,
            )
        } else if (state.options.map { it.cardType }.toSet().size > 1 && state.options
                .map { it.installments }
                .toSet().size <= 1
        ) {
            // Several card types but a single installment count.
            onSelectAccount(state.options)
        } else {
            // Reached when both counts are at most one, including an empty option list or a single
            // option.
            throw AssertionError("Not supported state")
        }
        totalAmount.setOttoAmount(formatCurrencyAsOttoAmount(state.info.currency,
            state.info.amount))

        // A fresh adapter, with its own layout manager, is built for every state, so rows never
        // carry over between states.
        val adapter = Adapter(
            context = requireContext(),
            items = items,
            onSelect = {
                viewIntent(PaymentViewModel.ViewIntent.SelectInstallment(it))
            }
        )
        // The layout manager comes from the adapter because its span lookup reads that adapter's
        // items.
        list.layoutManager = adapter.layoutManager
        list.adapter = adapter

        // Ends the postponement begun in onCreate now that the rows exist.
        startPostponedEnterTransition()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        list = view.findViewById(R.id.listInstallmentsOptions)
        totalAmount = view.findViewById(R.id.totalAmount)

        // Reads the resource as a TypedValue and takes its float, used as a fraction of the root
        // view height.
        val ratioOutput = TypedValue()
        requireContext().resources.getValue(R.integer.guide_line_outer_area_bottom,
            ratioOutput,
            true)
        val ratio = ratioOutput.float

        val totalHeaderText: TextView = view.findViewById(R.id.totalHeader)
        val appBarLayout: AppBarLayout = view.findViewById(R.id.appBarLayout)
        val collaptsingToolbarLayout: CollapsingToolbarLayout = view.findViewById(R.id.collapsingToolbar)
        val backButton: View = view.findViewById(R.id.backButton)
        // The header stays visible while the remaining scroll distance is at least 1.25
        // back-button heights. With a 48px button the offset is 60; with totalScrollRange 300 and
        // verticalOffset -250 the remaining 50 is less, so it hides.
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            val offset = 1.25f * backButton.height
            // INVISIBLE keeps the header's space in the layout, unlike GONE.
            totalHeaderText.visibility =
                if (appBarLayout.totalScrollRange - abs(verticalOffset.toFloat()) >= offset) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
        })

        backButton.setOnClickListener {
            viewIntent(PaymentViewModel.ViewIntent.Cancel)
        }

        // Posted so the root view has been measured and view.height is non-zero. With a height of
        // 2000 and a ratio of 0.4, the toolbar gets 800 pixels.
        view.post {
            collaptsingToolbarLayout.layoutParams = collaptsingToolbarLayout.layoutParams.apply {
                height = (view.height * ratio).toInt()
            }
            collaptsingToolbarLayout.requestLayout()
        }
    }

    /**
     * Renders the row list on a two-column grid and reports taps on button rows through onSelect.
     */
    class Adapter(
        val context: Context,
        val items: List<Item>,
        val onSelect: (option: InstallmentOption) -> Unit,
    ) : RecyclerView.Adapter<Adapter.ViewHolder>() {
        /**
         * Each viewType number must match the cases in getSpanSize and onCreateViewHolder, which
         * throw on any other value.
         */
        sealed class Item(val viewType: Int) {
            class FullSizeButton(
                val option: InstallmentOption,
                val text: CharSequence,
                val textType: TextView.BufferType = TextView.BufferType.NORMAL,
            ) : Item(viewType = 0)

            class HalfSizeButton(
                val option: InstallmentOption,
                val text: CharSequence,
                val textType: TextView.BufferType = TextView.BufferType.NORMAL,
            ) : Item(viewType = 1)

            class SectionHeader(
                val text: CharSequence,
                val textType: TextView.BufferType = TextView.BufferType.NORMAL,
            ) : Item(viewType = 2)
        }

        /**
         * Full-width buttons and headers take both columns, while half-width buttons take one, so
         * they sit two per row.
         */
        val layoutManager: RecyclerView.LayoutManager =
            androidx.recyclerview.widget.GridLayoutManager(context, 2).apply {
                spanSizeLookup =
                    object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int =
                            when (val viewType = items[position].viewType) {
                                0 -> 2
                                1 -> 1
                                2 -> 2
                                else -> throw AssertionError("Unknown viewType $viewType")
                            }
                    }
            }

        /**
         * Both inflated layouts must contain a TextView with the content id.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val content: TextView = itemView.findViewById(R.id.content)
        }

        fun onHeader(
            content: TextView,
            text: CharSequence,
            textType: TextView.BufferType,
        ) {
            content.setText(text, textType)
        }

        /**
         * Sets a new click listener on every bind, replacing the one from the row the holder
         * showed before, so a recycled view reports its current option.
         */
        fun onButton(
            content: TextView,
            text: CharSequence,
            textType: TextView.BufferType,
            option: InstallmentOption,
        ) {
            content.setOnClickListener {
                onSelect(option)
            }
            content.setText(text, textType)
        }

        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int,
        ) {
            // Full- and half-width buttons bind the same way; only their span in the grid differs.
            // Headers get text but no click listener.
            when (val item = items[position]) {
                is Item.FullSizeButton -> onButton(holder.content,
                    item.text,
                    item.textType,
                    item.option)
                is Item.HalfSizeButton -> onButton(holder.content,
                    item.text,
                    item.textType,
                    item.option)
                is Item.SectionHeader -> holder.content.setText(item.text, item.textType)
            }
        }

        /**
         * Types 0 and 1 inflate the same option layout, while type 2 inflates the header layout.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): ViewHolder =
            when (viewType) {
                0 -> {
                    ViewHolder(View.inflate(context,
                        R.layout.payment_item_installment_option,
                        null))
                }
                1 -> {
                    ViewHolder(View.inflate(context,
                        R.layout.payment_item_installment_option,
                        null))
                }
                2 -> {
                    ViewHolder(View.inflate(context,
                        R.layout.payment_item_installment_header,
                        null))
                }
                else -> throw AssertionError("Unknown viewType $viewType")
            }

        override fun getItemCount(): Int = items.size

        override fun getItemViewType(position: Int): Int = items[position].viewType
    }

    /**
     * Because the companion is itself a () -> InstallmentsFragment, it can be passed wherever a
     * function that creates this fragment is expected.
     */
    companion object Factory : () -> InstallmentsFragment {
        override fun invoke(): InstallmentsFragment = InstallmentsFragment()
    }
}
