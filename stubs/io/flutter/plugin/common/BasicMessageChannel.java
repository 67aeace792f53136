// Stand-in for Flutter's BasicMessageChannel: sends a value to the Dart side's handler of its name.
package io.flutter.plugin.common;

public class BasicMessageChannel<T> {
  private final BinaryMessenger messenger;
  private final String name;

  /**
   * Ignores the codec, which Flutter's channel uses to encode each message.
   */
  public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
    this.messenger = messenger;
    this.name = name;
  }

  public void send(T message) {
    messenger.send(name, message, null);
  }
}
