/*
 * Immutable holder of VPN connection settings: an extra certificate stream, a name, credentials,
 * and candidate ports and hosts. The fields are final, but the stream and lists are stored and
 * returned exactly as passed in, so every holder shares them.
 */
package com.velvitor.vnn.client;

import android.support.annotation.NonNull;

import java.io.InputStream;
import java.util.List;

public class VpnClientConfiguration {

    /**
     * The same stream object is returned on each call, so reading it consumes it for every caller.
     */
    @NonNull
    private final InputStream mExtraCert;
    @NonNull
    private final String      mName;
    @NonNull
    private final String      mUsername;
    @NonNull
    private final String      mPassword;
    /**
     * Ports and hosts are kept in separate lists; nothing here pairs an entry in one with an entry
     * in the other.
     */
    @NonNull
    private final List<Integer> ports;
    @NonNull
    private final List<String> hosts;

    public VpnClientConfiguration(@NonNull InputStream mExtraCert, @NonNull String mName, @NonNull String mUsername, @NonNull String mPassword, @NonNull List<Integer> ports, @NonNull List<String> hosts) {
        this.mExtraCert = mExtraCert;
        this.mName = mName;
        this.mUsername = mUsername;
        this.mPassword = mPassword;
        this.ports = ports;
        this.hosts = hosts;
    }

    @NonNull
    public InputStream getExtraCert() {
        return mExtraCert;
    }

    @NonNull
    public String getmName() {
        return mName;
    }

    @NonNull
    public String getmUsername() {
        return mUsername;
    }

    @NonNull
    public String getmPassword() {
        return mPassword;
    }

    @NonNull
    public List<Integer> getPorts() {
        return ports;
    }

    @NonNull
    public List<String> getHosts() {
        return hosts;
    }
}
