package com.lannevel.union.sdk;

/** The app's settings for an ad slot, as far as the reward task reads them. */
public class UnionAdSlot {

    /** Minimum view time of a browse task; in milliseconds. */
    private long taskMinRewardViewDurationMs;

    private String taskRewardValue;

    public long getTaskMinRewardViewDurationMs() {
        return taskMinRewardViewDurationMs;
    }

    public void setTaskMinRewardViewDurationMs(long taskMinRewardViewDurationMs) {
        this.taskMinRewardViewDurationMs = taskMinRewardViewDurationMs;
    }

    public String getTaskRewardValue() {
        return taskRewardValue;
    }

    public void setTaskRewardValue(String taskRewardValue) {
        this.taskRewardValue = taskRewardValue;
    }
}
