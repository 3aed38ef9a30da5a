/*
 * Binds a list of contact maps to RecyclerView rows. Each element of contacts is a HashMap whose
 * "ContactName" and "ContactPhone" values fill the row's two text views. Tapping a row's action
 * icon reports that row's position to the listener registered through setClickListener.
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

public class ContactsAdapter extends RecyclerView.Adapter {

    Context context;
    /**
     * Elements must be HashMaps holding CharSequence values under those keys, or the casts in
     * bindContact throw ClassCastException.
     */
    ArrayList contacts;

    /**
     * Optional; it is checked for null when a click happens, so it may be set after rows are
     * bound.
     */
    OnItemClickListener clickListener;

    public ContactsAdapter(Context context, ArrayList contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    public void bindContact(ContactViewHolder holder, final int position) {

        HashMap map = (HashMap) contacts.get(position);

        holder.nameView.setText((CharSequence) map.get("ContactName"));
        holder.phoneView.setText((CharSequence) map.get("ContactPhone"));
        // The reported position is the one captured when this row was bound.
        holder.actionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (clickListener != null)
                    clickListener.onItemClick(position);

            }
        });
     }


    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item, parent, false);

        return new ContactViewHolder(itemView);
    }

    public void setClickListener(OnItemClickListener itemClickListener) {
        clickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ContactViewHolder instances.
        bindContact((ContactViewHolder)holder,position);
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {

        public MTextView nameView;
        public MTextView phoneView;

        public ImageView actionIcon;

        public ContactViewHolder(View itemView) {
            super(itemView);

            nameView = (MTextView) itemView.findViewById(R.id.contactName);
            phoneView = (MTextView) itemView.findViewById(R.id.contactPhone);


            actionIcon = (ImageView) itemView.findViewById(R.id.contactAction);

        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

}
