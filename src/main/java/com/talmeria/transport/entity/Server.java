/*
 * Plain host and port pair; Serializable, with an empty and a full constructor.
 */
package com.talmeria.transport.entity;

import java.io.Serializable;

/**
 * A VNN server to connect to.
 */
public class Server implements Serializable {
    private String host;
    private int port;

    public Server() {
    }

    public Server(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String toString() {
        // Joins the two with a colon; a Server from the empty constructor prints null:0.
        return host + ":" + port;
    }
}
