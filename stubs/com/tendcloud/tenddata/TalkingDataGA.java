package com.tendcloud.tenddata;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the TalkingData game-analytics SDK: there is no analytics server, so it keeps the
 * app id and channel from init and logs what it would send under the tag "TalkingDataGA".
 */
public class TalkingDataGA {
    static final String TAG = "TalkingDataGA";
    private static String sAppId;
    private static String sChannel;

    public static void init(Context context, String appId, String channel) {
        sAppId = appId;
        sChannel = channel;
        Log.i(TAG, "init " + appId + " " + channel);
    }

    /**
     * This install's own id: made once at random and kept in the app's SharedPreferences.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String id = prefs.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", id).apply();
        }
        return id;
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventId + " " + parameters + " (" + sAppId + " " + sChannel + ")");
    }
}
