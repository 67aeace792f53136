/*
 * Sends the three in-app broadcasts that VpnManagerBroadcast handles: start with a profile, stop,
 * and state change. It also remembers the last state it sent. getInstance hands out one shared
 * instance for the process, whose context is used to address and send every intent.
 */
package com.garleria.ignitervpn.vpn;

import android.content.Context;
import android.content.Intent;

public class VpnCommunicator {
    public static VpnCommunicator mInstance;
    public String                 mLastKnownState = "STOPPED";
    public Context mContext;

    public VpnCommunicator(Context context) {
        mContext = context;
    }

    /**
     * Creates the instance lazily on the first call. Later calls ignore their context argument and
     * return that first instance.
     */
    public static VpnCommunicator getInstance(Context context) {
        if (mInstance == null)
            mInstance = new VpnCommunicator(context);

        return mInstance;
    }

    public void sendStart(VpnProfile vpnProfile) {
        Intent intent = new Intent("com.garleria.ignitervpn.START");
        // Setting the package restricts delivery to receivers inside this app.
        intent.setPackage(mContext.getPackageName());
        // The profile travels as a Parcelable extra keyed by VpnProfile's class name.
        // VpnManagerBroadcast reads it back with that same key.
        intent.putExtra(VpnProfile.class.getName(), vpnProfile);
        mContext.sendBroadcast(intent);
    }

    public void sendStop() {
        Intent intent = new Intent("com.garleria.ignitervpn.STOP");
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    public void sendState(String state) {
        // The state is recorded before broadcasting, so getLastKnownState reflects it even when no
        // listener receives the broadcast.
        mLastKnownState = state;
        Intent intent = new Intent("com.garleria.ignitervpn.STATUS_BROADCAST");
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(VpnState.class.getName(), state);
        mContext.sendBroadcast(intent);
    }

    public String getLastKnownState() {
        return mLastKnownState;
    }
}
