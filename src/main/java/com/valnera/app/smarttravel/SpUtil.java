/*
 * Persists app settings in the private "config" SharedPreferences file, one key constant per
 * setting. Each getter supplies a default when its key is absent, and each setter saves with
 * commit(), which writes synchronously. getInstance hands out one shared instance, so the public
 * in-memory fields are shared by its callers and are never written to preferences. A light-address
 * setter never writes an address the other slot already holds. The password is stored through AES,
 * and the weather time is stored as formatted text.
 */
package com.valnera.app.smarttravel;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valnera.util.AES;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SpUtil {

    public static final String Password = "Password";
    public static final String Light1address = "Light1Address";
    public static final String Light2address = "Light2Address";
    public static final String CustomBrightness = "CustomBrightness";
    public static final String CustomScale = "CustomScale";
    public static final String DayLightShow = "DayLightShow";
    public static final String FirstStart = "FirstStart";

    public static final String WEATHER_TIME = "WEATHER_TIME";
    public static final String WEATHER_CITY = "WEATHER_CITY";
    public static final String WEATHER_CODE = "WEATHER_CODE";
    public static final String WEATHER_TEMPERATURE = "WEATHER_TEMPERATURE";


    /**
     * Set by the first getInstance call; the public constructor can still create separate
     * instances over the same preferences file.
     */
    private static SpUtil instance;
    private Context mContext;
    private SharedPreferences mSharedPreferences;

    /**
     * In-memory only: these values are lost when the process ends.
     */
    public List<String> mCheckAddress = new ArrayList<>();
    public boolean mLight1Flash = false;
    public boolean mLight2Flash = false;
    public String mDrive = "";

    public static synchronized SpUtil getInstance(Context context) {
        if (instance == null) {
            instance = new SpUtil(context);
        }
        return instance;
    }

    public SpUtil(Context context) {
        this.mContext = context;
        mSharedPreferences = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public String getLight1Address() {
        return mSharedPreferences.getString(Light1address, "");
    }

    public void setLight1Address(String address) {

        // the same device already sits in the other slot: clear that slot instead
        if(!TextUtils.isEmpty(address) && getLight2Address().equals(address))
        {
            // For example, with slot 2 holding "AA", setLight1Address("AA") empties slot 2 and
            // leaves slot 1 as it was. The nested call passes "", which skips this check, so the
            // two setters cannot recurse back and forth.
            setLight2Address("");
            return;
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(Light1address, address);
        editor.commit();
    }


    public String getLight2Address() {
        return mSharedPreferences.getString(Light2address, "");
    }

    public void setLight2Address(String address) {

        // the same device already sits in the other slot: clear that slot instead
        if(!TextUtils.isEmpty(address) && getLight1Address().equals(address))
        {
            setLight1Address("");
            return;
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(Light2address, address);
        editor.commit();
    }

    public String getPassword() {
        try {
            String password = mSharedPreferences.getString(Password, "");
            // An empty or null decrypted value and any exception both yield the same fixed
            // fallback, so callers never get null or an empty string.
            password = AES.decrypt(AES.raw, password);
            if (TextUtils.isEmpty(password)) {
                password = "666666";
            }
            return password;
        } catch (Exception ex) {
            return "666666";
        }
    }

    public void setPassword(String password) {
        try {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            // Exceptions from encrypt are swallowed, so on failure the previously stored password
            // stays in place and the caller is not told.
            editor.putString(Password, AES.encrypt(AES.raw, password));
            editor.commit();
        } catch (Exception ex) {
        }
    }

    public float getCustomScale() {
        return mSharedPreferences.getFloat(CustomScale, 0.0f);
    }

    public void setCustomScale(float scale) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putFloat(CustomScale, scale);
        editor.commit();
    }

    public int getCustomBrightness() {
        return mSharedPreferences.getInt(CustomBrightness, 255);
    }

    public void setCustomBrightness(int brightness) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(CustomBrightness, brightness);
        editor.commit();
    }

    public boolean getDayLightShow() {
        return mSharedPreferences.getBoolean(DayLightShow, true);
    }

    public void setDayLightShow(boolean dayLightShow) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(DayLightShow, dayLightShow);
        editor.commit();
    }

    public boolean getFirstStart() {
        return mSharedPreferences.getBoolean(FirstStart, true);
    }

    public void setFirstStart(boolean start) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(FirstStart, start);
        editor.commit();
    }



    public Date getWeatherTime() {

        // With nothing stored, this parses a fixed fallback string in the pattern the setter
        // writes; if parsing fails, the current time is returned instead.
        String current_date = mSharedPreferences.getString(WEATHER_TIME, "2021-4-29 00:00:00");
        try {

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return format.parse(current_date);
        } catch (Exception ex) {
        }

        return new Date();
    }

    public void setWeatherTime(Date date) {
        try {
            // Must match the pattern in getWeatherTime, or stored values will fail to parse there
            // and read back as the current time.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(WEATHER_TIME, format.format(date));
            editor.commit();
        } catch (Exception ex) {
        }
    }

    public int getWeatherCode() {
        // 99 is returned until a code has been saved.
        return mSharedPreferences.getInt(WEATHER_CODE, 99);
    }

    public void setWeatherCode(int code) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(WEATHER_CODE, code);
        editor.commit();
    }

    public String getWeatherTemperature() {
        return mSharedPreferences.getString(WEATHER_TEMPERATURE, "");
    }

    public void setWeatherTemperature(String temperature) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(WEATHER_TEMPERATURE, temperature);
        editor.commit();
    }

    public String getWeatherCity() {
        return mSharedPreferences.getString(WEATHER_CITY, "");
    }

    public void setWeatherCity(String city) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(WEATHER_CITY, city);
        editor.commit();
    }
}
