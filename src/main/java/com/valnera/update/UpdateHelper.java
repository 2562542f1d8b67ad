/*
 * Fetches a JSON config from an update server on a background thread and reports through
 * UpdateNoticeListener whether the app is enabled and whether a newer version exists. checkLicense
 * and checkUrlVersion each start a thread, download with openUrl, read the data object and compare
 * androidVersion against the fixed string "1.8", recording newer versions in UpdateSp. Callbacks
 * run on that worker thread, and setUpdateNoticeListener must be called first since no call checks
 * for null.
 */
package com.valnera.update;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpdateHelper {
    private static UpdateHelper helper;

    private Context mContext;
    private UpdateSp mUpdateSp;
    private UpdateNoticeListener mUpdateNoticeListener;

    public interface UpdateNoticeListener {
        void onCheckEnable(boolean checkEnable);

        void onNoticeUpdate(boolean showUpdate);

        void onGooglePlayError();
    }

    /**
     * Lazily created; later calls return the first instance and ignore their context argument.
     */
    public static UpdateHelper getInstance(Context context) {
        if (helper == null) {
            helper = new UpdateHelper(context);
        }
        return helper;
    }

    public UpdateHelper(Context context) {
        mContext = context;
        mUpdateSp = UpdateSp.getInstance(context);
    }

    /**
     * Performs a blocking GET and joins all lines with no separator; a failure is logged and
     * returns whatever was read so far, possibly an empty string, which the callers' JSON parsing
     * then rejects. Network access must stay off the main thread.
     */
    public String openUrl(String url) {
        StringBuilder builder;
        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        BufferedReader reader = null;

        builder = new StringBuilder();
        try {
            httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoInput(true);
            // Each blocking read waits at most 2000 ms before throwing, which the catch below
            // logs.
            httpURLConnection.setReadTimeout(2000);

            inputStream = httpURLConnection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            String input;
            while ((input = reader.readLine()) != null) {
                builder.append(input);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }

    /**
     * True when any active network exists, whether or not it reaches the internet; a missing
     * service or any exception counts as no network.
     */
    public boolean checkNetWork() {
        boolean hasNetWork;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = connectivityManager.getActiveNetworkInfo();
            hasNetWork = active != null ? true : false;
        } catch (Exception e) {
            hasNetWork = false;
        }
        return hasNetWork;
    }

    /**
     * Missing data or any exception, empty responses included, reports onCheckEnable(false), as
     * does androidEnable other than "1"; data without androidEnable reports nothing. When enabled,
     * a server version above "1.8" is stored and announced; without one the stored version is
     * compared, which defaults to "1.8" and so announces nothing.
     */
    public void checkLicense(String url) {
        new Thread(() -> {
            try {
                String s = openUrl(url);
                JSONObject json = new JSONObject(s);
                if (json.has("data")) {
                    JSONObject object = json.getJSONObject("data");
                    if (object.has("androidEnable")) {
                        if ("1".equals(object.getString("androidEnable"))) {
                            mUpdateNoticeListener.onCheckEnable(true);
                            if (object.has("androidVersion")) {
                                String version = object.getString("androidVersion");
                                if (compareVersion("1.8", version) < 0) {
                                    mUpdateSp.setLatestVersion(version);
                                    // The argument is the stored notice preference, so the
                                    // listener hears of the update even when notices are turned
                                    // off.
                                    mUpdateNoticeListener.onNoticeUpdate(mUpdateSp.getNoticeUpdate());
                                }
                            } else {
                                if (compareVersion("1.8", mUpdateSp.getLatestVersion()) < 0) {
                                    mUpdateNoticeListener.onNoticeUpdate(mUpdateSp.getNoticeUpdate());
                                }
                            }
                        } else {
                            mUpdateNoticeListener.onCheckEnable(false);
                        }
                    }
                } else {
                    mUpdateNoticeListener.onCheckEnable(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mUpdateNoticeListener.onCheckEnable(false);
            }
        }).start();
    }

    /**
     * Same parsing as checkLicense minus the enable flag; missing fields and failures are only
     * logged, so the listener may never be called.
     */
    public void checkUrlVersion(String url) {
        new Thread(() -> {
            try {
                String s = openUrl(url);
                JSONObject json = new JSONObject(s);
                if (json.has("data")) {
                    JSONObject object = json.getJSONObject("data");
                    if (object.has("androidVersion")) {
                        String version = object.getString("androidVersion");
                        if (compareVersion("1.8", version) < 0) {
                            mUpdateSp.setLatestVersion(version);
                            mUpdateNoticeListener.onNoticeUpdate(mUpdateSp.getNoticeUpdate());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Targets the Play Store app through a market URI; returns false when no activity resolves or
     * starting it throws.
     */
    public boolean skipGooglePlay() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + mContext.getPackageName()));
            intent.setPackage("com.android.vending");
            if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                mContext.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Web link to the store listing; the package name comes from the helper's context, while
     * resolution and launch use the passed context.
     */
    public boolean skipGoogle(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + mContext.getPackageName()));
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Compares dot-separated versions part by part, returning -1, 0 or 1; e.g. "1.8" vs "1.10": 1
     * = 1, then 8 - 10 = -2, so -1. Trailing extra parts count only if non-zero, so "1.8" equals
     * "1.8.0". Empty input, or a part too large for int, yields 0.
     */
    public static int compareVersion(String version1, String version2) {
        if (TextUtils.isEmpty(version1) || TextUtils.isEmpty(version2)) {
            return 0;
        }
        try {
            String[] verArr1 = version1.split("\\.");
            String[] verArr2 = version2.split("\\.");
            int idx = 0;
            int minLength = Math.min(verArr1.length, verArr2.length); //取最小长度值
            int diff = 0;
            while (idx < minLength
                    && (diff = stringToInt(verArr1[idx]) - stringToInt(verArr2[idx++])) == 0) {
            }
            if (diff != 0) {
                return diff > 0 ? 1 : -1;
            } else { //若前面几位相同，则剩余部分中含非零值的版本更大
                for (int i = idx; i < verArr1.length; i++) {
                    if (stringToInt(verArr1[i]) != 0) {
                        return 1;
                    }
                }
                for (int i = idx; i < verArr2.length; i++) {
                    if (stringToInt(verArr2[i]) != 0) {
                        return -1;
                    }
                }
                return 0;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Any non-digit makes the whole part 0, e.g. "8b" becomes 0; a digit-only part beyond int
     * range still throws NumberFormatException from parseInt.
     */
    public static int stringToInt(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        final int length = str.length();
        for (int i = length; --i >= 0; ) {
            if (!Character.isDigit(str.charAt(i))) {
                return 0;
            }
        }
        return Integer.parseInt(str);
    }

    public void setUpdateNoticeListener(UpdateNoticeListener l) {
        mUpdateNoticeListener = l;
    }
}
