/*
 * Keeps one VpnCommunicator, bound to the application context, and one VpnManagerBroadcast
 * receiver per process. init registers that receiver on a context, and destroy must later
 * unregister it from the same one. The start, stop and state calls only forward to the
 * communicator, and the listener is merely stored here for code that reads getStateListener.
 */
package com.garleria.ignitervpn;

import android.content.Context;
import android.content.IntentFilter;

import com.garleria.ignitervpn.vpn.VpnCommunicator;
import com.garleria.ignitervpn.vpn.VpnManagerBroadcast;
import com.garleria.ignitervpn.vpn.VpnProfile;

/**
 * The library's entry point, one instance a process: starts and stops the VPN through
 * VpnCommunicator's broadcasts and hands the reported states to the listener.
 */
public class IgniterVpn {
    /**
     * Created on the first getInstance and never cleared here, so contexts passed to later calls
     * are ignored.
     */
    private static IgniterVpn mInstance;

    private final VpnCommunicator     mCommunicator;
    private final VpnManagerBroadcast mReceiver = new VpnManagerBroadcast();
    private StateListener             mStateListener;

    public interface StateListener {
        void onStateChanged(String state);
    }

    private IgniterVpn(Context context) {
        // Only the application context is kept, so an Activity handed in is not held beyond its
        // life.
        mCommunicator = VpnCommunicator.getInstance(context.getApplicationContext());
    }

    public static synchronized IgniterVpn getInstance(Context context) {
        if (mInstance == null)
            mInstance = new IgniterVpn(context);

        return mInstance;
    }

    /**
     * Registers the receiver of the start, stop and status broadcasts. It is not exported: they
     * come from this package alone.
     */
    public void init(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garleria.ignitervpn.START");
        filter.addAction("com.garleria.ignitervpn.STOP");
        filter.addAction("com.garleria.ignitervpn.STATUS_BROADCAST");
        context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public void destroy(Context context) {
        // Android throws IllegalArgumentException for a receiver that is not registered, so each
        // destroy needs an earlier init on this context.
        context.unregisterReceiver(mReceiver);
    }

    public void startVpn(VpnProfile vpnProfile) {
        mCommunicator.sendStart(vpnProfile);
    }

    public void stopVpn() {
        mCommunicator.sendStop();
    }

    public String getState() {
        return mCommunicator.getLastKnownState();
    }

    public void setStateListener(StateListener stateListener) {
        mStateListener = stateListener;
    }

    public StateListener getStateListener() {
        return mStateListener;
    }
}
