// Stand-in for the Places SDK's FetchPlaceRequest: a place id and the fields wanted.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;

public class FetchPlaceRequest {
    /**
     * The Places SDK exposes these through getPlaceId and getPlaceFields; here they are visible
     * only inside the package.
     */
    final String placeId;
    final List<Place.Field> placeFields;

    private FetchPlaceRequest(String placeId, List<Place.Field> placeFields) {
        this.placeId = placeId;
        this.placeFields = placeFields;
    }

    public static Builder builder(String placeId, List<Place.Field> placeFields) {
        return new Builder(placeId, placeFields);
    }

    public static class Builder {
        private final String mPlaceId;
        private final List<Place.Field> mFields;

        Builder(String placeId, List<Place.Field> fields) {
            mPlaceId = placeId;
            mFields = new ArrayList<Place.Field>(fields);
        }

        public FetchPlaceRequest build() {
            return new FetchPlaceRequest(mPlaceId, mFields);
        }
    }
}
