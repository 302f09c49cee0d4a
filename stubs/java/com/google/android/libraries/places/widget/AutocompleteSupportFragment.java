// Stand-in for the Places SDK's AutocompleteSupportFragment (not served): a search field; the
// name typed (search/done key) is looked up with android.location.Geocoder, the first match is
// selected, none or a failure goes to onError.
package com.google.android.libraries.places.widget;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.R;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.List;

public class AutocompleteSupportFragment extends Fragment {
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        EditText input = new EditText(inflater.getContext());
        input.setId(R.id.places_autocomplete_search_input);
        input.setHint("Search");
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Unlike the Places SDK, which opens a suggestion overlay, the field searches in place on
        // any editor action; a blank entry does nothing.
        input.setOnEditorActionListener((v, actionId, event) -> {
            String name = input.getText().toString().trim();
            if (!name.isEmpty())
                search(input, name);
            return true;
        });
        view.addView(input);
        return view;
    }

    /** The stand-in always answers with id, name and position. */
    public void setPlaceFields(List<Place.Field> fields) {
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void search(EditText input, String name) {
        Handler main = new Handler(Looper.getMainLooper());
        new Geocoder(input.getContext()).getFromLocationName(name, 1, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                main.post(() -> {
                    if (listener == null)
                        return;
                    if (addresses.isEmpty()) {
                        listener.onError(new Status(CommonStatusCodes.ERROR, "No place found for " + name));
                        return;
                    }
                    Address a = addresses.get(0);
                    String found = a.getFeatureName() != null ? a.getFeatureName() : name;
                    input.setText(found);
                    // The id is built from the coordinates rather than being a Places place ID, so
                    // the same spot always gives the same id.
                    listener.onPlaceSelected(new Place(a.getLatitude() + "," + a.getLongitude(), found,
                            new LatLng(a.getLatitude(), a.getLongitude())));
                });
            }

            @Override
            public void onError(String errorMessage) {
                main.post(() -> {
                    if (listener != null)
                        listener.onError(new Status(CommonStatusCodes.NETWORK_ERROR, errorMessage));
                });
            }
        });
    }
}
