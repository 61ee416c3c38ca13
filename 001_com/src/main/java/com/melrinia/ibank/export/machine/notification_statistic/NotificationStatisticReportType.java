/*
 * Names the three kinds of SMS notification statistics report: common, per client and detailed.
 */
package com.melrinia.ibank.export.machine.notification_statistic;

public enum NotificationStatisticReportType {
    SMS_COMMON_REPORT,
    SMS_CLIENT_REPORT,
    SMS_DETAILED_REPORT ;
}
