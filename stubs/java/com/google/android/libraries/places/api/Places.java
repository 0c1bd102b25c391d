// Stand-in for the Places SDK entry point. The places service is remote and not available here, so its client
// answers every request with a failed Task.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

public class Places {
    private static volatile boolean sInitialized;

    /**
     * The context is ignored, and the key is only checked, not kept; the Places SDK uses both to
     * set up the clients it creates.
     */
    public static void initialize(Context context, String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) throw new IllegalArgumentException("API Key must not be null or empty.");
        sInitialized = true;
    }

    public static PlacesClient createClient(Context context) {
        if (!sInitialized) throw new IllegalStateException("Places must be initialized first.");
        return new PlacesClient() {
            @Override
            public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
                return Task.forException(new ApiException("Places service not available"));
            }

            @Override
            public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
                return Task.forException(new ApiException("Places service not available"));
            }
        };
    }
}
