/*
 * Tests the library parts the app relies on, each after a fresh process from DartSide.newProcess.
 * It checks that VpnProfile survives a Parcel, that VpnConfig.Builder reads files and replaces the
 * cert, and that VpnManagerBroadcast stops a running ProxyService before starting another. It also
 * checks that states reach the listener only while the receiver is registered.
 */
package com.garleria.ignitervpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.dalrovan.wwss.DartSide;
import com.garleria.ignitervpn.config.VpnConfig;
import com.garleria.ignitervpn.vpn.VpnCommunicator;
import com.garleria.ignitervpn.vpn.VpnManagerBroadcast;
import com.garleria.ignitervpn.vpn.VpnProfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the app's jobs rest on, in the VPN library. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
  /** The client config the app ships, with every field VpnConfig reads. */
  static final File FULL = new File("src/main/res/raw/config.json");

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    DartSide.newProcess();
  }

  private static VpnConfig full() throws Exception {
    return new VpnConfig.Builder(FULL).build();
  }

  private static VpnProfile roundTrip(VpnProfile profile) {
    Parcel parcel = Parcel.obtain();
    profile.writeToParcel(parcel, 0);
    // Rewinds to the start; writing left the position at the end, where reading would find
    // nothing.
    parcel.setDataPosition(0);
    return VpnProfile.CREATOR.createFromParcel(parcel);
  }

  @Test
  public void parcelKeepsEveryFieldSet() throws Exception {
    VpnProfile profile = new VpnProfile(full());
    profile.setEnableClash(false);
    profile.setClashConfigsDir("/d");
    profile.setClashFileName("f.yaml");
    VpnProfile back = roundTrip(profile);
    assertEquals(profile.getVpnConfigAsJson(), back.getVpnConfigAsJson());
    assertEquals(false, back.isEnableClash());
    assertEquals("/d/f.yaml", back.getClashConfigsDir() + "/" + back.getClashFileName());
    assertArrayEquals(profile.getDnsServers(), back.getDnsServers());
    // 1500 is the MTU that a new profile carries without setVpnMtu.
    assertEquals(Integer.valueOf(1500), back.getVpnMtu());
  }

  @Test
  public void parcelKeepsNulls() {
    // Empty ssl and tcp objects, so their fields are absent but the objects themselves exist.
    VpnConfig config = new VpnConfig.Builder("{\"ssl\":{},\"tcp\":{}}").build();
    VpnProfile profile = new VpnProfile(config);
    profile.setVpnMtu(null);
    profile.setEnableClash(null);
    profile.setDnsServers(null);
    VpnProfile back = roundTrip(profile);
    assertNull(back.getVpnMtu());
    assertNull(back.isEnableClash());
    assertNull(back.getDnsServers());
    assertNull(back.getVpnConfig().local_port);
    assertNull(back.getVpnConfig().ssl.verify);
    assertNull(back.getVpnConfig().ssl.alpn);
    assertNull(back.getVpnConfig().tcp.fast_open_qlen);
    // Null fields are not written back: the JSON comes out exactly as it went in.
    assertEquals("{\"ssl\":{},\"tcp\":{}}", back.getVpnConfigAsJson());
    // With no ssl key at all, ssl itself stays null after the trip.
    assertNull(roundTrip(new VpnProfile(new VpnConfig.Builder("{}").build())).getVpnConfig().ssl);
  }

  @Test
  public void builderReadsFilesAndPemPathReplacesCert() throws Exception {
    // The shipped config has an empty cert; setPemPath puts the given path in its place.
    assertEquals("", full().ssl.cert);
    assertEquals("/x/cacert.pem", new VpnConfig.Builder(FULL).setPemPath("/x/cacert.pem").build().ssl.cert);
    try {
      // The Builder's constructor itself throws for a missing file, before build is reached.
      new VpnConfig.Builder(new File(app.getFilesDir(), "missing.json"));
      throw new AssertionError("no FileNotFoundException");
    } catch (FileNotFoundException expected) {
    }
  }

  @Test
  public void startStopsARunningServiceFirst() throws Exception {
    ProxyService running = Robolectric.buildService(ProxyService.class).create().get();
    // A running service is set up twice over: as mInstance and in the ActivityManager's list of
    // services.
    ProxyService.mInstance = running;
    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
    info.service = new ComponentName(app, ProxyService.class);
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(info));

    VpnProfile profile = new VpnProfile(full());
    // onReceive is called directly, without sending a broadcast.
    new VpnManagerBroadcast().onReceive(app, new Intent("com.garleria.ignitervpn.START").putExtra(VpnProfile.class.getName(), profile));
    assertTrue(shadowOf(running).isStoppedBySelf());
    // A new start is then requested, carrying the profile of the shipped config, whose remote
    // address is node.example.net.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(ProxyService.class.getName(), started.getComponent().getClassName());
    assertEquals("node.example.net", ((VpnProfile) started.getParcelableExtra(VpnProfile.class.getName())).getVpnConfig().getRemoteAddr());
  }

  @Test
  public void statusReachesTheListenerUntilDestroy() {
    IgniterVpn vpn = IgniterVpn.getInstance(app);
    List<String> heard = new ArrayList<>();
    VpnCommunicator.getInstance(app).sendState("STARTING");
    // idle delivers the status broadcast; the listener is not set yet, so STARTING is not heard.
    shadowOf(Looper.getMainLooper()).idle();
    vpn.setStateListener(heard::add);
    VpnCommunicator.getInstance(app).sendState("STARTED");
    shadowOf(Looper.getMainLooper()).idle();
    // After destroy the receiver hears nothing, so STOPPED misses the listener, yet getState still
    // returns it from the communicator.
    vpn.destroy(app);
    VpnCommunicator.getInstance(app).sendState("STOPPED");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("STARTED"), heard);
    assertEquals("STOPPED", vpn.getState());
    vpn.init(app); // for AppObj.onTerminate
  }
}
