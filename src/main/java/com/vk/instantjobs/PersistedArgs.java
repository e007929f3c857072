/*
 * Stores args in a plain HashMap keyed by name, where a put replaces any earlier value under the
 * same key.
 */
package com.vk.instantjobs;

import java.util.HashMap;
import java.util.Map;

/**
 * The key/value args that the job framework persists for a task.
 */
public class PersistedArgs {
  private final Map<String, Object> values = new HashMap<>();

  public void putString(String key, String value) {
    values.put(key, value);
  }

  public String getString(String key) {
    // A missing key gives null; a key that holds an Integer throws ClassCastException.
    return (String) values.get(key);
  }

  public void putInt(String key, int value) {
    values.put(key, value);
  }

  public int getInt(String key) {
    // Unboxing throws NullPointerException for a missing key, and a key that holds a String throws
    // ClassCastException.
    return (Integer) values.get(key);
  }
}
