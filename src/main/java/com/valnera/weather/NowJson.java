package com.valnera.weather;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Current weather of a now.json reply: results[0].now.
 */
public class NowJson {
    // The system property "weather.server" replaces the service address; "<lat>:<lon>" follows.
    public static String url0 = System.getProperty("weather.server", "https://api.seniverse.com")
            + "/v3/weather/now.json?language=zh-Hans&unit=c&location=";

    public String code;
    public String temperature;

    /**
     * Throws JSONException for a reply without weather.
     */
    public static NowJson explainNow(String json) throws JSONException {
        JSONObject now = new JSONObject(json).getJSONArray("results").getJSONObject(0).getJSONObject("now");
        NowJson nowJson = new NowJson();
        nowJson.code = now.getString("code");
        nowJson.temperature = now.getString("temperature");
        return nowJson;
    }
}
