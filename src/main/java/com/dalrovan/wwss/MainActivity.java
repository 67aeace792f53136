/*
 * Bridges a Flutter UI to the IgniterVpn service: a method channel receives commands from Dart,
 * and a message channel pushes state strings back. Starting goes through start(), which asks for
 * VPN permission, and then through onActivityResult, which builds the profile from the last config
 * received and one of two copied Clash files. Node and mode switches only stop the VPN and leave
 * the restart to onStateChanged. The switching and preStop flags are shared by the channel
 * handler, onActivityResult and onStateChanged, and decide which states reach Flutter.
 */
package com.dalrovan.wwss;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import com.garleria.ignitervpn.IgniterVpn;
import com.garleria.ignitervpn.config.VpnConfig;
import com.garleria.ignitervpn.vpn.VpnProfile;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;

public class MainActivity extends FlutterActivity implements IgniterVpn.StateListener {
  private static final String CHANNEL = "com.dalrovan.framework.plugins/vpn";
  private final String CA_CERT_FILE = "cacert.pem";
  private final String CONFIG_FILE = "config.json";
  private final String COUNTRY_FILE = "Country.mmdb";
  private static final int VPN_REQUEST_CODE = 0;
  private IgniterVpn igniterVpn;
  /**
   * Static and created in configureFlutterEngine; every onStateChanged call sends through it.
   */
  private static BasicMessageChannel<Object> vpnStatusSender;
  /**
   * Holds the latest config from startVPN or switchNode, so a restart after a switch uses the new
   * node.
   */
  private VpnConfig vpnConfig;
  final String TAG = "MainActivity";
  private boolean isPacMode;
  /**
   * Set by switchNode and setPacMode; while true, every state except UNKNOWN reaches Flutter as
   * STARTING.
   */
  private boolean switching = false;
  /**
   * Marks a stop this class requested; a STOPPED reported while it is set is not forwarded, and
   * that STOPPED clears it.
   */
  private boolean preStop = false;
  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    GeneratedPluginRegistrant.registerWith(flutterEngine);
    BinaryMessenger binaryMessenger = flutterEngine.getDartExecutor().getBinaryMessenger();
    vpnStatusSender = new BasicMessageChannel<>(binaryMessenger, "com.dalrovan.framework.plugins/vpnStatus", new StandardMessageCodec());

    // 启动时先把证书和配置文件写入目录备用
    FileUtils.copyRawToDir(this, R.raw.cacert, getFilesDir(), CA_CERT_FILE, true);
    FileUtils.copyRawToDir(this, R.raw.config, getFilesDir(), CONFIG_FILE, true);
    FileUtils.copyRawToDir(this, R.raw.country, getFilesDir(), COUNTRY_FILE, true);
    // Override is true, so every engine configuration rewrites these copies; onActivityResult
    // picks one of the two Clash files by isPacMode.
    FileUtils.copyRawToDir(this, R.raw.clash_global, getFilesDir(), "clash-global.yaml", true);
    FileUtils.copyRawToDir(this, R.raw.clash, getFilesDir(), "clash.yaml", true);

    igniterVpn = IgniterVpn.getInstance(this);
    // onDestroy clears this listener again.
    igniterVpn.setStateListener(this);

    new MethodChannel(binaryMessenger,CHANNEL).setMethodCallHandler((call, result) -> {
      if(call.method.equals("startVPN")){
        // Passes through the same filter as service callbacks, so Flutter sees STARTING before any
        // permission prompt.
        onStateChanged("STARTING");
        String config = call.argument("config");
        this.isPacMode = call.argument("isPacMode");
        vpnConfig = new VpnConfig.Builder(config)
                .setPemPath(getFilesDir() + "/" + CA_CERT_FILE)
                .build();
        // start() may only show the permission dialog, so success here means the command was
        // accepted, not that the VPN is up.
        start();
        result.success(null);
      } else if(call.method.equals("stopVPN")){
        onStateChanged("STOPPING");
        // A VPN that is not STARTED is not stopped; only STOPPING is reported and preStop stays
        // false.
        if (IgniterVpn.getInstance(MainActivity.this).getState().equals("STARTED")) {
          preStop = true;
          igniterVpn.stopVpn();
        }
        result.success(null);
      } else if(call.method.equals("switchNode")){
        String config = call.argument("config");
        this.isPacMode = call.argument("isPacMode");
        vpnConfig = new VpnConfig.Builder(config)
                .setPemPath(getFilesDir() + "/" + CA_CERT_FILE)
                .build();

        // The new node is not started here; onStateChanged restarts it after STOPPED.
        switching = true;
        preStop = true;
        igniterVpn.stopVpn();
        result.success(null);
      } else if(call.method.equals("setPacMode")){
        // Only the mode changes; the stored vpnConfig is reused on restart.
        isPacMode = call.argument("enabled");

        switching = true;
        preStop = true;
        igniterVpn.stopVpn();
        result.success(null);
      } else if(call.method.equals("getVPNStatus")){
        // Returns the raw service state, without the switching filter.
        result.success(igniterVpn.getState());
      } else if(call.method.equals("openVPNSetting")){
        Intent intent = new Intent(Settings.ACTION_VPN_SETTINGS);
        startActivity(intent);
        result.success(null);
      }  else if(call.method.equals("openWeb")){
        String url = call.argument("url");
        String userAgent = call.argument("userAgent");
        Log.e(TAG, "打开URL: " + url);
        Log.e(TAG, "User Agent: " + userAgent);

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.intent.putExtra("android.intent.extra.USER_AGENT",userAgent);
        customTabsIntent.launchUrl(this, Uri.parse(url));

        result.success(null);
      } else{
        // Unknown method names get notImplemented, so the Dart side receives an error instead of a
        // silent success.
        result.notImplemented();
      }
    });
  }


  @Override
  public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
    super.onCreate(savedInstanceState, persistentState);
  }
  @Override
  protected void onResume() {
    super.onResume();
    // Replays the current state on returning to the foreground; it goes through the same switching
    // and preStop logic as a real callback.
    onStateChanged(igniterVpn.getState());
  }
  @Override
  protected void onDestroy() {
    igniterVpn.setStateListener(null);
    super.onDestroy();
  }
  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // A denied permission or another request code does nothing, so Flutter keeps the last state
    // sent.
    if (request == VPN_REQUEST_CODE && result == RESULT_OK) {
      // Works as a toggle: STOPPED starts with the stored config, STARTED stops, any other state
      // is left alone.
      if (IgniterVpn.getInstance(MainActivity.this).getState().equals("STOPPED")) {
        VpnProfile vpnProfile = new VpnProfile(vpnConfig);
        vpnProfile.setEnableClash(true);
        File rootPath = getFilesDir();
        String filename = "clash-global.yaml";
        // Example: isPacMode true loads clash.yaml, false loads clash-global.yaml, both from
        // getFilesDir.
        if (this.isPacMode) {
          filename = "clash.yaml";
        }
        vpnProfile.setClashConfigsDir(rootPath.toString());
        vpnProfile.setClashFileName(filename);
        igniterVpn.startVpn(vpnProfile);
      } else if (IgniterVpn.getInstance(MainActivity.this).getState().equals("STARTED")) {
        preStop = true;
        igniterVpn.stopVpn();
      }
    }
  }

  public void start() {
    // prepare returns null when permission is already granted; the result handler is then called
    // directly with RESULT_OK.
    Intent vpnIntent = VpnService.prepare(getApplicationContext());
    if (vpnIntent != null) {
      startActivityForResult(vpnIntent, VPN_REQUEST_CODE);
    } else {
      onActivityResult(VPN_REQUEST_CODE, Activity.RESULT_OK, null);
    }
  }

  @Override
  public void onStateChanged(String state) {
    // 切换节点期间统一向Flutter报告STARTING
    if(switching && !state.equals("UNKNOWN")){
      vpnStatusSender.send("STARTING");
    }else if((!preStop && state.equals("STOPPED")) || !state.equals("STOPPED")){
      vpnStatusSender.send(state);
    }

    /**
     * 换节点的流程
     * igniterVpn.stopVpn ——》 onStateChanged：STOPPING ——》 onStateChanged：STOPPED ——》 start() ——》 onStateChanged：STARTING ——》 onStateChanged：STARTED
     */
    if(switching && !preStop && state.equals("STOPPED")){
      new Handler().postDelayed(()->{
        start();
      },500);
      switching = false;
    }

    // Cleared after the checks above, so the STOPPED it guards is both filtered and kept from
    // triggering the restart.
    if(preStop && state.equals("STOPPED")){
      preStop = false;
    }
  }

}
