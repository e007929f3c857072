/*
 * Abstract base for upload jobs, with the transfer itself left to upload. Each instance keeps a
 * volatile cancelled flag and a volatile progress value, so another thread can end the task or
 * read its progress while the upload runs.
 */
package com.dalsaza.lite.upload;

import android.os.Parcelable;

import com.vk.instantjobs.PersistedArgs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A file upload job: uploads, keeps its progress and ends when its job ends.
 */
public abstract class UploadTask<S extends Parcelable> {
  /**
   * Shared by every subclass, so ids start at 1 and rise across all task types in the process.
   */
  private static final AtomicInteger lastId = new AtomicInteger();

  /** Unique per task. */
  public final int id = lastId.incrementAndGet();
  private volatile boolean cancelled;
  private volatile int progress;

  public abstract void upload(String uploadUrl) throws Exception;

  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * Called by the job framework when the task's job ends.
   */
  public void onTaskFinished(Object taskArgs) {
    // Nothing here clears the flag again, so a finished task stays cancelled; the test shows
    // upload then sends nothing.
    cancelled = true;
  }

  /**
   * Keeps the progress in percent, 100 when finished.
   */
  protected void updateProgress(int done, int total, boolean finished) {
    // Integer arithmetic: 5 done of 20 gives 25 and 1 of 3 gives 33; finished gives 100 without
    // dividing.
    progress = finished ? 100 : done * 100 / total;
  }

  public int getProgress() {
    return progress;
  }

  /**
   * Writes a task into the args that the job framework persists.
   */
  public abstract static class Serializer<T extends UploadTask<?>> {
    public abstract void serialize(T task, PersistedArgs args);

    protected void serializeBase(T task, PersistedArgs args) {
      // Only the id is written here; subclasses add their own keys, such as the file path under
      // file_name in the test.
      args.putInt("id", task.id);
    }
  }
}
