/*
 * Backs an address field's dropdown with place predictions. Filter calls performFiltering on a
 * worker thread with the typed text. query sends one request, biased to mBounds, and blocks on a
 * latch until the success or failure listener counts it down or the timeout passes. publishResults
 * then replaces mResults on the main thread. getCount and getItem serve rows from that list, not
 * from ArrayAdapter's own storage, which is never filled.
 */
package org.raltalor.collect.android.adapters;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Suggestions for an address field: as the user types, the places service is asked for places
 * matching the text, preferring those inside the given bounds (near the device).
 */
public class AutocompletePlaceAdapter extends ArrayAdapter<AutocompletePlaceAdapter.AutocompletePlace>
        implements Filterable {

    private static final String TAG = "AutocompletePlaceAdapter";
    /**
     * Upper bound on how long one filter pass waits for the service; after it the filter stops
     * waiting and returns the list as it stands.
     */
    static final long TIMEOUT_SECONDS = 30;

    private final PlacesClient mPlacesClient;
    private final LatLngBounds mBounds;
    /**
     * The rows on display; written only in publishResults and read by getCount and getItem.
     */
    private final List<AutocompletePlace> mResults = new ArrayList<AutocompletePlace>();

    /** One suggestion: the place's id and its full description. */
    public static class AutocompletePlace {
        public final CharSequence placeId;
        public final CharSequence description;

        AutocompletePlace(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            return String.valueOf(description);
        }
    }

    public AutocompletePlaceAdapter(Context context, PlacesClient placesClient, LatLngBounds bounds) {
        // No object list is passed, so ArrayAdapter's own storage stays empty. The single-line
        // layout shows each item's toString, which is its description.
        super(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1);
        mPlacesClient = placesClient;
        mBounds = bounds;
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public AutocompletePlace getItem(int position) {
        return mResults.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Null or empty text sends no request, so count stays 0 and publishResults clears
                // the list.
                if (constraint != null && constraint.length() > 0) {
                    List<AutocompletePlace> found = query(constraint.toString());
                    results.values = found;
                    results.count = found.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The old rows are cleared in both branches, so a search with no hits leaves no
                // stale suggestions behind.
                mResults.clear();
                if (results != null && results.count > 0) {
                    mResults.addAll((List<AutocompletePlace>) results.values);
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // When the user picks a row, the text field gets the place's description; any
                // other object falls back to the Filter default.
                return resultValue instanceof AutocompletePlace
                        ? ((AutocompletePlace) resultValue).description : super.convertResultToString(resultValue);
            }
        };
    }

    /** Asks the places service and waits for its answer; empty when it fails or times out. */
    private List<AutocompletePlace> query(String text) {
        final List<AutocompletePlace> found = new ArrayList<AutocompletePlace>();
        // Counted down once by whichever listener fires; the filter thread waits on it below.
        final CountDownLatch done = new CountDownLatch(1);
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setLocationBias(RectangularBounds.newInstance(mBounds))
                .setQuery(text)
                .build();
        // The listeners are added without an executor, so the Tasks API runs them on the main
        // thread while the filter's worker thread blocks in await.
        mPlacesClient.findAutocompletePredictions(request)
                .addOnSuccessListener(new OnSuccessListener<FindAutocompletePredictionsResponse>() {
                    @Override
                    public void onSuccess(FindAutocompletePredictionsResponse response) {
                        for (AutocompletePrediction p : response.getAutocompletePredictions()) {
                            // Each prediction becomes one row, in the order the service returned
                            // them.
                            found.add(new AutocompletePlace(p.getPlaceId(), p.getFullText(null)));
                        }
                        done.countDown();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "autocomplete failed: " + e);
                        done.countDown();
                    }
                });
        try {
            // await returns false when no countdown came within the timeout; this is only logged,
            // and the list is returned as it stands.
            if (!done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                Log.e(TAG, "autocomplete timed out");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the wait cleared, so the filter thread can still
            // see it.
            Thread.currentThread().interrupt();
        }
        return found;
    }
}
