/*
 * Keeps update and agreement flags in the private "config" SharedPreferences file behind a
 * synchronized lazy singleton; each setter uses commit, which blocks until the value is written.
 * Getters supply defaults for keys never written: notices on, latest version "1.8", network
 * "Google", agreement false.
 */
package com.valnera.update;

import android.content.Context;
import android.content.SharedPreferences;

public class UpdateSp {
    public static final String NOTICE_UPDATE = "NOTICE_UPDATE";
    public static final String LATEST_VERSION = "LATEST_VERSION";
    public static final String UPDATE_NETWORK = "UPDATE_NETWORK";
    public static final String AGREE = "AGREE";

    private static UpdateSp instance;

    private Context mContext;
    private SharedPreferences mSharedPreferences;

    /**
     * The first caller's context opens the preferences; later contexts are ignored.
     */
    public synchronized static UpdateSp getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateSp(context);
        }
        return instance;
    }

    public UpdateSp(Context context) {
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public boolean getNoticeUpdate() {
        return mSharedPreferences.getBoolean(NOTICE_UPDATE, true);
    }

    public void setNoticeUpdate(boolean value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(NOTICE_UPDATE, value);
        editor.commit();
    }

    public String getLatestVersion() {
        return mSharedPreferences.getString(LATEST_VERSION, "1.8");
    }

    public void setLatestVersion(String value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(LATEST_VERSION, value);
        editor.commit();
    }

    public String getUpdateNetwork() {
        return mSharedPreferences.getString(UPDATE_NETWORK, "Google");
    }

    public void setAgree(boolean value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(AGREE, value);
        editor.commit();
    }

    /**
     * Stays false until setAgree(true) is stored, and while false UpdateActivity.checkAgree opens
     * the agreement screen.
     */
    public boolean getAgree() {
        return mSharedPreferences.getBoolean(AGREE, false);
    }
}
