/*
 * Two kinds of QoS report: a one-off event or a task.
 */
package com.qiniu.droid.rtc.qos;

public enum ReportType {
    EVENT,
    TASK
}
