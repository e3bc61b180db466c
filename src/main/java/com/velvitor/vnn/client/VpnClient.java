/*
 * Contract for a VPN client driven from an activity. Starting is split into initStart, which takes
 * a configuration and declares certificate, key store and I/O failures, and completeStart. The
 * contract also covers disconnect, shutdown, registering the event listener, and reading logs.
 */
package com.velvitor.vnn.client;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public interface VpnClient {
    int PREPARE_VPN_SERVICE = 142;

    void initStart(@NonNull VpnClientConfiguration config, @NonNull Activity context) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException;

    void shutdown(@NonNull Context context);

    void disconnect(@NonNull Context context);

    void completeStart(@NonNull Context context);

    void setVpnEvents(@NonNull VpnClientEvents vpnEvents);

    @NonNull
    String getLogs();
}
