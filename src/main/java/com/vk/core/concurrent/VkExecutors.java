/*
 * Gives one shared cached thread pool through a single instance; the pool makes threads as needed
 * and reuses idle ones.
 */
package com.vk.core.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's shared executors.
 */
public final class VkExecutors {
  public static final VkExecutors instance = new VkExecutors();

  /**
   * Never shut down here, so its threads end only by idling out.
   */
  private final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();

  public ExecutorService backgroundExecutor() {
    return backgroundExecutor;
  }
}
