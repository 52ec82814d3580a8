package com.lannevel.union.sdk;

/** A feed ad of the SDK. */
public interface UnionFeedAd {

    /** Implemented by the app: hears, as JSON, whether the ad's reward task was completed. */
    interface TaskRewardListener {

        void onTaskRewardCompleted(String info);

        void onTaskRewardNotCompleted(String info);
    }
}
