/*
 * Start, stop, clear and reconnect contract for a VPN, with onActivityResult returning a boolean
 * for a request result.
 */
package com.velvitor.vnn.client;

public interface VpnProvider {
    class VpnProviderHolder
    {
        public boolean isConnected = false;
        public String NEED_RECONNECT_VPN = "needReconnectVpn";
    }

    /**
     * Interface fields are implicitly static and final, so every implementation shares this one
     * mutable holder and its isConnected flag.
     */
    VpnProviderHolder holder = new VpnProviderHolder();
    void start();
    void stop();
    void clear();
    void reconnect();
    boolean onActivityResult(int requestCode, int resultCode);
}
