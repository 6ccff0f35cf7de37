package com.quavaren.wallaby.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current weather from the weather service's reply (OpenWeatherMap's "current weather" shape:
 * weather[0].icon and .description, main.temp in kelvin, name). Both units are kept, so a unit
 * change redraws without a new request.
 */
public class Weather {
    public final String icon;
    public final String description;
    public final int celsius;
    public final int temperature;
    public final String city;

    public Weather(JSONObject json) throws JSONException {
        // A missing "weather" array, "icon" or "main.temp" throws JSONException. "description" and
        // "name" fall back to "".
        JSONObject weather = json.getJSONArray("weather").getJSONObject(0);
        icon = weather.getString("icon");
        description = weather.optString("description");
        double kelvin = json.getJSONObject("main").getDouble("temp");
        // Kelvin to Celsius. For example, 293.15 K gives 20 °C.
        double c = kelvin - 273.15;
        celsius = (int) Math.round(c);
        // Fahrenheit comes from the unrounded Celsius. For example, 20 °C gives 68 °F.
        temperature = (int) Math.round(c * 9 / 5 + 32);
        city = json.optString("name");
    }
}
