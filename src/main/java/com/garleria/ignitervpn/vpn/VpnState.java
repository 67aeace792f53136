/*
 * String constants rather than an enum, so a state crosses broadcasts and the Dart channel as
 * plain text.
 */
package com.garleria.ignitervpn.vpn;

/**
 * The states ProxyService reports. The class name keys the state extra of the status broadcast.
 */
public class VpnState {
    public static final String STARTING = "STARTING";
    public static final String STARTED  = "STARTED";
    public static final String STOPPING = "STOPPING";
    public static final String STOPPED  = "STOPPED";
}
