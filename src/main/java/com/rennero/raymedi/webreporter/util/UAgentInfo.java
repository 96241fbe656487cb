package com.rennero.raymedi.webreporter.util;

/**
 * Sorts the requesting device into a tier from its User-Agent and Accept headers:
 * tablets (isTierTablet) and smartphones with a modern browser (isTierIphone).
 * Everything else counts as a screen.
 */
public class UAgentInfo {

    public boolean isTierIphone = false;
    public boolean isTierTablet = false;

    private final String userAgent;
    private final String httpAccept;

    public UAgentInfo(String userAgent, String httpAccept) {
        this.userAgent = userAgent == null ? "" : userAgent.toLowerCase();
        this.httpAccept = httpAccept == null ? "" : httpAccept.toLowerCase();
        isTierTablet = detectTierTablet();
        isTierIphone = !isTierTablet && detectTierIphone();
    }

    private boolean has(String text) {
        return userAgent.contains(text);
    }

    private boolean detectTierTablet() {
        if (has("ipad")) {
            return true;
        }
        // Android tablets do not send "mobile"; Firefox on Android sends "tablet"
        if (has("android") && (!has("mobile") || has("tablet"))) {
            return true;
        }
        if (has("kindle") || has("silk-accelerated") || has("silk/")) {
            return true;
        }
        if (has("playbook") || has("rim tablet")) {
            return true;
        }
        if (has("hpwos") || has("touchpad")) {
            return true;
        }
        // Windows 8+ tablets: touch capable, not a phone
        return has("windows nt") && has("touch") && !has("windows phone");
    }

    private boolean detectTierIphone() {
        if (has("iphone") || has("ipod")) {
            return true;
        }
        if (has("android") && has("mobile")) {
            return true;
        }
        if (has("windows phone") || has("iemobile") || has("wpdesktop")) {
            return true;
        }
        if (has("bb10") || (has("blackberry") && has("webkit"))) {
            return true;
        }
        if (has("opera mobi") || (has("opera mini") && !httpAccept.contains("vnd.wap"))) {
            return true;
        }
        if (has("webos") && has("mobile")) {
            return true;
        }
        // Firefox OS and other modern mobile browsers name themselves "mobile"
        return (has("webkit") || has("firefox") || has("gecko")) && has("mobile")
                && !httpAccept.contains("vnd.wap.wml");
    }
}
