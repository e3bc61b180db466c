/*
 * Callbacks from the VPN layer into the hosting screen, which also supplies its activity and
 * application id.
 */
package com.velvitor.vnn.client;

import android.app.Activity;

public interface VpnConsumer {
    void onOpenVpnConnected();

    void startVpnConnection();
    void onOpenVpnDisconnected();
    void onVpnError();
    Activity getContext();
    String getApplicationId();
}
