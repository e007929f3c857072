/*
 * Holds process-wide API settings in one shared Settings instance whose volatile fields make a
 * value set on one thread visible to the threads that send requests.
 */
package com.vk.api.base;

/**
 * API settings that the application sets.
 */
public final class ApiConfig {
  public static final Settings settings = new Settings();

  /**
   * The API address, e.g. {@code http://127.0.0.1:8090/method/}, and the debug logging flag.
   */
  public static class Settings {
    /**
     * ApiRequest appends the method name straight after this, so it must end with a slash.
     */
    public volatile String apiUrl;
    public volatile boolean debugLogging;

    public boolean isDebugLoggingEnabled() {
      return debugLogging;
    }
  }
}
