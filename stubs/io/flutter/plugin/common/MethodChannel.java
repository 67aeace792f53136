// Stand-in for Flutter's MethodChannel. A reply crosses the messenger as Flutter's envelopes do, as
// objects: a one-element list for a value, [code, message, details] for an error, null for not
// implemented; a call that is never answered gets no reply.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.List;

public class MethodChannel {
  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  /** The Dart side's call of a platform method. */
  public void invokeMethod(String method, Object arguments, Result callback) {
    messenger.send(name, new MethodCall(method, arguments), reply -> {
      List<?> envelope = (List<?>) reply;
      if (envelope == null) {
        callback.notImplemented();
      } else if (envelope.size() == 1) {
        callback.success(envelope.get(0));
      } else {
        callback.error((String) envelope.get(0), (String) envelope.get(1), envelope.get(2));
      }
    });
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    // A handler's exception reaches the caller here, where Flutter's replies with an error. A null
    // handler is still wrapped and fails on the first call, where Flutter's removes the handler.
    messenger.setMessageHandler(name, (message, reply) -> handler.onMethodCall((MethodCall) message, new Result() {
      @Override
      public void success(Object result) {
        reply.reply(Arrays.asList(result));
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        reply.reply(Arrays.asList(errorCode, errorMessage, errorDetails));
      }

      @Override
      public void notImplemented() {
        reply.reply(null);
      }
    }));
  }
}
