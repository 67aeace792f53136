// Stand-in for gomobile's runtime class go.Seq: touch() loads the native library gojni, which the
// build makes from stubs/gojni.c.
package go;

public class Seq {
  static {
    System.loadLibrary("gojni");
  }

  public static void touch() {
  }
}
