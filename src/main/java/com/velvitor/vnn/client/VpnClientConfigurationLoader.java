/*
 * Asynchronous source of a VpnClientConfiguration. load reports through the listener, which may
 * receive null, and clearResources releases whatever the loader holds.
 */
package com.velvitor.vnn.client;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface VpnClientConfigurationLoader {

    void load(@NonNull VpnClientConfigurationLoader.OnConfigurationLoadListener listener);

    interface OnConfigurationLoadListener {
        void onLoaded(@Nullable VpnClientConfiguration config);
    }

    void clearResources();
}
