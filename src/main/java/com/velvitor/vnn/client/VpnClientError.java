/*
 * Error reasons passed to onError and to host or port change events; NO_ERROR is the value for no
 * error.
 */
package com.velvitor.vnn.client;

public enum VpnClientError {
    NO_ERROR,
    AUTH_FAILED,
    PEER_AUTH_FAILED,
    LOOKUP_FAILED,
    UNREACHABLE,
    GENERIC_ERROR,
    TUN_SETUP_FAILED,
    ADD_CERTIFICATE_EXCEPTION,
    VPN_ERROR_FAILED,
    VPN_DISCONNECTING
}
