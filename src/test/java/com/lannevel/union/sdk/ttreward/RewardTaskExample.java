/*
 * Runs the browse task and then the download task of a TtRewardTaskManager under Robolectric,
 * printing each listener call instead of asserting. The browse run idles the main looper so that
 * posted timers fire. The download run calls the install and lifecycle hooks in the order in which
 * an app would see them.
 */
package com.lannevel.union.sdk.ttreward;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFeedAd;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Example: the reward task of a feed ad, created as the SDK creates it. Run with
 * {@code mvn -B test -Dtest=RewardTaskExample}; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardTaskExample {

    @Test
    public void run() {
        // Sends android.util.Log output, including BLogger's Log.d lines, to standard output so
        // the run shows them.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        UnionFeedAd.TaskRewardListener listener = new UnionFeedAd.TaskRewardListener() {
            @Override
            public void onTaskRewardCompleted(String info) {
                System.out.println("reward completed: " + info);
            }

            @Override
            public void onTaskRewardNotCompleted(String info) {
                System.out.println("reward not completed: " + info);
            }
        };
        UnionAdSlot slot = new UnionAdSlot();
        // The 5000 ms minimum is the browse timer length for every manager built from this slot.
        slot.setTaskMinRewardViewDurationMs(5000);
        slot.setTaskRewardValue("50 coins");

        System.out.println("== browse task");
        TTFeedAd article = new TTFeedAd();
        // The tests use interaction type 3 for the browse task, so this manager starts as a browse
        // task.
        article.setInteractionType(3);
        article.setTitle("Spring recipes");
        TtRewardTaskManager browse = new TtRewardTaskManager(article, slot, listener,
                new AdInfo("req-1", "12.5", "unit-7", null), context);
        System.out.println(browse.getTaskDisplayText() + " | " + browse.getRewardValue() + " | " + browse.getTaskLabel());
        browse.onViewStart();
        // Leaving at once and idling 2 s away counts toward the view time, so returning early
        // should report not completed with about 3000 ms remaining, going by the test's 10000 −
        // 4000 = 6000 case.
        browse.onPause();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        browse.onResume();
        // The second view segment needs only the remaining time, so idling 5 s should print reward
        // completed.
        browse.onViewStart();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        System.out.println("== download task");
        TTFeedAd game = new TTFeedAd();
        // Interaction type 4, with a package that Robolectric does not have installed, sets up a
        // download task.
        game.setInteractionType(4);
        // The compliance name takes precedence over the title in the label, so the label should
        // read 下载安装Puzzle Town.
        game.setComplianceInfo(new TTFeedAd.ComplianceInfo("Puzzle Town"));
        // The manager reads the package it checks for installation from the "ad_package_name"
        // media extra.
        game.setMediaExtraInfo(Collections.<String, Object>singletonMap("ad_package_name", "com.example.puzzle"));
        game.setButtonText("立即下载");
        TtRewardTaskManager download = new TtRewardTaskManager(game, slot, listener,
                new AdInfo("req-2", "30", "unit-7", null), context);
        System.out.println(download.getTaskDisplayText() + " | " + download.getRewardValue() + " | " + download.getTaskLabel());
        download.onViewStart();
        download.onDownloadFinished();
        download.onPause();
        download.onResume();
        download.onInstalled(true);
    }
}
