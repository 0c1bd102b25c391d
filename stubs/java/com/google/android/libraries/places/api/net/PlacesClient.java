// Stand-in for the Places SDK's PlacesClient.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

/**
 * The SDK's client declares more requests than these two, such as fetchPhoto.
 */
public interface PlacesClient {
    Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);

    Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request);
}
