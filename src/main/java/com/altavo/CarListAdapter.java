/*
 * Binds a list of car maps to text_list_item rows in a RecyclerView, one row per map. The selected
 * car is fixed at construction by its id and found again by scanning the list on every bind and
 * every tap, so the mark follows the list's current order. The adapter never changes the selection
 * itself; the listener decides what a tap does.
 */
package com.altavo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The driver's cars to log in with: each entry's "car" text, the one whose "iDriverVehicleId" is
 * the selected car marked. A tap tells the listener the car's index and the index of the car
 * selected before (-1 if none).
 */
public class CarListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final ArrayList<HashMap<String, String>> cars;
    /**
     * Null is stored as an empty string so selectedIndex can call equals on it without a null
     * check.
     */
    private final String selectedCarId;
    private CarSelectionListener listener;

    public interface CarSelectionListener {
        void onCarSelected(int index, int from);
    }

    public CarListAdapter(Context context, ArrayList<HashMap<String, String>> cars, String selectedCarId) {
        this.context = context;
        this.cars = cars;
        this.selectedCarId = selectedCarId == null ? "" : selectedCarId;
    }

    public void setCarSelectionListener(CarSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Linear scan returning the first car whose id matches, or -1; it reruns on every bind and
     * every tap, so each costs one pass over the list.
     */
    private int selectedIndex() {
        for (int i = 0; i < cars.size(); i++) {
            if (selectedCarId.equals(cars.get(i).get("iDriverVehicleId"))) return i;
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.text_list_item, parent, false);
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; views are found
        // through itemView on each bind.
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.mainText)).setText(cars.get(position).get("car"));
        // Recycled rows would otherwise keep the layout's second text line, so it is hidden on
        // every bind.
        row.findViewById(R.id.secondaryText).setVisibility(View.GONE);
        row.setBackgroundColor(position == selectedIndex() ? context.getColor(R.color.dialog_accent) : Color.TRANSPARENT);
        row.setOnClickListener(v -> {
            // position is the one captured at bind time; selectedCarId is final, so from is the
            // same for every tap until a new adapter is built.
            if (listener != null) listener.onCarSelected(position, selectedIndex());
        });
    }

    @Override
    public int getItemCount() {
        return cars.size();
    }
}
