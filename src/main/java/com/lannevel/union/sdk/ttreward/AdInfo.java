/*
 * Holds four values of one loaded ad, set once in the constructor and only read afterwards through
 * the getters. The tests expect requestId, cpm and unitId to reappear in the reward task's JSON.
 */
package com.lannevel.union.sdk.ttreward;

/** What the SDK knows of one loaded ad. */
public class AdInfo {

    private final String requestId;

    private final String cpm;

    private final String unitId;

    private final String packageName;

    /**
     * The example and the tests pass null for packageName; the package they use comes from the
     * ad's media extra instead.
     */
    public AdInfo(String requestId, String cpm, String unitId, String packageName) {
        this.requestId = requestId;
        this.cpm = cpm;
        this.unitId = unitId;
        this.packageName = packageName;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getCpm() {
        return cpm;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getPackageName() {
        return packageName;
    }
}
