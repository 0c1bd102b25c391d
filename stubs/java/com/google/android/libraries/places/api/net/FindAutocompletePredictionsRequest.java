// Stand-in for the Places SDK's FindAutocompletePredictionsRequest: typed text and the area to favour.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.RectangularBounds;

public class FindAutocompletePredictionsRequest {
    /**
     * The Places SDK exposes these through getQuery and getLocationBias; here they are visible
     * only inside the package.
     */
    final String query;
    final RectangularBounds locationBias;

    private FindAutocompletePredictionsRequest(String query, RectangularBounds locationBias) {
        this.query = query;
        this.locationBias = locationBias;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String mQuery;
        private RectangularBounds mLocationBias;

        public Builder setLocationBias(RectangularBounds bias) {
            mLocationBias = bias;
            return this;
        }

        public Builder setQuery(String query) {
            mQuery = query;
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(mQuery, mLocationBias);
        }
    }
}
