// Stand-in for Flutter's StandardMessageCodec (see MessageCodec).
package io.flutter.plugin.common;

/**
 * Has no encode or decode methods, unlike Flutter's real codec.
 */
public class StandardMessageCodec implements MessageCodec<Object> {
}
