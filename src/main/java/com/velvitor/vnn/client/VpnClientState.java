/*
 * Connection states delivered through onStateChange.
 */
package com.velvitor.vnn.client;

public enum VpnClientState {
    DISABLED, CONNECTING, CONNECTED, DISCONNECTING
}
