/*
 * Lists the given addresses as single-line rows and turns a tap into navigation to the coordinates
 * stored under the matching WAYPOINTLAT and WAYPOINTLON keys. The dialog holding the list is
 * handed in through setDialog after construction; while none is set, a tap only starts navigation.
 */
package com.altavo;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The trip's addresses to navigate to: the origin and stops (WAYPOINT0..), the destination
 * (WAYPOINT6) last. A tap closes the dialog and starts the navigation to that point.
 */
public class WaypointAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final ArrayList<String> addresses;
    private Dialog dialog;

    public WaypointAdapter(Context context, ArrayList<String> addresses) {
        this.context = context;
        this.addresses = addresses;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.text_list_item, parent, false);
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.mainText)).setText(addresses.get(position));
        // Rows show the main text only; the secondary line is hidden on every bind, since a
        // recycled row may come back with it visible.
        row.findViewById(R.id.secondaryText).setVisibility(View.GONE);
        row.setOnClickListener(v -> {
            if (dialog != null) dialog.dismiss();
            // the destination follows the stops, whatever their count
            String index = position == addresses.size() - 1 && !AppUtils.getLoginString("WAYPOINT6").isEmpty() ? "6" : "" + position;
            // Example with an origin, two stops and a destination: the rows are 0 to 3, and row 3
            // reads WAYPOINTLAT6 and WAYPOINTLON6 when WAYPOINT6 is stored, but WAYPOINTLAT3 and
            // WAYPOINTLON3 when WAYPOINT6 reads empty.
            QuotesGoogle.startNavigation(AppUtils.getLoginString("WAYPOINTLAT" + index), AppUtils.getLoginString("WAYPOINTLON" + index));
        });
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }
}
