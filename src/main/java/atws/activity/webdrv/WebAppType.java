/*
 * Lists the web app kinds with their config names. fromValue searches them linearly by name, as
 * RestWebAppDescriptor does when parsing, and returns UNKNOWN for any name without a match.
 */
package atws.activity.webdrv;

import utils.AppLog;

public enum WebAppType {
    UNKNOWN("unknown"),
    FUNDAMENTALS("fundamentals"),
    HOMEPAGE("home"),
    NEWS_READER("news-reader"),
    TAX_OPTIMIZER("tax-optimizer"),
    POST_TRADE("post-trade-experience");

    private final String value;

    WebAppType(String value) {
        this.value = value;
    }

    public static WebAppType fromValue(String value) {
        for (WebAppType webAppType : WebAppType.values()) {
            if (AppLog.isEqual(webAppType.value, value)) {
                return webAppType;
            }
        }
        return UNKNOWN;
    }

    public String getValue(){
        return value;
    }
}
