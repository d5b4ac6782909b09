/*
 * Application subclass on multidex support whose startup initialises TalkingData game analytics
 * with an app id and the channel "play.google.com".
 */
package com.ixvitix.circlehitter;

import android.support.multidex.MultiDexApplication;

import com.tendcloud.tenddata.TalkingDataGA;

public class MyApplication extends MultiDexApplication{
    @Override
    public void onCreate() {
        super.onCreate();
        //初始化 TalkingData：应用ID与渠道号
        TalkingDataGA.init(this, "YOUR_TALKINGDATA_APP_ID", "play.google.com");
    }
}
