/*
 * Native binding; the static block loads the library before getFreePort.
 */
package freeport;

import go.Seq;

public abstract class Freeport {
    static {
        Seq.touch(); // for loading the native library
        _init();
    }

    public static native void _init();

    public static native long getFreePort();

}
