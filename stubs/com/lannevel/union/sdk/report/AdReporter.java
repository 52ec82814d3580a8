package com.lannevel.union.sdk.report;

import android.util.Log;

import com.lannevel.union.sdk.ttreward.AdInfo;

/**
 * Stand-in for the SDK's ad-report service, which is not rebuilt here: it only logs each report.
 */
public final class AdReporter {

    private static final String TAG = "AdReporter";

    private AdReporter() {
    }

    public static void reportTaskReward(AdInfo adInfo) {
        Log.d(TAG, "reportTaskReward requestId=" + (adInfo == null ? null : adInfo.getRequestId())
                + " unitId=" + (adInfo == null ? null : adInfo.getUnitId()));
    }
}
