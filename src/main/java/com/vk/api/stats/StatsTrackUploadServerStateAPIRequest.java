/*
 * Builds the stats.trackUploadServerState call from a Params record, turning each field into a
 * form param in a fixed order.
 */
package com.vk.api.stats;

import com.vk.api.base.ApiRequest;

import java.util.Locale;

/**
 * The stats.trackUploadServerState API method: the upload server's state after an upload.
 */
public class StatsTrackUploadServerStateAPIRequest extends ApiRequest {
  /**
   * The upload server's state.
   */
  public enum State { UNKNOWN, SUCCESS, BAD_RESPONSE, BAD_SERVER, TIMEOUT, NO_NETWORK }

  /**
   * What an upload reports.
   */
  public static class Params {
    public String param;
    public String uploadUrl;
    public long fileSize;
    public String fileName;
    public State state;
    public int httpStatus;
    public String error;
  }

  public StatsTrackUploadServerStateAPIRequest(Params info) {
    super("stats.trackUploadServerState");
    // Null strings are left out by param, but fileSize and httpStatus are boxed and always sent,
    // as 0 when unset.
    param("param", info.param);
    param("upload_url", info.uploadUrl);
    param("file_size", info.fileSize);
    param("file_name", info.fileName);
    // BAD_SERVER is sent as bad_server; Locale.US keeps the lower-casing the same under any
    // default locale, and a null state throws NullPointerException.
    param("state", info.state.name().toLowerCase(Locale.US));
    param("http_status", info.httpStatus);
    param("error", info.error);
  }
}
