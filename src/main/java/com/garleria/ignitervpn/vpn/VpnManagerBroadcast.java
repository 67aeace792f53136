/*
 * Receives the app's start, stop and status broadcasts and turns them into actions. Start checks
 * whether ProxyService is running and stops it if so. It then launches the service with the
 * profile from the intent, in the foreground on Android O and later. Stop acts on the service's
 * static instance, and status forwards the state string to the listener registered with
 * IgniterVpn.
 */
package com.garleria.ignitervpn.vpn;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garleria.ignitervpn.IgniterVpn;
import com.garleria.ignitervpn.ProxyService;

public class VpnManagerBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Actions that match none of the cases are ignored.
        switch (intent.getAction()) {
            case "com.garleria.ignitervpn.START":
                startVpn(context, intent);
                break;
            case "com.garleria.ignitervpn.STOP":
                stopVpn();
                break;
            case "com.garleria.ignitervpn.STATUS_BROADCAST":
                sendStatus(context, intent);
                break;
        }
    }

    public void startVpn(Context context, Intent intent) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        boolean serviceRunning = false;
        // Scans the running services for one whose class name equals ProxyService. Finding any
        // match sets the flag.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ProxyService.class.getName().equals(service.service.getClassName()))
                serviceRunning = true;
        }

        // Stop Vpn if its running
        if (serviceRunning)
            stopVpn();

        Intent startIntent = new Intent(context, ProxyService.class);
        // The cast selects the Parcelable overload of putExtra. The profile is copied under the
        // same key it arrived with.
        startIntent.putExtra(VpnProfile.class.getName(), (VpnProfile) intent.getParcelableExtra(VpnProfile.class.getName()));

        // startForegroundService is used from Android O onward, where background apps cannot call
        // startService freely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(startIntent);
        else
            context.startService(startIntent);
    }

    /**
     * Does nothing when ProxyService has no live instance.
     */
    public void stopVpn() {
        if (ProxyService.mInstance != null) {
            ProxyService.mInstance.stop();
        }
    }

    public void sendStatus(Context context, Intent intent) {
        String vpnStatus = intent.getStringExtra(VpnState.class.getName());

        // When no listener is registered, the status is dropped here. VpnCommunicator still holds
        // the last state it sent.
        IgniterVpn.StateListener stateListener = IgniterVpn.getInstance(context).getStateListener();
        if (stateListener != null)
            stateListener.onStateChanged(vpnStatus);
    }

}
