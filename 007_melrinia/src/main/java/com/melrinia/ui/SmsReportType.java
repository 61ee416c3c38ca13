/*
 * Names three SMS report variants; no behaviour is attached here.
 */
package com.melrinia.ui;

public enum SmsReportType {
    SMS_COMMON_REPORT,
    SMS_CLIENT_REPORT,
    SMS_DETAILED_REPORT
}
