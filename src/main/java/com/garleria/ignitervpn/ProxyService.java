/*
 * Runs one VPN session per start command. onStartCommand reports STARTING and goes foreground;
 * start then writes config.json with a fresh local port, copies the chosen clash file to
 * config.yaml, builds the tun and hands its descriptor to WeltaZo. Any exception falls to stop,
 * which reports STOPPING and STOPPED, stops the engine, closes the shared mTun and ends the
 * service; onDestroy then clears the static mInstance.
 */
package com.garleria.ignitervpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.garleria.ignitervpn.config.VpnConfig;
import com.garleria.ignitervpn.vpn.VpnCommunicator;
import com.garleria.ignitervpn.vpn.VpnProfile;
import com.garleria.ignitervpn.vpn.VpnState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import weltaZo.WeltaZo;
import freeport.Freeport;

/**
 * The VPN service: builds the tun from the VpnProfile that VpnManagerBroadcast starts it with and
 * runs the engine between the tun and the proxy's local port. States go out through
 * VpnCommunicator.
 */
public class ProxyService extends VpnService {
    private static final String TAG = "ProxyService";
    private static final String CHANNEL_ID = "ignitervpn";

    /**
     * The running service, or null.
     */
    public static ProxyService mInstance;

    private ParcelFileDescriptor mTun;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Published before the tun exists, so mInstance can name a service that is still starting
        // or already stopping; only onDestroy clears it.
        mInstance = this;
        sendState(VpnState.STARTING);
        // Foreground comes first, so even a failed start leaves a notification for stop to remove.
        goForeground();
        try {
            // A missing profile extra gives null and a NullPointerException in start, which the
            // catch turns into a stop.
            start(intent.getParcelableExtra(VpnProfile.class.getName()));
            sendState(VpnState.STARTED);
        } catch (Exception e) {
            Log.e(TAG, "VPN failed to start", e);
            stop();
        }
        return START_NOT_STICKY;
    }

    private void start(VpnProfile profile) throws Exception {
        VpnConfig config = profile.getVpnConfig();
        config.setLocalPort((int) Freeport.getFreePort());
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "config.json"))) {
            out.write(profile.getVpnConfigAsJson().getBytes(StandardCharsets.UTF_8));
        }

        // clash's home is clashConfigsDir, beside Country.mmdb; it runs on config.yaml there.
        if (Boolean.TRUE.equals(profile.isEnableClash())) {
            File dir = new File(profile.getClashConfigsDir());
            // config.yaml is overwritten on every start, so a restart on clash-global.yaml instead
            // of clash.yaml takes effect; a missing source file throws and stops the service.
            Files.copy(new File(dir, profile.getClashFileName()).toPath(), new File(dir, "config.yaml").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }

        Builder builder = new Builder()
                .setSession(profile.getSessionName())
                .setMtu(profile.getVpnMtu())
                .addAddress(InetAddress.getByName(VpnProfile.PRIVATE_VLAN4_CLIENT), 30)
                .addAddress(InetAddress.getByName(VpnProfile.PRIVATE_VLAN6_CLIENT), 126)
                .addRoute(InetAddress.getByName(profile.getRoute()), 0);
        for (String dnsServer : profile.getDnsServers())
            builder.addDnsServer(InetAddress.getByName(dnsServer));
        // The proxy's own traffic must not loop back into the tunnel.
        builder.addDisallowedApplication(getPackageName());

        // establish returns null when the app is not prepared for VPN or its permission was
        // revoked, hence the check.
        mTun = builder.establish();
        if (mTun == null)
            throw new IOException("The VPN is not prepared");

        // Only the first DNS server goes to the engine; an empty array throws here and stops the
        // service.
        WeltaZo.start(mTun.getFd(), config.getRemoteAddr(), "127.0.0.1:" + config.getLocalPort(),
                profile.getDnsServers()[0], profile.getVpnMtu());
    }

    private void goForeground() {
        Notification.Builder notification;
        // Notification channels and the two-argument builder exist only from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW));
            notification = new Notification.Builder(this, CHANNEL_ID);
        } else {
            notification = new Notification.Builder(this);
        }
        startForeground(1, notification.setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("VPN")
                .setOngoing(true)
                .build());
    }

    /**
     * Stops the engine and the tun, then the service itself.
     */
    public void stop() {
        sendState(VpnState.STOPPING);
        WeltaZo.stop();
        if (mTun != null) {
            try {
                mTun.close();
            } catch (IOException e) {
                Log.e(TAG, "Closing the tun failed", e);
            }
            // Cleared so that a second stop, such as onRevoke after a stop, does not close the tun
            // twice.
            mTun = null;
        }
        sendState(VpnState.STOPPED);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Reports STOPPED once more: MainActivity swallows the first STOPPED of a stop it asked for and
     * waits for this one.
     */
    @Override
    public void onDestroy() {
        sendState(VpnState.STOPPED);
        mInstance = null;
        super.onDestroy();
    }

    /**
     * The user took the VPN away in the system's settings.
     */
    @Override
    public void onRevoke() {
        stop();
    }

    private void sendState(String state) {
        VpnCommunicator.getInstance(this).sendState(state);
    }
}
