/*
 * Native bindings loaded on first use: start takes a tun descriptor, proxy, SOCKS and DNS hosts
 * and MTU.
 */
package weltaZo;

import go.Seq;

public abstract class WeltaZo {
    static {
        Seq.touch(); // for loading the native library
        _init();
    }

    public static native void _init();

    public static native long start(long tunFd, String proxyHost, String socksHost, String dnsHost, long mtu);

    public static native void stop();

}
