package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos JavaScript bridge: there is no JavaScript engine, so it logs each script
 * it is given under the tag "Cocos2dxJavascriptJavaBridge", exactly as the game's script would
 * receive it.
 */
public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String value) {
        Log.i("Cocos2dxJavascriptJavaBridge", value);
    }
}
