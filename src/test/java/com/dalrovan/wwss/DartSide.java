/*
 * Plays the Dart code and the Android system around MainActivity. The constructor hooks a
 * collector on vpnStatus before start and resume, so statuses sent at launch are caught. call
 * sends a MethodCall through the engine's messenger, then settle runs the looper, the permission
 * dialog and the services until nothing moves. newProcess must run before each new DartSide.
 */
package com.dalrovan.wwss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garleria.ignitervpn.IgniterVpn;
import com.garleria.ignitervpn.ProxyService;
import com.garleria.ignitervpn.vpn.VpnCommunicator;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Dart side of the app, only through the stand-in engine's messenger, and the system's
 * part: the looper, the VPN permission dialog, the services the app starts and stops.
 */
public class DartSide {
  public final MainActivity activity;
  /** What the Dart side heard on vpnStatus. */
  public final List<Object> heard = new ArrayList<>();
  /** The intents the app started ProxyService with. */
  public final List<Intent> services = new ArrayList<>();
  /** Whether the user grants the VPN permission when asked. */
  public boolean grantVpn = true;

  private final MethodChannel vpn;
  /**
   * Services started and not yet seen stopping themselves; settle destroys them once they do.
   */
  private final List<ServiceController<ProxyService>> running = new ArrayList<>();

  /** Launches MainActivity as the launcher would; AppObj was created from the manifest. */
  public DartSide() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
    activity = controller.get();
    BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    // Stores the raw message object, since this messenger passes values unencoded; the reply is
    // ignored.
    messenger.setMessageHandler("com.dalrovan.framework.plugins/vpnStatus", (message, reply) -> heard.add(message));
    vpn = new MethodChannel(messenger, "com.dalrovan.framework.plugins/vpn");
    controller.start().resume();
    settle();
  }

  /** Calls a method of the app and settles; returns the reply, or "none". */
  public String call(String method, Map<String, Object> arguments) {
    // A one-element array lets the anonymous Result write into it; it stays none when the app
    // never answers.
    String[] reply = {"none"};
    vpn.invokeMethod(method, arguments, new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        reply[0] = "value " + result;
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        reply[0] = "error " + errorCode + ": " + errorMessage;
      }

      @Override
      public void notImplemented() {
        reply[0] = "not implemented";
      }
    });
    // The reply may arrive only during settle, when the app answers from a looper task or after a
    // permission result.
    settle();
    return reply[0];
  }

  /** Does what the system and the user would, until nothing is left. */
  public void settle() {
    ShadowActivity shadowActivity = shadowOf(activity);
    Application application = RuntimeEnvironment.getApplication();
    // One pass can cause more work, as when a permission result starts a service, so the loop ends
    // only after a pass finds nothing to do.
    for (boolean busy = true; busy; ) {
      shadowOf(Looper.getMainLooper()).runToEndOfTasks();
      busy = false;
      // Every activity started for a result is taken to be the VPN permission dialog.
      ShadowActivity.IntentForResult asked = shadowActivity.getNextStartedActivityForResult();
      if (asked != null) {
        if (grantVpn)
          ShadowVpnService.setPrepareResult(null); // granted: prepare asks no more
        shadowActivity.receiveResult(asked.intent, grantVpn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        busy = true;
      }
      for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; busy = true) {
        services.add(intent);
        // Every started service is built as a ProxyService, whatever its intent names; the start
        // id is its 1-based place in services.
        running.add(Robolectric.buildService(ProxyService.class, intent).create().startCommand(0, services.size()));
      }
      // The loop walks a copy because it removes services from running.
      for (ServiceController<ProxyService> service : new ArrayList<>(running)) {
        if (shadowOf(service.get()).isStoppedBySelf()) {
          running.remove(service);
          // destroy runs onDestroy, which reports STOPPED again.
          service.destroy();
          busy = true;
        }
      }
    }
  }

  /**
   * Runs the app in a new process: Robolectric keeps the app's static fields from one test to the
   * next, where a phone would start with none.
   */
  public static void newProcess() {
    Application application = RuntimeEnvironment.getApplication();
    // onTerminate runs while the old singletons still exist, before they are cleared and onCreate
    // builds new ones.
    application.onTerminate();
    // IgniterVpn's field is private, hence reflection; the other two are public.
    ReflectionHelpers.setStaticField(IgniterVpn.class, "mInstance", null);
    VpnCommunicator.mInstance = null;
    ProxyService.mInstance = null;
    application.onCreate();
  }
}
