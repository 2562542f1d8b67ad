package com.valnera.weather;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Place of a now.json reply: results[0].location.
 */
public class LocationJson {
    public String city;

    /**
     * Throws JSONException for a reply without a place.
     */
    public static LocationJson explainLocation(String json) throws JSONException {
        LocationJson locationJson = new LocationJson();
        locationJson.city = new JSONObject(json).getJSONArray("results").getJSONObject(0)
                .getJSONObject("location").getString("name");
        return locationJson;
    }
}
