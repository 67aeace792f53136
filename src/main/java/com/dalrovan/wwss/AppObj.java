/*
 * Application subclass that initialises the IgniterVpn singleton when the process starts and calls
 * its destroy on onTerminate.
 */
package com.dalrovan.wwss;

import com.garleria.ignitervpn.IgniterVpn;

import io.flutter.app.FlutterApplication;

public class AppObj extends FlutterApplication {
  @Override
  public void onCreate() {
    super.onCreate();
    IgniterVpn.getInstance(this).init(this);
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    IgniterVpn.getInstance(this).destroy(this);
  }
}
