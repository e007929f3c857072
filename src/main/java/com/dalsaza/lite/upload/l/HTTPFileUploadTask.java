/*
 * Uploads one file, given as an absolute path or a URI, to an upload URL as a multipart/form-data
 * POST through OkHttp, then reports the outcome to a server-state statistics request. upload()
 * picks the source (the getSourcePath() hook, else filePath), turns absolute paths into file URIs,
 * sizes the file through the content resolver and streams it via MultipartFileBody, which writes
 * the part header, the file bytes and a closing boundary. Subclasses plug in through
 * parseResponse() and the onUploadSuccess/onResponseReceived/onCallFinished hooks. The call field
 * is shared with cancelUpload(), which may abort a blocking upload. Every failure leaves upload()
 * as an UploadException or a subclass of it.
 */
package com.dalsaza.lite.upload.l;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import core.util.files.io.FileUtils;

import com.vk.api.base.ApiConfig;
import com.vk.api.base.ApiRequest;
import com.vk.api.stats.StatsTrackUploadServerStateAPIRequest;
import com.vk.core.concurrent.VkExecutors;
import com.vk.core.network.Network;
import com.vk.core.util.AppContextHolder;
import com.vk.instantjobs.PersistedArgs;
import com.vk.log.L;
import com.dalsaza.lite.NetworkStateReceiver;
import com.dalsaza.lite.upload.BadUploadServerException;
import com.dalsaza.lite.upload.EmptyFileUploadException;
import com.dalsaza.lite.upload.UploadException;
import com.dalsaza.lite.upload.UploadTask;
import com.dalsaza.lite.upload.UploadUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

public abstract class HTTPFileUploadTask<S extends Parcelable> extends UploadTask<S> {
  protected final String filePath;
  protected final String paramName;
  protected final String formFieldName;
  /**
   * Holds the in-flight OkHttp call from just before execute() until the response has been
   * handled, so cancelUpload() can abort it; null otherwise.
   */
  protected Call call;

  /**
   * See {@link #HTTPFileUploadTask(String, String, String)}.
   */
  public HTTPFileUploadTask(String filePath, String paramName) {
    // Uses "file" as the form field name.
    this(filePath, paramName, "file");
  }

  /**
   * Загрузка файла по указанному пути на сервер.
   *
   * @param filePath Путь к файлу, URI.
   * @param paramName Параметр, для которого выполняется загрузка.
   * @param formFieldName Какое имя использовать в поле form файла.
   */
  protected HTTPFileUploadTask(String filePath, String paramName, String formFieldName) {
    super();
    this.filePath = filePath;
    this.paramName = paramName;
    this.formFieldName = formFieldName;
  }


  /**
   * Extract filename from given source URI. Content URIs are resolved by {@link UploadUtils},
   * other URIs use {@link Uri#getLastPathSegment()}.
   *
   * @param fileUri Given file URI.
   *
   * @return Filename in given URI.
   */
  protected String resolveFileName(Uri fileUri) {
    return TextUtils.equals(fileUri.getScheme(), "content")
        ? UploadUtils.getContentFileName(fileUri)
        : fileUri.getLastPathSegment();
  }


  /**
   * Обработка полученного ответа.
   *
   * @param response Полученный ответ в формате строки.
   *
   * @throws UploadException В случае, если ответ не удалось обработать.
   */
  protected void parseResponse(String response) throws UploadException {}

  /**
   * Called on response with incorrect http status or not parsable response body.
   *
   * @param serverUrl server url
   * @param responseTime response time
   */
  protected void onResponseReceived(String serverUrl, int responseTime) {}

  /**
   * Called on success upload.
   *
   * @param serverUrl server url
   * @param responseTime response time
   * @param bodySize size of the uploaded request body
   */
  protected void onUploadSuccess(String serverUrl, int responseTime, long bodySize) {}

  /**
   * Called when the call fails with an exception.
   *
   * @param serverUrl server url
   */
  protected void onCallFinished(String serverUrl) {}

  /**
   * Extract file size of given URI through its asset file descriptor.
   *
   * @param uri File URI for extracting filesize
   *
   * @return File size, in bytes, or {@code -1} if cannot determine it.
   */
  protected long getFileSize(Uri uri) {
    AssetFileDescriptor fd = null;
    try {
      fd = AppContextHolder.context.getContentResolver().openAssetFileDescriptor(uri, "r");
      // A null descriptor or AssetFileDescriptor.UNKNOWN_LENGTH (-1) both lead upload() to throw
      // EmptyFileUploadException, because it requires a size above zero.
      if (fd == null) {
        return -1;
      }

      return fd.getLength();
    } catch (FileNotFoundException e) {
      L.d(e);
      return -1;
    } finally {
      // Runs on every exit, including the early returns, so the descriptor is never left open.
      FileUtils.Streams.closeQuietly(fd);
    }
  }


  /**
   * Hook for subclasses; null makes upload() fall back to filePath.
   */
  protected String getSourcePath() {
    return null;
  }

  @Override
  public void onTaskFinished(Object taskArgs) {
    super.onTaskFinished(taskArgs);

    // After the base class finishes, hands this task to a runnable on the shared background
    // executor.
    VkExecutors.instance.backgroundExecutor().submit(new HTTPFileUploadTaskRunnable(this));
  }

  public void cancelUpload() {
    // Reads the field once into a local so a concurrent reset to null between the check and
    // cancel() cannot cause a NullPointerException.
    Call currentCall = call;
    if (currentCall != null) {
      currentCall.cancel();
      call = null;
    }
  }

  @Override
  public void upload(@NonNull String uploadUrl) throws Exception {
    String statError = "";
    String statResponse = "";
    int httpStatus = -1;

    StatsTrackUploadServerStateAPIRequest.State state =
        StatsTrackUploadServerStateAPIRequest.State.UNKNOWN;
    MultipartFileBody fileBody = null;
    long bytesSend = 0;

    String path = getSourcePath();
    // A task cancelled before any network work returns quietly, with no request, statistics or
    // exception.
    if (isCancelled()) {
      return;
    }

    if (path == null) {
      path = filePath;
    }

    if(path.startsWith("/")) {
      path = "file://" + path;
    }

    Uri uri = Uri.parse(path);
    bytesSend = getFileSize(uri);

    // Zero-length or unsizable files skip the request entirely and go to the
    // EmptyFileUploadException at the end.
    if (bytesSend > 0) {

      long timeStart = SystemClock.elapsedRealtime();

      fileBody = new MultipartFileBody(path, formFieldName);

      Request.Builder newRequestBuilder = new Request.Builder();

      newRequestBuilder.url(uploadUrl);
      newRequestBuilder.post(fileBody);
      newRequestBuilder.header("User-Agent", Network.instance.userAgentProvider().userAgent());

      Request request = newRequestBuilder.build();

      Exception exception = null;
      Response response = null;

      Call newCall = Network.client().newCall(request);
      String serverUrl = request.url().host();
      // Published before execute() so that a cancelUpload() from another thread can interrupt the
      // blocking call.
      call = newCall;

      try {
        response = newCall.execute();

        httpStatus = response.code();

        String body = response.body().string();

        long differenceMs = SystemClock.elapsedRealtime() - timeStart;
        // Elapsed time is clamped to int: 3,500 ms stays 3500, while a non-positive or oversized
        // difference is reported as 0.
        int responseTime =
            (differenceMs <= 0 || differenceMs >= Integer.MAX_VALUE) ? 0 : (int) differenceMs;

        if (ApiConfig.settings.isDebugLoggingEnabled()) {
          L.a("vk", body);
        }

        // Only exactly 200 counts as success; any other status, such as 201, is classed as
        // BAD_SERVER.
        if (httpStatus == 200) {
          try {
            parseResponse(body);

            state = StatsTrackUploadServerStateAPIRequest.State.SUCCESS;
            onUploadSuccess(serverUrl, responseTime, fileBody.contentLength());
          } catch (UploadException ue) {
            state = StatsTrackUploadServerStateAPIRequest.State.BAD_RESPONSE;
            onResponseReceived(serverUrl, responseTime);
            exception = ue;
          }
        } else {
          state = StatsTrackUploadServerStateAPIRequest.State.BAD_SERVER;
          exception =
              new BadUploadServerException("Incorrect httpStatus = "
                  + httpStatus, body);
          onResponseReceived(serverUrl, responseTime);
        }

        // The body is kept both as the statistics error text and as the response attached to a
        // wrapped UploadException.
        statError = body;
        statResponse = body;

      } catch (SocketTimeoutException e) {
        state = StatsTrackUploadServerStateAPIRequest.State.TIMEOUT;
        onCallFinished(serverUrl);
        exception = e;

      } catch (IOException e) {
        // Other I/O failures count as NO_NETWORK only when the receiver reports no connection,
        // otherwise UNKNOWN.
        state = NetworkStateReceiver.isConnected()
            ? StatsTrackUploadServerStateAPIRequest.State.UNKNOWN
            : StatsTrackUploadServerStateAPIRequest.State.NO_NETWORK;
        onCallFinished(serverUrl);
        exception = e;

      } catch (Exception e) {
        state = StatsTrackUploadServerStateAPIRequest.State.UNKNOWN;
        onCallFinished(serverUrl);
        exception = e;

      } finally {
        // response stays null when execute() threw.
        FileUtils.Streams.closeQuietly(response);
      }

      // Cleared so a later cancelUpload() does nothing to a finished call.
      call = null;

      // Upload exceptions that should not be tracked skip the server state statistics.
      boolean isUploadException = exception instanceof UploadException;
      // Statistics are skipped only for an UploadException whose shouldTrack() returns false; all
      // other outcomes, success included, are reported.
      boolean skipStats = isUploadException && !((UploadException) exception).shouldTrack();

      if (!skipStats) {
        StatsTrackUploadServerStateAPIRequest.Params info =
            new StatsTrackUploadServerStateAPIRequest.Params();
        info.param = paramName;
        info.uploadUrl = uploadUrl;
        info.fileSize = bytesSend;
        info.fileName = resolveFileName(uri);
        info.state = state;
        info.httpStatus = httpStatus;
        // A successful upload reports an empty error instead of the response body.
        info.error = state == StatsTrackUploadServerStateAPIRequest.State.SUCCESS ? "" : statError;

        ApiRequest statsRequest = new StatsTrackUploadServerStateAPIRequest(info);
        statsRequest.prepare();
        statsRequest.send();
      }

      // A non-UploadException is wrapped with the response body, so callers see only
      // UploadException types.
      if (exception != null) {
        if (!isUploadException) {
          L.e("vk", exception);

          exception = new UploadException("can't upload", statResponse, exception);
        } else {
          L.e("vk", exception);
        }

        throw exception;
      }

    } else {
      throw new EmptyFileUploadException("can't upload, no file found!");
    }
  }

  public static abstract class TaskArgsSerializer<T extends HTTPFileUploadTask<?>>
      extends UploadTask.Serializer<T> {
    @Override
    public void serialize(T task, PersistedArgs args) {
      super.serializeBase(task, args);

      // Adds the file path under "file_name" to the base fields written by serializeBase().
      args.putString("file_name", task.filePath);
    }
  }

  /**
   * Body template for uploading files by multipart/form-data.
   */
  protected class MultipartFileBody extends RequestBody {
    final String boundary;
    final String partHeaderFormat;
    final String bodyFooter;

    String uriString;
    String fieldName;

    byte[] header = null;
    int bytesWritten = 0;


    /**
     * @param uriString File URI, must be available by {@link AssetFileDescriptor#createInputStream()}.
     * @param fieldName Field name to use in form-data upload request.
     */
    public MultipartFileBody(String uriString, String fieldName) {
      super();

      // A fresh random boundary per body makes it unlikely that the delimiter occurs inside the
      // file bytes.
      boundary = "VK-FILE-UPLOAD-BOUNDARY-" + UUID.randomUUID().toString();

      // Placeholders are field name, file name and content type; the leading CRLF comes before the
      // first delimiter line.
      partHeaderFormat =
          "\r\n--"
              + boundary
              + "\r\n"
              + "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n"
              + "Content-Type: %s\r\n\r\n";

      // The prefix is 24 characters and the UUID 36, so this footer is always 4 + 60 + 4 = 68
      // bytes.
      bodyFooter = "\r\n--" + boundary + "--\r\n";

      try {
        this.uriString = uriString;
        this.fieldName = fieldName;

        if(this.uriString.startsWith("/")) {
          this.uriString = new Uri.Builder().scheme("file").path(this.uriString).build().toString();
        }

        // Locale.US keeps the formatting independent of the device locale; the header is fixed
        // once here and reused by contentLength() and writeTo().
        header = String.format(Locale.US,
            partHeaderFormat,
            this.fieldName,
            resolveFileName(Uri.parse(this.uriString)), // calls child's implementation of the func.
            URLConnection.guessContentTypeFromName(this.uriString))
            .getBytes("UTF-8");

        if (ApiConfig.settings.isDebugLoggingEnabled()) {
          L.a("vk", "Will upload " + this.uriString);
        }
      } catch (Exception e) {
        // A failure here is only logged and leaves header null; contentLength() then hits the null
        // inside its try and returns 0.
        L.e("vk", e);
      }
    }

    @Override
    public MediaType contentType() {
      return MediaType.parse("multipart/form-data; boundary=" + boundary);
    }


    @Override
    public long contentLength() {
      long headerAndFooterLength;
      long fileLength;

      try {
        AssetFileDescriptor fileData = AppContextHolder.context.getContentResolver()
            .openAssetFileDescriptor(Uri.parse(uriString), "r");
        if (fileData == null) {
          return 0;
        }

        // For example, a 180-byte header, the 68-byte footer and a 10,000-byte file give 10,248.
        headerAndFooterLength = header.length + bodyFooter.getBytes().length;
        fileLength = fileData.getLength();
        FileUtils.Streams.closeQuietly(fileData);
      } catch (Exception ignored) {
        return 0;
      }

      // OkHttp sends this as Content-Length, so it has to equal what writeTo() actually writes.
      return headerAndFooterLength + fileLength;
    }


    /**
     * Write actual data to output stream.
     */
    @Override
    public void writeTo(BufferedSink bufferedSink) throws IOException {
      OutputStream sink = bufferedSink.outputStream();

      AssetFileDescriptor fileData = null;
      FileInputStream inputStream = null;

      try {
        fileData = AppContextHolder.context.getContentResolver()
            .openAssetFileDescriptor(Uri.parse(uriString), "r");

        byte[] writeBuffer = new byte[1024];
        long lastNotifyStamp = 0;

        // Total 1 KiB chunks rounded up, used only for progress: a 2,500-byte file gives 2.44, so
        // 3.
        int maxChunkNo = (int) Math.ceil((fileData.getLength() / (writeBuffer.length + 0.0)));

        sink.write(header);

        inputStream = fileData.createInputStream();
        int chunkNo = 0;

        // The loop ends when available() reports nothing left or read() signals end of stream.
        while (inputStream.available() > 0) {
          int read = inputStream.read(writeBuffer);
          if (read == -1) {
            break;
          }

          // Writing to stream, i/o can throw exception.
          sink.write(writeBuffer, 0, read);
          sink.flush();

          // report progress at most once per 150 ms
          if (System.currentTimeMillis() - lastNotifyStamp >= 150) {
            updateProgress(chunkNo, maxChunkNo, false);

            lastNotifyStamp = System.currentTimeMillis();
          }

          bytesWritten += writeBuffer.length;
          chunkNo++;

        }

        // Signals completion with equal progress values once every chunk has been written.
        updateProgress(10, 10, true);

        sink.write(bodyFooter.getBytes());

      } catch (IOException e) {
        L.d(e);
        throw e;
      } catch (Exception e) {
        L.d(e);
      } finally {
        FileUtils.Streams.closeQuietly(inputStream);
        FileUtils.Streams.closeQuietly(fileData);
      }
    }
  }
}
