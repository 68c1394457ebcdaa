/*
 * Immutable record of one ad event, posted on the event bus: the constructor sets every field once
 * and the getters only read them back. The activity tests show how such an event reaches the
 * script: code 0 sends the ad name as a click, code 3 sends name, result, ecpm, sid, platform
 * name, open type and trade id joined by '#', and an ad of type "banner" sends nothing.
 */
package com.brilavan.game;

public class AdLiveData {
    /**
     * Event kind; in the tests 0 is a click and 3 a video result.
     */
    private final int code;
    private final String adName;
    private final String adType;
    private final int adResult;
    /**
     * Whole number; an ecpm of 35 appears as "35" in the script text.
     */
    private final int ecpm;
    private final String sid;
    private final String platformName;
    private final String openType;
    private final String tradeId;

    public AdLiveData(int code, String adName, String adType, int adResult, int ecpm, String sid,
                      String platformName, String openType, String tradeId) {
        this.code = code;
        this.adName = adName;
        this.adType = adType;
        this.adResult = adResult;
        this.ecpm = ecpm;
        this.sid = sid;
        this.platformName = platformName;
        this.openType = openType;
        this.tradeId = tradeId;
    }

    public int getCode() {
        return code;
    }

    public String getAdName() {
        return adName;
    }

    public String getAdType() {
        return adType;
    }

    public int getAdResult() {
        return adResult;
    }

    public int getEcpm() {
        return ecpm;
    }

    public String getSid() {
        return sid;
    }

    public String getPlatformName() {
        return platformName;
    }

    public String getOpenType() {
        return openType;
    }

    public String getTradeId() {
        return tradeId;
    }
}
