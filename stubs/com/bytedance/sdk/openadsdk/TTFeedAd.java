package com.bytedance.sdk.openadsdk;

import java.util.Map;

/**
 * Stand-in for the feed ad of an outside ad SDK that no registry here serves: it holds the values
 * that its caller fills in and hands them back.
 */
public class TTFeedAd {

    /** The compliance info of a download ad. */
    public static class ComplianceInfo {

        private final String appName;

        public ComplianceInfo(String appName) {
            this.appName = appName;
        }

        public String getAppName() {
            return appName;
        }
    }

    private int interactionType;

    private ComplianceInfo complianceInfo;

    private String title;

    private String source;

    private Map<String, Object> mediaExtraInfo;

    private String buttonText;

    public int getInteractionType() {
        return interactionType;
    }

    public void setInteractionType(int interactionType) {
        this.interactionType = interactionType;
    }

    public ComplianceInfo getComplianceInfo() {
        return complianceInfo;
    }

    public void setComplianceInfo(ComplianceInfo complianceInfo) {
        this.complianceInfo = complianceInfo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Map<String, Object> getMediaExtraInfo() {
        return mediaExtraInfo;
    }

    public void setMediaExtraInfo(Map<String, Object> mediaExtraInfo) {
        this.mediaExtraInfo = mediaExtraInfo;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }
}
