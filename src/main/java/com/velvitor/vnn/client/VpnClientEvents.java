/*
 * Callbacks a VpnClient reports to once set through setVpnEvents: state changes, host or port
 * switches with the reason for each, and errors. oldPort may be null, unlike oldHost.
 */
package com.velvitor.vnn.client;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface VpnClientEvents {
    void onStateChange(@NonNull VpnClientState state);

    void onHostChanged(@NonNull String oldHost, @NonNull String newHost, @NonNull VpnClientError reason);

    void onPortChanged(@Nullable Integer oldPort, @NonNull Integer newPort, @NonNull VpnClientError reason);

    void onError(@NonNull VpnClientError err);
}
