// Stand-in for the AES autolog SDK's date ranges (com.alibaba.aes.autolog.bean.DateType; the SDK is
// not served on Maven): the settings' time-range labels and the range code (status) sent to AEM.
package com.alibaba.aes.autolog.bean;

public enum DateType {
    TODAY("今天", "today"),
    YESTERDAY("昨天", "yesterday"),
    THIS_WEEK("本周", "thisWeek"),
    LAST_WEEK("上周", "lastWeek"),
    THIS_MONTH("本月", "thisMonth"),
    LAST_MONTH("上月", "lastMonth"),
    LAST_7_DAYS("近7天", "last7Days"),
    LAST_14_DAYS("近14天", "last14Days"),
    LAST_30_DAYS("近30天", "last30Days"),
    LAST_90_DAYS("近90天", "last90Days"),
    LAST_7_DAYS_NO_TODAY("近7天(不包含今天)", "last7DaysNoToday"),
    LAST_14_DAYS_NO_TODAY("近14天(不包含今天)", "last14DaysNoToday"),
    LAST_30_DAYS_NO_TODAY("近30天(不包含今天)", "last30DaysNoToday"),
    LAST_90_DAYS_NO_TODAY("近90天(不包含今天)", "last90DaysNoToday");

    private final String code;
    private final String status;

    DateType(String code, String status) {
        this.code = code;
        this.status = status;
    }

    /** The range for a settings label; an unknown label is today, as in the date query. */
    public static DateType valueOfCode(String code) {
        for (DateType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return TODAY;
    }

    public String code() {
        return code;
    }

    public String status() {
        return status;
    }
}
