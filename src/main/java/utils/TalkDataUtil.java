/*
 * Wrapper for TalkingData game analytics. Construction sets the analytics account to the device id
 * the SDK reports. The static customEvent sends a named event with a single key/value pair and
 * needs no instance.
 */
package utils;

import android.app.Activity;
import android.util.Log;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Map;

public class TalkDataUtil {
    private final static String TAG = "gameAnilytices";
    private Activity mActivity;
    private static TalkDataUtil s_instance;

    public TalkDataUtil(Activity activity){
        mActivity = activity;
        s_instance = this;
        TDGAAccount.setAccount(TalkingDataGA.getDeviceId(activity));
        Log.e(TAG,"初始化GameAnalas");
    }

    /**
     * Builds a new one-entry map on each call, so every event carries exactly one parameter.
     */
    public static void customEvent(String eventName,String eventKey,String eventParam){
        Map<String, String> map = new HashMap<>();
        map.put(eventKey, eventParam);
        TalkingDataGA.onEvent(eventName, map);
    }
}
