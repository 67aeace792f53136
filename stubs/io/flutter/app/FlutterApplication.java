// Stand-in for the Flutter embedding's FlutterApplication: the Flutter engine can't be had here.
package io.flutter.app;

import android.app.Application;

/**
 * Flutter's starts its loader in onCreate; this does nothing.
 */
public class FlutterApplication extends Application {
}
