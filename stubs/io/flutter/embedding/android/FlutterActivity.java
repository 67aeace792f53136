// Stand-in for the Flutter embedding's FlutterActivity: makes the stand-in engine on create and
// hands it to configureFlutterEngine, as the real one does once its engine is up.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine();
    configureFlutterEngine(flutterEngine);
  }

  /**
   * Empty here, while Flutter's registers the generated plugins with the engine.
   */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
  }

  /** The engine whose messenger the Dart side talks through. */
  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
