/*
 * Runs a reward task for one feed ad, from the click to the payout. At construction it chooses a
 * download-install task ("1") or a browse task ("3"). Clicks (onViewStart), SDK callbacks
 * (onInstalled) and page lifecycle calls (onPause/onResume) change shared flags that lead to
 * grantReward. grantReward sets finished, so each instance calls the listener's completed callback
 * at most once. Browse time is measured twice: by a delayed runnable on the main looper, and by
 * elapsed-realtime segments that are settled on resume. Events that arrive while in background
 * wait in pending flags until the next onResume.
 */
package com.lannevel.union.sdk.ttreward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.report.AdReporter;

import java.util.Map;

import org.json.JSONObject;

/**
 * 穿山甲自渲染广告激励任务管理（单一实例维护状态）
 *
 * 激励任务（taskAction "1" 下载安装 / "3" 浏览）：
 *   - 下载安装：点击后收到 onInstalled 或回前台时检测到目标包已安装即发奖；
 *     后台期间收到 onInstalled 时等回前台统一发奖。
 *   - 浏览：前台计时，达到最短浏览时长后发奖；回前台时结算本段停留时长。
 */
class TtRewardTaskManager {

    private static final String TAG = "UAD_TASK_LOG";

    private final TTFeedAd feedAd;

    private final UnionAdSlot adSlot;

    private final UnionFeedAd.TaskRewardListener rewardListener;

    private final AdInfo adInfo;

    private final Context appContext;

    private final String requestId;

    private final String packageName;

    /** 当前实际使用的任务动作，下载安装任务在检测到已安装时可修正为浏览 */
    private String taskAction;

    private String taskActionName;

    private final long minViewMs;

    private final boolean valid;

    /** 下载安装任务是否已被点击，等待安装结果 */
    private boolean installAttempted;

    /** 尚未安装时是否还有一次"提示继续"的资格 */
    private boolean installPromptAvailable;

    /**
     * Set by grantReward or finish. Once it is true, every reward path and the timer return early,
     * and notifyNotCompleted stays silent.
     */
    private boolean finished;

    // ================= 前/后台状态标志 =================

    /** 当前是否位于前台，由 onResume/onPause 主动维护 */
    private boolean inForeground = true;

    /** 后台期间达到浏览时长，等回前台统一发奖 */
    private boolean rewardPending = false;

    /** 后台期间收到 onInstalled，等回前台统一发奖 */
    private boolean installedPending = false;

    // ================= 累计前台浏览时长（仅浏览任务使用） =================

    private long accumulatedViewMs;

    /**
     * Holds the elapsedRealtime at which the current browse segment opened. Zero means no segment
     * is open, so onViewStart only sets it when it is not positive, and onResume skips settling
     * when it is zero.
     */
    private long viewStartMs;

    /**
     * Bound to the main looper, so viewTimerTask runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Fires minViewMs after the latest startViewTimer call. In foreground it pays out at once;
     * otherwise it sets rewardPending, which branch 3 of onResume delivers.
     */
    private final Runnable viewTimerTask = new Runnable() {
        @Override
        public void run() {
            if (!valid || finished) {
                return;
            }
            if (!"3".equals(taskAction)) {
                return;
            }
            if (inForeground) {
                grantReward();
            } else {
                // 用户已回到后台，记录挂起，等回前台时发奖
                rewardPending = true;
                BLogger.d(TAG, "TT VIEW task timer fired in background, pending reward. requestId=%s", requestId);
            }
        }
    };

    // ================= 构造 =================

    TtRewardTaskManager(TTFeedAd feedAd, UnionAdSlot adSlot,
                        UnionFeedAd.TaskRewardListener rewardListener, AdInfo adInfo,
                        Context context) {
        this.feedAd = feedAd;
        this.adSlot = adSlot;
        this.rewardListener = rewardListener;
        this.adInfo = adInfo;
        // Falls back to an empty string when adInfo is null, so logs and JSON payloads never carry
        // a null request id.
        this.requestId = adInfo == null ? "" : adInfo.getRequestId();
        // Keeps only the application context. A null context makes every isPackageInstalled call
        // return false.
        this.appContext = context == null ? null : context.getApplicationContext();

        // Starts at 3 so that a null ad, or a getter that throws, leaves the non-download path in
        // effect.
        int interactionType = 3;
        try {
            if (feedAd != null) {
                interactionType = feedAd.getInteractionType();
            }
        } catch (Throwable ignored) {
        }

        this.packageName = resolvePackageName(feedAd);
        // A download ad counts as already installed when its package resolves on the device or its
        // button text contains "打开". Either case turns it into a browse task.
        boolean installed = isPackageInstalled(appContext, packageName) || isOpenButton(feedAd);

        // 交互类型 4 为下载类广告
        if (interactionType == 4) {
            if (installed) {
                this.taskAction = "3";
                this.taskActionName = "浏览";
            } else {
                this.taskAction = "1";
                this.taskActionName = "下载安装";
            }
        } else {
            this.taskAction = "3";
            this.taskActionName = "浏览";
        }
        this.valid = true;
        long viewMs = adSlot == null ? 0 : adSlot.getTaskMinRewardViewDurationMs();
        // A zero or negative setting falls back to 10 seconds, giving minViewMs = 10000.
        if (viewMs <= 0) {
            viewMs = 10 * 1000L;
        }
        this.minViewMs = viewMs;

        BLogger.d(TAG, "init TT task manager: requestId=%s interactionType=%d pkg=%s installed=%b task_action=%s minViewMs=%d",
                requestId, interactionType, packageName, installed, taskAction, minViewMs);
    }

    boolean isValid() {
        return valid;
    }

    // ================= 展示信息 =================

    String getTaskDisplayText() {
        // For a browse task this returns "浏览" plus the rounded-up seconds, e.g. minViewMs 10000
        // gives "浏览10秒". Otherwise it returns the action name.
        if (!"3".equals(taskAction)) {
            return TextUtils.isEmpty(taskActionName) ? "" : taskActionName;
        }
        return "浏览" + getMinViewSeconds() + "秒";
    }

    String getRewardValue() {
        // TextUtils.isEmpty also accepts null, so this returns "" for both null and empty.
        String value = adSlot == null ? "" : adSlot.getTaskRewardValue();
        return TextUtils.isEmpty(value) ? "" : value;
    }

    String getTaskLabel() {
        String appName = getAppName();
        // The app name is appended with no separator, e.g. "下载安装" followed directly by the name.
        return taskActionName + (TextUtils.isEmpty(appName) ? "" : appName);
    }

    // ================= 点击 / 浏览计时触发 =================

    /**
     * 下载安装：记录已点击，并给予一次"提示继续"的资格。
     * 浏览：开始累计浏览时长并启动计时。
     */
    void onViewStart() {
        if (!valid || finished) {
            return;
        }
        // On a download task a click only records the attempt and one retry prompt. No timer
        // starts, because the reward depends on the install.
        if ("1".equals(taskAction)) {
            installAttempted = true;
            installPromptAvailable = true;
            return;
        }
        if (!"3".equals(taskAction)) {
            return;
        }
        // An open segment keeps its start time when the user clicks again, so time already counted
        // is kept. The timer is still restarted, however, and fires a full minViewMs after the
        // latest call.
        if (viewStartMs <= 0) {
            viewStartMs = SystemClock.elapsedRealtime();
        }
        startViewTimer();
    }

    // ================= 下载完成回调 =================

    void onDownloadFinished() {
        // Only logs; no task state changes here.
        BLogger.d(TAG, "TT task download finished requestId=%s", requestId);
    }

    // ================= 安装回调：前台立即发奖，后台等待 onResume =================

    /** 安装回调；非真实安装（状态同步）且未点击过时不发奖 */
    void onInstalled(boolean realInstall) {
        if (!valid || finished) {
            return;
        }
        if (!"1".equals(taskAction)) {
            return;
        }
        // A status-sync callback (realInstall false) counts only after a click. A real install
        // pays even when no click was recorded.
        if (!realInstall && !installAttempted) {
            BLogger.d(TAG, "TT task onInstalled 状态同步且未点击，不发奖 requestId=%s", requestId);
            return;
        }
        BLogger.d(TAG, "TT task onInstalled 触发发奖 realInstall=%b installAttempted=%b requestId=%s",
                realInstall, installAttempted, requestId);
        // Cleared so onResume branch 2 does not run again. In background the payout waits in
        // installedPending and is delivered by branch 1.
        installAttempted = false;
        if (inForeground) {
            grantReward();
        } else {
            installedPending = true;
        }
    }

    // ================= 检测到应用已安装，从下载安装任务切换为浏览任务 =================

    /**
     * 当前为下载安装任务时，切换为浏览任务。
     *
     * <p>替换后行为：
     * <ul>
     *   <li>taskAction → "3"，taskActionName → "浏览"</li>
     *   <li>清空 installAttempted / installPromptAvailable</li>
     * </ul>
     *
     * @return 是否完成切换
     */
    boolean switchToBrowseTask() {
        if (!valid || finished) {
            return false;
        }
        if (!"1".equals(taskAction)) {
            return false;
        }
        // Timer and segment fields are left untouched, so browse timing begins only at the next
        // onViewStart.
        taskAction = "3";
        taskActionName = "浏览";
        installAttempted = false;
        installPromptAvailable = false;
        BLogger.d(TAG, "TT task 检测到应用已安装，纠正为浏览任务 requestId=%s", requestId);
        return true;
    }

    // ================= 页面生命周期 =================

    void onPause() {
        // Only flips the flag. A running timer and an open segment continue, so time spent in
        // background falls inside the segment that onResume settles.
        inForeground = false;
    }

    void onResume() {
        // The branches are tried in order and each returns when it matches, so a single resume
        // produces at most one reward or one prompt.
        inForeground = true;

        // ===== 分支 1：下载安装 + 后台期间已收到 onInstalled =====
        if (valid && !finished && installedPending && "1".equals(taskAction)) {
            installedPending = false;
            installAttempted = false;
            grantReward();
            return;
        }

        // ===== 分支 2：下载安装 + 已点击但未收到 onInstalled =====
        if (valid && !finished && "1".equals(taskAction) && installAttempted) {
            // This is the fallback when onInstalled never arrived. An empty package name always
            // reads as not installed, which leaves only the one-time prompt or silence.
            if (isPackageInstalled(appContext, packageName)) {
                // 目标包已存在 → 兜底发奖
                installAttempted = false;
                BLogger.d(TAG, "TT task onResume 检测到已安装，兜底发奖 pkg=%s requestId=%s", packageName, requestId);
                grantReward();
            } else if (installPromptAvailable) {
                // 用户点了但还没装完，给予"继续一次"提示
                installPromptAvailable = false;
                BLogger.d(TAG, "TT task onResume 尚未检测到安装，提示继续一次 pkg=%s requestId=%s", packageName, requestId);
                // For a download task accumulatedViewMs stays 0, so the reported remainingMs
                // equals minViewMs.
                notifyNotCompleted("INSTALL_PENDING");
            } else {
                // 无提示资格，保持 installAttempted=true，下次回前台继续走本分支
                BLogger.d(TAG, "TT task onResume 尚未安装且无提示资格，静默保持 pkg=%s requestId=%s", packageName, requestId);
            }
            return;
        }

        // ===== 分支 3：后台期间浏览时长已达到，回前台统一发奖 =====
        if (valid && !finished && rewardPending) {
            rewardPending = false;
            grantReward();
            return;
        }

        // ===== 分支 4：浏览任务，结算本段停留 =====
        if (valid && !finished && "3".equals(taskAction)) {
            if (viewStartMs <= 0) {
                return;
            }
            // Example: minViewMs 10000 and a 4000 ms segment give accumulated 4000 and a
            // "RETURN_BEFORE_MIN_DURATION" notice with remainingMs 6000. A later 6000 ms segment
            // reaches 10000 and pays. The timer is cancelled, so a new segment needs onViewStart
            // again.
            long segment = Math.max(0, SystemClock.elapsedRealtime() - viewStartMs);
            accumulatedViewMs += segment;
            viewStartMs = 0;
            cancelViewTimer();
            if (accumulatedViewMs >= minViewMs) {
                grantReward();
                return;
            }
            notifyNotCompleted("RETURN_BEFORE_MIN_DURATION");
        }
    }

    /** 置 finished 并重置状态，屏蔽后续发奖 */
    void finish() {
        // Unlike grantReward, this sends nothing to the listener. It resets every flag so that no
        // stored event can pay later.
        finished = true;
        cancelViewTimer();
        viewStartMs = 0;
        accumulatedViewMs = 0;
        rewardPending = false;
        installedPending = false;
        installAttempted = false;
        installPromptAvailable = false;
        inForeground = true;
    }

    // ================= 发奖 + 内部计时器 =================

    private void grantReward() {
        if (finished) {
            return;
        }
        // finished is set before the listener runs. A re-entrant call or a late timer therefore
        // returns at the guard above.
        finished = true;
        cancelViewTimer();

        UnionFeedAd.TaskRewardListener listener = rewardListener;
        // With a null listener the task still ends finished, and no report is sent.
        if (listener == null) {
            BLogger.d(TAG, "TT task reward skipped, listener null requestId=%s", requestId);
            return;
        }
        AdReporter.reportTaskReward(adInfo);
        String info;
        try {
            JSONObject obj = new JSONObject();
            obj.put("requestId", requestId);
            obj.put("cpm", adInfo == null ? "" : adInfo.getCpm());
            obj.put("unitId", adInfo == null ? "" : adInfo.getUnitId());
            obj.put("taskAction", taskAction);
            obj.put("taskActionName", taskActionName);
            info = obj.toString();
        } catch (Exception e) {
            // A minimal payload that holds only requestId.
            info = "{\"requestId\":\"" + requestId + "\"}";
        }
        listener.onTaskRewardCompleted(info);
    }

    private void notifyNotCompleted(String reason) {
        UnionFeedAd.TaskRewardListener listener = rewardListener;
        // Suppressed once the task is finished, so a notice can never follow a reward.
        if (listener == null || finished) {
            return;
        }
        try {
            // Clamped at zero, so an overrun never reports a negative remaining time.
            long remaining = Math.max(0, minViewMs - accumulatedViewMs);
            JSONObject obj = new JSONObject();
            obj.put("requestId", requestId);
            obj.put("taskAction", taskAction);
            obj.put("taskActionName", taskActionName);
            obj.put("remainingMs", remaining);
            obj.put("reason", TextUtils.isEmpty(reason) ? "NOT_COMPLETED" : reason);
            listener.onTaskRewardNotCompleted(obj.toString());
        } catch (Exception e) {
            listener.onTaskRewardNotCompleted("{\"requestId\":\"" + requestId + "\"}");
        }
    }

    private void startViewTimer() {
        // Cancelling first keeps a single pending instance. Every call waits the full minViewMs,
        // whatever time is already accumulated.
        cancelViewTimer();
        mainHandler.postDelayed(viewTimerTask, minViewMs);
    }

    private void cancelViewTimer() {
        mainHandler.removeCallbacks(viewTimerTask);
    }

    private long getMinViewSeconds() {
        // Rounds up, with a minimum of 1: 10000 gives 10, 1500 gives 2, and 1 gives 1.
        return Math.max(1, (long) Math.ceil(minViewMs / 1000.0));
    }

    private String getAppName() {
        // Order of preference: compliance app name, then title, then source, then "". Only the
        // compliance lookup is wrapped against exceptions.
        if (feedAd == null) {
            return "";
        }
        try {
            if (feedAd.getComplianceInfo() != null && !TextUtils.isEmpty(feedAd.getComplianceInfo().getAppName())) {
                return feedAd.getComplianceInfo().getAppName();
            }
        } catch (Throwable ignored) {
        }
        if (!TextUtils.isEmpty(feedAd.getTitle())) {
            return feedAd.getTitle();
        }
        if (!TextUtils.isEmpty(feedAd.getSource())) {
            return feedAd.getSource();
        }
        return "";
    }

    // ================= 工具方法 =================

    private String resolvePackageName(TTFeedAd ad) {
        // Prefers the "ad_package_name" media extra. If that is empty it uses AdInfo's package
        // name, and otherwise returns "".
        String adPackageName = "";
        try {
            Map<String, Object> extras = ad != null ? ad.getMediaExtraInfo() : null;
            if (extras != null) {
                Object value = extras.get("ad_package_name");
                if (value != null) {
                    adPackageName = String.valueOf(value);
                }
            }
        } catch (Throwable ignored) {
        }
        BLogger.d(TAG, "TT task ad_package_name=[%s] requestId=%s", adPackageName, requestId);
        if (!TextUtils.isEmpty(adPackageName)) {
            return adPackageName;
        }
        String fallback = adInfo != null && !TextUtils.isEmpty(adInfo.getPackageName()) ? adInfo.getPackageName() : "";
        BLogger.d(TAG, "TT task ad_package_name 为空，回退 AdInfo.packageName=[%s] requestId=%s", fallback, requestId);
        return fallback;
    }

    private boolean isOpenButton(TTFeedAd ad) {
        if (ad == null) {
            return false;
        }
        try {
            String buttonText = ad.getButtonText();
            // Any button text containing "打开" is taken to mean the target app is already present.
            return !TextUtils.isEmpty(buttonText) && buttonText.contains("打开");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isPackageInstalled(Context context, String pkgName) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            return false;
        }
        try {
            // getPackageInfo throws when the package is absent. Every throwable is caught and
            // reported as not installed.
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
