/*
 * Supplies the pages of the activation pager. Each page shows a string resource and an
 * illustration taken from the content item at that page's position. Without content the adapter
 * reports zero pages, so pages are bound only after content is set.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalsavel.ui.components.illustration.OttoIllustration
import com.torlatro.sdk.feature.qrc.R
import illustration.Palette

internal class ViewPagerAdapter : RecyclerView.Adapter<ViewPagerAdapter.ViewHolder>() {

    var content: ActivationPagerContent? = null
        /**
         * Any assignment, even of the same value, rebinds every page through notifyDataSetChanged.
         */
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each item's text is a string resource id, resolved with the item view's context.
        holder.text.text = holder.itemView.context.getString(content!!.items[position].text)
        holder.image.setIllustration(content!!.items[position].image, Palette.DEFAULT)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.activation_page_content, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = content?.items?.size ?: 0

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text = view.findViewById<TextView>(R.id.activation_fragment_page_content_text)
        val image = view.findViewById<OttoIllustration>(R.id.activation_fragment_page_content_image)
    }
}
