/*
 * Single error-logging entry point whose flags choose whether to show a toast and whether to log a
 * crash report.
 */
package com.velvitor.vnn.client;

import android.support.annotation.Nullable;

public interface VpnLogService {
   void logError(@Nullable String errKey, @Nullable String level, boolean makeToaster, boolean logCrashlytics);
}
