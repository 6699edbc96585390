/*
 * Immutable pair of the address a connection is opened to and the configured host name that
 * certificate checks match against.
 */
package com.dalberex.internal.session;

class HostIPMapper {
    private final String ip;
    private final String server;
    
    HostIPMapper(String ip, String server) {
        this.ip = ip;
        this.server = server;
    }
    
    String getIp() {
        return ip;
    }
    
    String getServer() {
        return server;
    }
    
    @Override
    public String toString() {
        return String.format("HostIPMapper [ip=%s, server=%s]", ip, server);
    }
}
