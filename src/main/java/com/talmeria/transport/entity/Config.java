package com.talmeria.transport.entity;

/**
 * The remote app config: the server to fall back on when no GET_SERVER answer comes.
 */
public class Config {
    private Server server;

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    @Override
    public String toString() {
        return "Config{server=" + server + "}";
    }
}
