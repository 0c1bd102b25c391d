// Stand-in for the shipping client's GsonFactory: Gson with the service's snake_case field names.
package com.shippo.serialization;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonFactory {
    private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    public static Gson getGson(Class<?> type) {
        return GSON;
    }
}
