// Stand-in for Flutter's MessageCodec: values cross the stand-in messenger as objects, so it encodes nothing.
package io.flutter.plugin.common;

/**
 * Lacks encodeMessage and decodeMessage.
 */
public interface MessageCodec<T> {
}
