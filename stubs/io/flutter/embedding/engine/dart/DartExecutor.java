// Stand-in for Flutter's DartExecutor: no Dart runs here. As a messenger it hands each message to
// the handler set for its channel, whichever side set it; values cross as objects.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public void send(String channel, Object message, BinaryReply callback) {
    BinaryMessageHandler handler = handlers.get(channel);
    if (handler != null) {
      // The handler runs inside send on the caller's thread, where Flutter delivers messages
      // asynchronously.
      handler.onMessage(message, callback != null ? callback : reply -> { });
    } else if (callback != null) {
      callback.reply(null);
    }
  }

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    handlers.put(channel, handler);
  }
}
