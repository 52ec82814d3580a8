/*
 * Tests of TtRewardTaskManager under Robolectric, using a TTFeedAd built in code. The listener
 * appends each JSON string it receives to one of two lists, and the tests assert the counts and
 * fields. Time passes only through idle(), which runs the main-looper tasks that fall due. A
 * package counts as installed once install() registers it with the shadow PackageManager.
 */
package com.lannevel.union.sdk.ttreward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFeedAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TtRewardTaskManagerTest {

    /**
     * The lists are fresh for each test, so sizes count the calls made in that test alone.
     */
    private final List<String> completed = new ArrayList<>();
    private final List<String> notCompleted = new ArrayList<>();
    private UnionAdSlot slot;

    private final UnionFeedAd.TaskRewardListener listener = new UnionFeedAd.TaskRewardListener() {
        @Override
        public void onTaskRewardCompleted(String info) {
            completed.add(info);
        }

        @Override
        public void onTaskRewardNotCompleted(String info) {
            notCompleted.add(info);
        }
    };

    @Before
    public void setUp() {
        slot = new UnionAdSlot();
        // The 10000 ms minimum appears in the display text as 浏览10秒 and is the length of the
        // browse timer.
        slot.setTaskMinRewardViewDurationMs(10000);
        slot.setTaskRewardValue("50");
    }

    /**
     * The AdInfo values req, 9.5 and unit are the ones the JSON assertions check.
     */
    private TtRewardTaskManager manager(int interactionType, String packageName, String buttonText) {
        TTFeedAd ad = new TTFeedAd();
        ad.setInteractionType(interactionType);
        ad.setButtonText(buttonText);
        ad.setTitle("Title");
        ad.setMediaExtraInfo(Collections.<String, Object>singletonMap("ad_package_name", packageName));
        return new TtRewardTaskManager(ad, slot, listener, new AdInfo("req", "9.5", "unit", null),
                RuntimeEnvironment.getApplication());
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Advances the main looper's clock by ms, running each task posted to fall due within it.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * A type-4 ad whose package is not installed, with a button other than 打开应用, becomes a
     * download task. An installed package or that button gives a browse task instead.
     */
    @Test
    public void setUpChoosesTaskFromInstallStateAndSlot() {
        TtRewardTaskManager download = manager(4, "com.example.game", "下载");
        assertEquals("下载安装", download.getTaskDisplayText());
        assertEquals("50", download.getRewardValue());
        assertEquals("下载安装Title", download.getTaskLabel());

        install("com.example.installed");
        assertEquals("浏览10秒", manager(4, "com.example.installed", "下载").getTaskDisplayText());
        assertEquals("浏览10秒", manager(4, "com.example.game", "打开应用").getTaskDisplayText());
        // A minimum of 0 still shows 浏览10秒, and a null reward value is returned as an empty
        // string.
        slot.setTaskMinRewardViewDurationMs(0);
        slot.setTaskRewardValue(null);
        TtRewardTaskManager browse = manager(3, "", null);
        assertEquals("浏览10秒", browse.getTaskDisplayText());
        assertEquals("", browse.getRewardValue());
    }

    @Test
    public void labelTakesComplianceNameThenTitleThenSource() {
        TTFeedAd ad = new TTFeedAd();
        ad.setSource("Source");
        // The label is built with a null AdInfo and a null context; the name falls back from
        // compliance name to title to source.
        assertEquals("浏览Source", new TtRewardTaskManager(ad, slot, listener, null, null).getTaskLabel());
        ad.setTitle("Title");
        assertEquals("浏览Title", new TtRewardTaskManager(ad, slot, listener, null, null).getTaskLabel());
        ad.setComplianceInfo(new TTFeedAd.ComplianceInfo("App"));
        assertEquals("浏览App", new TtRewardTaskManager(ad, slot, listener, null, null).getTaskLabel());
    }

    @Test
    public void browseTimerPaysInForeground() throws Exception {
        TtRewardTaskManager m = manager(3, "", null);
        m.onViewStart();
        // At 9999 ms nothing is paid, and one more millisecond pays, so the timer fires exactly at
        // the 10000 ms minimum.
        idle(9999);
        assertTrue(completed.isEmpty());
        idle(1);
        assertEquals(1, completed.size());
        JSONObject info = new JSONObject(completed.get(0));
        assertEquals("req", info.getString("requestId"));
        assertEquals("9.5", info.getString("cpm"));
        assertEquals("unit", info.getString("unitId"));
        assertEquals("3", info.getString("taskAction"));
        assertEquals("浏览", info.getString("taskActionName"));
        // Each payment is expected to write one log under the AdReporter tag.
        assertEquals(1, ShadowLog.getLogsForTag("AdReporter").size());
    }

    @Test
    public void browseTimerInBackgroundPaysOnReturn() {
        TtRewardTaskManager m = manager(3, "", null);
        m.onViewStart();
        m.onPause();
        // A timer that expires while the app is paused pays only on the next resume.
        idle(10000);
        assertTrue(completed.isEmpty());
        m.onResume();
        assertEquals(1, completed.size());
        assertTrue(notCompleted.isEmpty());
    }

    @Test
    public void earlyReturnIsNotCompletedAndSegmentsAddUp() throws Exception {
        TtRewardTaskManager m = manager(3, "", null);
        m.onViewStart();
        m.onPause();
        idle(4000);
        m.onResume();
        JSONObject info = new JSONObject(notCompleted.get(0));
        // The 4000 ms spent away counts, so 10000 − 4000 leaves 6000 ms, and the timer then stops:
        // 20 s more pays nothing.
        assertEquals(6000, info.getLong("remainingMs"));
        assertEquals("RETURN_BEFORE_MIN_DURATION", info.getString("reason"));
        idle(20000);
        assertTrue(completed.isEmpty());

        m.onViewStart();
        m.onPause();
        idle(6000);
        // The second 6000 ms segment brings the total to 10000 ms, so this return pays.
        m.onResume();
        assertEquals(1, completed.size());
    }

    @Test
    public void downloadPaysOnInstalledInForeground() throws Exception {
        TtRewardTaskManager m = manager(4, "com.example.game", null);
        // An install before the view starts pays nothing; after the view and the download it pays
        // with taskAction 1.
        m.onInstalled(false);
        assertTrue(completed.isEmpty());
        m.onViewStart();
        m.onDownloadFinished();
        m.onInstalled(false);
        assertEquals("1", new JSONObject(completed.get(0)).getString("taskAction"));
    }

    @Test
    public void downloadInstalledInBackgroundPaysOnResume() {
        TtRewardTaskManager m = manager(4, "com.example.game", null);
        m.onPause();
        // No onViewStart is needed here: an install heard while paused is paid on resume.
        m.onInstalled(true);
        assertTrue(completed.isEmpty());
        m.onResume();
        assertEquals(1, completed.size());
    }

    @Test
    public void returnAfterClickPromptsOnceThenPaysWhenInstalled() throws Exception {
        TtRewardTaskManager m = manager(4, "com.example.game", null);
        m.onViewStart();
        m.onPause();
        m.onResume();
        m.onPause();
        m.onResume();
        // Only the first return after leaving prompts INSTALL_PENDING; the second return is
        // silent.
        assertEquals(1, notCompleted.size());
        assertEquals("INSTALL_PENDING", new JSONObject(notCompleted.get(0)).getString("reason"));
        install("com.example.game");
        m.onResume();
        assertEquals(1, completed.size());
    }

    @Test
    public void switchToBrowseTaskMakesADownloadABrowseTask() {
        TtRewardTaskManager m = manager(4, "com.example.game", null);
        // The switch succeeds once, after which an install no longer pays but the browse timer
        // does.
        assertTrue(m.switchToBrowseTask());
        assertFalse(m.switchToBrowseTask());
        assertEquals("浏览10秒", m.getTaskDisplayText());
        m.onInstalled(true);
        assertTrue(completed.isEmpty());
        m.onViewStart();
        idle(10000);
        assertEquals(1, completed.size());
    }

    @Test
    public void rewardIsPaidOnceAndNotAfterFinish() {
        TtRewardTaskManager paid = manager(3, "", null);
        paid.onViewStart();
        idle(10000);
        // A second view after payment and a full background run pay nothing more.
        paid.onViewStart();
        paid.onPause();
        idle(10000);
        paid.onResume();
        assertEquals(1, completed.size());
        assertTrue(notCompleted.isEmpty());

        TtRewardTaskManager finished = manager(3, "", null);
        finished.onViewStart();
        // After finish, neither the timer, resume nor install calls the listener.
        finished.finish();
        idle(10000);
        finished.onResume();
        TtRewardTaskManager download = manager(4, "com.example.game", null);
        download.onViewStart();
        download.finish();
        download.onInstalled(true);
        download.onResume();
        assertEquals(1, completed.size());
        assertTrue(notCompleted.isEmpty());
    }
}
