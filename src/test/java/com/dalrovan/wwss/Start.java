/*
 * Reads the calls file line by line, skipping blank and # lines. Each line becomes a method name
 * and an argument map, called through DartSide. After each call it prints the statuses heard since
 * the last print, the reply and any activities opened.
 */
package com.dalrovan.wwss;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone would (Robolectric creates AppObj and MainActivity from the manifest),
 * then plays its Dart side from a calls file: one call a line, the method and name=value
 * arguments; true and false are booleans, @path is that file's text (beside the calls file).
 * Run: mvn -q test -Dtest=Start -Dcalls=src/test/java/com/dalrovan/wwss/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  private DartSide dart;
  /**
   * Index of the next status in dart.heard to print, carried across calls.
   */
  private int heard;

  private void printHeard() {
    for (; heard < dart.heard.size(); heard++)
      System.out.println("  vpnStatus " + dart.heard.get(heard));
  }

  @Test
  public void run() throws Exception {
    Path calls = Path.of(System.getProperty("calls", "src/test/java/com/dalrovan/wwss/calls.txt"));
    System.out.println("launch");
    dart = new DartSide();
    printHeard();
    for (String line : Files.readAllLines(calls)) {
      // Trimmed first so leading spaces give no empty first word; a blank line still gives one
      // empty word, skipped below.
      String[] words = line.trim().split("\\s+");
      if (words[0].isEmpty() || words[0].startsWith("#"))
        continue;
      Map<String, Object> arguments = new HashMap<>();
      for (int i = 1; i < words.length; i++) {
        String name = words[i].substring(0, words[i].indexOf('='));
        String value = words[i].substring(name.length() + 1);
        // Every other value, numbers included, stays a string.
        arguments.put(name, value.equals("true") || value.equals("false") ? Boolean.valueOf(value)
            : value.startsWith("@") ? Files.readString(calls.resolveSibling(value.substring(1))) : value);
      }
      System.out.println("call  " + line.trim());
      String reply = dart.call(words[0], arguments);
      printHeard();
      System.out.println("  reply " + reply);
      for (Intent opened; (opened = shadowOf(dart.activity).getNextStartedActivity()) != null; )
        System.out.println("  opened " + opened);
    }
  }
}
