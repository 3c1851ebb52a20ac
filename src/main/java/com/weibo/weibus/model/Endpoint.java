package com.weibo.weibus.model;

/**
 * Host and port of one queue server; the text form is "host:port".
 */
public class Endpoint {
    private String host;
    private int port;

    public Endpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
