package com.velvitor.vnn.client;

/**
 * message is varargs, so callers may pass none, one or many strings.
 */
public interface VpnCrashlyticsLogger {
    /**
     * Log VPN error to crashlytics
     * @param errorType - string with error type
     * @param message - list of messages to log
     */
    void logVpnError(String errorType, String...message);
}
