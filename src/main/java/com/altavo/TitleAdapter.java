/*
 * Shows a list of maps as title rows in a RecyclerView. Each row's text comes from the map's
 * vTitle entry, and a tap reports the row position to a listener that can be set at any time. The
 * arrow icon is rotated when the stored language type is the RTL type. onCreateViewHolder inflates
 * the row layout, and onBindViewHolder casts the holder and passes it to bindItem.
 */
package com.altavo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public class TitleAdapter extends RecyclerView.Adapter {

    Context context ;
    /**
     * A raw list whose elements must each be a HashMap, or bindItem throws ClassCastException.
     */
    ArrayList items;
    OnItemClickListener itemClickListener;

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public MTextView titleView;
        public View divider;
        ImageView arrowView;
        public ItemViewHolder(View v) {
            super(v);

            // Row views are looked up once per holder and reused when rows are recycled.
            titleView = (MTextView)v.findViewById(R.id.titleView);
            divider= v.findViewById(R.id.div);
            arrowView= (ImageView)v.findViewById(R.id.imgarrowView);
        }
    }

    public TitleAdapter(Context context , ArrayList items){
        this.context = context;
        this.items = items;
    }
    public void bindItem(final ItemViewHolder holder, final int position) {
        HashMap mapData = (HashMap) items.get(position);
        holder.titleView.setText((CharSequence)mapData.get("vTitle"));

        holder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so one set after binding still gets clicks;
                // with none set the tap does nothing.
                final OnItemClickListener onItemClickListener = itemClickListener;

                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position);
                }
            }
        });

        if(position == items.size() -1) {
            holder.divider.setVisibility(View.GONE);
        }else{
            holder.divider.setVisibility(View.GONE);
        }


        // An empty stored language type skips the RTL check; -270 degrees equals a 90 degree
        // clockwise turn.
        if(!AppUtils.getLoginString(AppConstants.LANGUAGE_TYPE_KEY).equals("")) {
            if (AppUtils.getLoginString(AppConstants.LANGUAGE_TYPE_KEY).equals(AppConstants.RTL_LANGUAGE_TYPE)) {
                holder.arrowView.setRotation(-270);
            }
        }
    }

    @Override
    public TitleAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_title, parent, false);
        return new ItemViewHolder(v);
    }
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        itemClickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // The cast holds because onCreateViewHolder only creates ItemViewHolder.
        bindItem((ItemViewHolder)viewHolder, position);
    }
}
