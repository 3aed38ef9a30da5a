package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.altavo.R;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.LocationBias;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Places SDK's embedded autocomplete search bar, which the served Places SDK
 * (6.1.0) no longer has: a search icon, the input and a clear button. A tap on the input opens
 * the served SDK's PlaceAutocomplete screen; the picked prediction is fetched with the fields set
 * here and handed to the listener.
 */
public class AutocompleteSupportFragment extends Fragment {
    private EditText input;
    private CharSequence hint = "";
    private CharSequence text = "";
    private List<Place.Field> fields = Collections.singletonList(Place.Field.ID);
    private PlaceSelectionListener listener;
    private LocationBias locationBias;
    private final ActivityResultLauncher<Intent> autocomplete = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onAutocompleteResult(result.getResultCode(), result.getData()));

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout bar = new LinearLayout(inflater.getContext());
        ImageView search = new ImageView(inflater.getContext());
        search.setId(R.id.places_autocomplete_search_button);
        search.setImageResource(android.R.drawable.ic_menu_search);
        input = new EditText(inflater.getContext());
        input.setId(R.id.places_autocomplete_search_input);
        input.setFocusable(false);
        input.setHint(hint);
        input.setText(text);
        input.setOnClickListener(v -> autocomplete.launch(new PlaceAutocomplete.IntentBuilder()
                .setInitialQuery(input.getText().toString()).setLocationBias(locationBias).build(requireContext())));
        ImageView clear = new ImageView(inflater.getContext());
        clear.setId(R.id.places_autocomplete_clear_button);
        clear.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clear.setOnClickListener(v -> setText(""));
        bar.addView(search);
        bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(clear);
        return bar;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (input != null) input.setHint(hint);
    }

    public void setText(CharSequence text) {
        this.text = text;
        if (input != null) input.setText(text);
    }

    public void setPlaceFields(List<Place.Field> fields) {
        this.fields = fields;
    }

    public void setLocationBias(LocationBias locationBias) {
        this.locationBias = locationBias;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void onAutocompleteResult(int resultCode, Intent data) {
        if (listener == null || data == null) return;
        if (resultCode != Activity.RESULT_OK) {
            if (resultCode == PlaceAutocompleteActivity.RESULT_ERROR) listener.onError(PlaceAutocomplete.getResultStatusFromIntent(data));
            return;
        }
        AutocompletePrediction prediction = PlaceAutocomplete.getPredictionFromIntent(data);
        setText(prediction.getFullText(null));
        // The place is fetched in a second request after the picker closes, with the fields set on
        // this fragment. The Places SDK's fragment instead reads the Place from the autocomplete
        // screen's result. Here, a failed fetch reaches onError as a generic ERROR status that
        // carries the exception's message.
        Places.createClient(requireContext()).fetchPlace(FetchPlaceRequest.newInstance(prediction.getPlaceId(), fields))
                .addOnSuccessListener(response -> {
                    Place place = response.getPlace();
                    if (place.getFormattedAddress() != null) setText(place.getFormattedAddress());
                    listener.onPlaceSelected(place);
                })
                .addOnFailureListener(e -> listener.onError(new com.google.android.gms.common.api.Status(
                        com.google.android.gms.common.api.CommonStatusCodes.ERROR, e.getMessage())));
    }
}
