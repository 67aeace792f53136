/*
 * Drives the whole app in each test. setUp wipes the process statics, then DartSide launches
 * MainActivity, plays the system's part and records every vpnStatus message in dart.heard. Calls
 * return their reply as text: "value x", "error code: message" or "not implemented". Each intent
 * that started ProxyService is kept in dart.services in start order.
 */
package com.dalrovan.wwss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.VpnService;
import android.provider.Settings;

import com.garleria.ignitervpn.config.VpnConfig;
import com.garleria.ignitervpn.vpn.VpnProfile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import tun.ShadowVpnBuilder;

/** Each job of the app, through MainActivity and the stand-in messenger. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * NODE_A carries a cert of x, which the app must replace with the path of its own cacert.pem;
   * NODE_B has an empty ssl.
   */
  static final String NODE_A = "{\"remote_addr\":\"a.example.net\",\"remote_port\":443,\"ssl\":{\"cert\":\"x\"}}";
  static final String NODE_B = "{\"remote_addr\":\"b.example.net\",\"remote_port\":443,\"ssl\":{}}";

  private DartSide dart;

  @Before
  public void setUp() {
    // Must run before DartSide is built, or singletons left by the previous test would serve this
    // one.
    DartSide.newProcess();
    dart = new DartSide();
  }

  private List<Object> heardAfter(Runnable call) {
    // Returns only what the call added: with 1 status heard before and 4 after, the view holds
    // indices 1 to 3. Being a view, it must be read before anything more is heard.
    int before = dart.heard.size();
    call.run();
    return dart.heard.subList(before, dart.heard.size());
  }

  private VpnProfile profile(int index) {
    // Index 0 is the first ProxyService start, and 1 is the restart after switchNode or
    // setPacMode.
    return dart.services.get(index).getParcelableExtra(VpnProfile.class.getName());
  }

  private String file(String name) throws IOException {
    return Files.readString(new File(dart.activity.getFilesDir(), name).toPath());
  }

  @Test
  public void launchLaysOutFilesAndSendsState() {
    for (String name : new String[] {"cacert.pem", "config.json", "Country.mmdb", "clash-global.yaml", "clash.yaml"})
      assertTrue(name, new File(dart.activity.getFilesDir(), name).length() > 0);
    // Launch alone reports a single STOPPED and starts no service.
    assertEquals(List.of("STOPPED"), dart.heard);
  }

  @Test
  public void startVpnInPacMode() throws Exception {
    // The sequence is compared whole, repeats included, so one report more or less fails; value
    // null is a success without a result.
    assertEquals(List.of("STARTING", "STARTING", "STARTED"),
        heardAfter(() -> assertEquals("value null", dart.call("startVPN", Map.of("config", NODE_A, "isPacMode", true)))));
    VpnProfile profile = profile(0);
    assertEquals("clash.yaml", profile.getClashFileName());
    assertEquals(file("clash.yaml"), file("config.yaml"));
    assertEquals(dart.activity.getFilesDir() + "/cacert.pem", profile.getVpnConfig().ssl.cert);

    VpnService.Builder tun = ShadowVpnBuilder.lastEstablished;
    // mConfig is a hidden field of VpnService.Builder, read by reflection to see what ProxyService
    // gave the builder.
    com.android.internal.net.VpnConfig settings = ReflectionHelpers.getField(tun, "mConfig");
    assertEquals(VpnProfile.class.getName(), settings.session);
    assertEquals(1500, settings.mtu);
    assertEquals("[172.19.0.1/30, fdfe:dcba:9876:0:0:0:0:1/126]", ReflectionHelpers.getField(tun, "mAddresses").toString());
    assertEquals("0.0.0.0/0", tun.routes().get(0).getDestination().toString());
    assertEquals(List.of("8.8.8.8", "8.8.4.4", "1.1.1.1", "1.0.0.1"), settings.dnsServers);
    // The app's own package is excluded, matching addDisallowedApplication(getPackageName()).
    assertEquals(List.of("com.dalrovan.wwss"), settings.disallowedApplications);

    // Reads back the written config.json: the port must be positive and must not be 1080.
    int port = new VpnConfig.Builder(new File(dart.activity.getFilesDir(), "config.json")).build().getLocalPort();
    assertTrue(port > 0 && port != 1080);
  }

  @Test
  public void startVpnInGlobalMode() throws Exception {
    dart.call("startVPN", Map.of("config", NODE_A, "isPacMode", false));
    assertEquals("clash-global.yaml", profile(0).getClashFileName());
    assertEquals(file("clash-global.yaml"), file("config.yaml"));
    assertEquals("STARTED", dart.heard.get(dart.heard.size() - 1));
  }

  @Test
  public void stopVpn() {
    dart.call("startVPN", Map.of("config", NODE_A, "isPacMode", true));
    assertEquals(List.of("STOPPING", "STOPPING", "STOPPED"), heardAfter(() -> assertEquals("value null", dart.call("stopVPN", Map.of()))));
    assertEquals("value STOPPED", dart.call("getVPNStatus", null));
  }

  @Test
  public void switchNodeRestartsOnTheNewConfig() {
    dart.call("startVPN", Map.of("config", NODE_A, "isPacMode", true));
    // switchNode starts a second service; the sequence is pinned exactly, with a single STARTED at
    // the end.
    assertEquals(List.of("STARTING", "STARTING", "STARTING", "STARTING", "STARTED"),
        heardAfter(() -> assertEquals("value null", dart.call("switchNode", Map.of("config", NODE_B, "isPacMode", false)))));
    assertEquals("b.example.net", profile(1).getVpnConfig().getRemoteAddr());
    assertEquals("clash-global.yaml", profile(1).getClashFileName());
    assertEquals("value STARTED", dart.call("getVPNStatus", null));
  }

  @Test
  public void setPacModeRestartsOnTheOtherFile() {
    dart.call("startVPN", Map.of("config", NODE_A, "isPacMode", false));
    assertEquals("value null", dart.call("setPacMode", Map.of("enabled", true)));
    // Two services in all: the first start and the restart on clash.yaml.
    assertEquals(2, dart.services.size());
    assertEquals("clash.yaml", profile(1).getClashFileName());
    assertEquals("STARTED", dart.heard.get(dart.heard.size() - 1));
  }

  @Test
  public void openVpnSetting() {
    assertEquals("value null", dart.call("openVPNSetting", null));
    assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(dart.activity).getNextStartedActivity().getAction());
  }

  @Test
  public void openWebOpensACustomTab() {
    assertEquals("value null", dart.call("openWeb", Map.of("url", "https://example.org/", "userAgent", "UA/1")));
    Intent tab = shadowOf(dart.activity).getNextStartedActivity();
    assertEquals("https://example.org/", tab.getDataString());
    assertEquals("UA/1", tab.getStringExtra("android.intent.extra.USER_AGENT"));
    // The session extra marks the intent as a Custom Tab, whatever its value.
    assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
  }

  @Test
  public void unknownMethodIsNotImplemented() {
    assertEquals("not implemented", dart.call("reboot", null));
  }

  @Test
  public void refusedPermissionStartsNothing() {
    // DartSide then answers the permission request with RESULT_CANCELED, so no service may start
    // and mInstance stays null.
    dart.grantVpn = false;
    dart.call("startVPN", Map.of("config", NODE_A, "isPacMode", true));
    assertTrue(dart.services.isEmpty());
    assertNull(com.garleria.ignitervpn.ProxyService.mInstance);
  }
}
