/*
 * Turns a notification type code into the description text written in the detailed report.
 */
package com.melrinia.ibank.export.machine.notification_statistic;

public interface INotificationTypeDescResolver {

    String getNotificationTypeDescription(String notificationTypestr);

}
