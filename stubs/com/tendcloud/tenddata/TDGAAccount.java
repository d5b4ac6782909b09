package com.tendcloud.tenddata;

import android.util.Log;

/**
 * Stand-in for TalkingData's account: it logs the account it would send.
 */
public class TDGAAccount {
    public static void setAccount(String accountId) {
        Log.i(TalkingDataGA.TAG, "account " + accountId);
    }
}
