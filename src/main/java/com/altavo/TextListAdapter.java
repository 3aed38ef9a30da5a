/*
 * Feeds a RecyclerView from a list of HashMaps, each shown as its "main_text" and "secondary_text"
 * values in two text views of an inflated row. onCreateViewHolder builds rows, onBindViewHolder
 * fills them through bindItem, and a click on a row's container reports its position to the
 * listener from setOnItemClickListener, if one is set.
 */
package com.altavo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public class TextListAdapter extends RecyclerView.Adapter {

	Context context;
	ArrayList items;
	OnItemClickListener listener;

	public TextListAdapter(Context context, ArrayList items) {
		this.context = context;
		this.items = items;
	}

	public void setOnItemClickListener(TextListAdapter.OnItemClickListener listener) {
		this.listener = listener;
	}

	public interface OnItemClickListener {
		public void onItemClick(int position);
	}

	public class ItemViewHolder extends RecyclerView.ViewHolder {

		public ItemViewHolder(View itemView) {
			super(itemView);
			this.mainText = (MTextView) itemView.findViewById(R.id.mainText);
			this.secondaryText = (MTextView) itemView.findViewById(R.id.secondaryText);
			this.container = (LinearLayout) itemView.findViewById(R.id.container);
		}

		LinearLayout container;
		MTextView mainText;
		MTextView secondaryText;
	}

	/**
	 * Each item must be a HashMap whose main_text and secondary_text values are CharSequences, or
	 * the casts fail.
	 */
	public void bindItem(ItemViewHolder holder, final int position) {
		holder.mainText.setText((CharSequence) ((HashMap)items.get(position)).get("main_text"));
		holder.secondaryText.setText((CharSequence) ((HashMap)items.get(position)).get("secondary_text"));
		holder.container.setOnClickListener(new View.OnClickListener() {
			public void onClick(View param1View) {

				// The listener is read at click time, so one set after binding still gets clicks;
				// position is the value captured when the row was bound.
				if (listener != null) {
					listener.onItemClick(position);
				}
			}
		});
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int position) {
		// attachToRoot is false so the RecyclerView, not the inflater, adds the row to its parent.
		View view = LayoutInflater.from(context).inflate(2131624152, parent, false);
		return new ItemViewHolder(view);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder f, int position) {
		bindItem((ItemViewHolder) f, position);
	}
}
