/*
 * Starts the ads, billing and analytics helpers once the Cocos activity exists, then forwards
 * pause, resume and purchase results to them. onCreate must run before the other overrides,
 * because they use the helpers it creates.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

import utils.ADUtil;
import utils.GooglePayUtil;
import utils.TalkDataUtil;

/**
 * The game activity: sets up ads, billing and analytics for the Cocos script, and forwards the
 * lifecycle and activity results they need.
 */
public class AppActivity extends Cocos2dxActivity {
    private ADUtil mADUtil;
    private GooglePayUtil mGooglePayUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mADUtil = new ADUtil(this);
        mGooglePayUtil = new GooglePayUtil(this);
        mGooglePayUtil.onCreate(savedInstanceState);
        new TalkDataUtil(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mADUtil.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mADUtil.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing looks at each result first, and only a result it does not claim reaches the
        // Cocos base class.
        if (!mGooglePayUtil.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
