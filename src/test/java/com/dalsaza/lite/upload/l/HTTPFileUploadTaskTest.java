/*
 * Runs HTTPFileUploadTask under Robolectric against one MockWebServer that plays both the upload
 * server and the API server, with a 10-byte temp file as the upload. Each test builds a Task that
 * records what the upload hands it, calls upload, then checks the request the server got, the
 * exception thrown and the stats.trackUploadServerState call that statsSent reads back. setUp sets
 * the app context and points ApiConfig at the mock server, which every upload and stats call
 * needs.
 */
package com.dalsaza.lite.upload.l;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.dalsaza.lite.upload.BadUploadServerException;
import com.dalsaza.lite.upload.EmptyFileUploadException;
import com.dalsaza.lite.upload.UploadException;
import com.vk.api.base.ApiConfig;
import com.vk.core.util.AppContextHolder;
import com.vk.instantjobs.PersistedArgs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HTTPFileUploadTaskTest {
  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  /**
   * One server answers both kinds of request; the dispatcher set in setUp tells them apart by
   * path.
   */
  private final MockWebServer server = new MockWebServer();
  /**
   * Volatile because the server's dispatcher thread reads it while the test thread replaces it
   * between uploads.
   */
  private volatile MockResponse uploadResponse = new MockResponse().setBody("done");
  private String uploadUrl;
  private File file;

  /**
   * The caller: keeps what the task hands it, and fails parsing with parseError.
   */
  static class Task extends HTTPFileUploadTask<Bundle> {
    UploadException parseError;
    String parsedBody;
    /**
     * Stays -1 when onUploadSuccess is never called.
     */
    long uploadedBodySize = -1;

    Task(String filePath) {
      // uploadsFileAsFormPart shows that file1 becomes the multipart part's name.
      super(filePath, "photo", "file1");
    }

    @Override
    protected void parseResponse(String response) throws UploadException {
      // Recorded before the throw, so a test can see the body even when parsing fails.
      parsedBody = response;
      if (parseError != null) {
        throw parseError;
      }
    }

    @Override
    protected void onUploadSuccess(String serverUrl, int responseTime, long bodySize) {
      // Compared below with the body size the server recorded.
      uploadedBodySize = bodySize;
    }
  }

  /**
   * Serves the file at the URI's path under the name "shared.txt".
   */
  public static class FileProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
        String order) {
      // Whatever the URI, one row with only the display-name column, which UploadUtils reads at
      // index 0.
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
      cursor.addRow(new Object[] {"shared.txt"});
      return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // The URI's path is a real file path, so a content URI built from file.getPath() reads the
      // temp file.
      return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  @Before
  public void setUp() throws IOException {
    AppContextHolder.context = RuntimeEnvironment.getApplication();
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        // Stats calls get an empty 200 answer; any other path gets whatever uploadResponse holds
        // at that moment.
        return request.getPath().startsWith("/method/") ? new MockResponse() : uploadResponse;
      }
    });
    server.start();
    // server.url gives an address on the port the server started on.
    uploadUrl = server.url("/upload").toString();
    // Ends with a slash, so apiUrl plus the method name gives
    // /method/stats.trackUploadServerState.
    ApiConfig.settings.apiUrl = server.url("/method/").toString();
    file = folder.newFile("photo.jpg");
    // Ten bytes, which is the file_size the stats report is expected to carry.
    Files.write(file.toPath(), "file bytes".getBytes());
  }

  @After
  public void tearDown() throws IOException {
    server.shutdown();
  }

  /** The form body of the stats request that the server got, or null. */
  private String statsSent() throws InterruptedException {
    // A zero timeout makes takeRequest return null as soon as no recorded request is waiting;
    // requests taken before the stats call are dropped, so the next call starts after it.
    for (RecordedRequest request; (request = server.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
      if (request.getPath().equals("/method/stats.trackUploadServerState")) {
        return request.getBody().readUtf8();
      }
    }
    return null;
  }

  private UploadException failure(Task task) {
    // Returns the UploadException that upload must throw, and fails the test if it throws none.
    return assertThrows(UploadException.class, () -> task.upload(uploadUrl));
  }

  @Test
  public void uploadsFileAsFormPart() throws Exception {
    Task task = new Task(file.getPath());
    task.upload(uploadUrl);

    RecordedRequest request = server.takeRequest();
    // The part carries the name file1, the file's name as filename and Content-Type image/jpeg,
    // and its bytes end with CRLF before the next boundary.
    assertTrue(request.getBody().readUtf8().contains("Content-Disposition: form-data; name=\"file1\";"
        + " filename=\"photo.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nfile bytes\r\n--"));
    assertTrue(request.getHeader("User-Agent").startsWith("org.robolectric.default (Android "));
    assertEquals("done", task.parsedBody);
    // The size handed to onUploadSuccess equals the whole multipart body the server received, not
    // the file's 10 bytes.
    assertEquals(request.getBodySize(), task.uploadedBodySize);
    assertEquals(100, task.getProgress());
  }

  @Test
  public void reportsSuccessToStats() throws Exception {
    new Task(file.getPath()).upload(uploadUrl);

    // Only the tail is checked, because the upload_url param before it holds the server's port.
    assertTrue(statsSent().endsWith(
        "file_size=10&file_name=photo.jpg&state=success&http_status=200&error="));
  }

  @Test
  public void badServerAndBadResponseAreThrownAndReported() throws Exception {
    // A 500 answer makes upload throw BadUploadServerException with the body as its response and
    // report bad_server with that status and body.
    uploadResponse = new MockResponse().setResponseCode(500).setBody("broken");
    UploadException badServer = failure(new Task(file.getPath()));
    assertTrue(badServer instanceof BadUploadServerException);
    assertEquals("broken", badServer.getResponse());
    assertTrue(statsSent().endsWith("state=bad_server&http_status=500&error=broken"));

    // A 200 answer that parseResponse rejects rethrows that same exception and reports
    // bad_response with the body as error.
    uploadResponse = new MockResponse().setBody("unparsable");
    Task task = new Task(file.getPath());
    task.parseError = new UploadException("bad json", null, null);
    assertSame(task.parseError, failure(task));
    assertTrue(statsSent().endsWith("state=bad_response&http_status=200&error=unparsable"));

    // With shouldTrack false the failure is still thrown but no stats call is sent, so statsSent
    // drains the upload request and finds nothing.
    task.parseError = new UploadException("untracked", null, null) {
      @Override
      public boolean shouldTrack() {
        return false;
      }
    };
    assertSame(task.parseError, failure(task));
    assertNull(statsSent());
  }

  @Test
  public void droppedConnectionIsReportedByNetworkState() throws Exception {
    // The server drops the connection after reading the request, so the client gets an IOException
    // that upload wraps with the message can't upload.
    uploadResponse = new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
    UploadException dropped = failure(new Task(file.getPath()));
    assertEquals("can't upload", dropped.getMessage());
    assertTrue(dropped.getCause() instanceof IOException);
    // While Robolectric reports a connected network, a dropped connection is reported as unknown.
    assertTrue(statsSent().contains("state=unknown"));

    // With no active network, NetworkStateReceiver.isConnected is false and the same failure is
    // reported as no_network.
    shadowOf((ConnectivityManager) AppContextHolder.context
        .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    failure(new Task(file.getPath()));
    assertTrue(statsSent().contains("state=no_network"));
  }

  @Test
  public void emptyOrMissingFileSendsNothing() throws Exception {
    // newFile gives a zero-length file, and a path that does not exist fails the same way.
    assertTrue(failure(new Task(folder.newFile("empty.jpg").getPath()))
        instanceof EmptyFileUploadException);
    assertTrue(failure(new Task(folder.getRoot() + "/missing.jpg"))
        instanceof EmptyFileUploadException);
    // Neither an upload nor a stats call reached the server.
    assertEquals(0, server.getRequestCount());
  }

  @Test
  public void finishingTheTaskAbortsItsUpload() throws Exception {
    // The server reads the request and never answers, so only the cancel can end the call before
    // the client's read timeout.
    uploadResponse = new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
    Task task = new Task(file.getPath());
    // Waits until the server holds the upload request, then ends the task's job from this other
    // thread.
    new Thread(() -> {
      try {
        server.takeRequest();
        task.onTaskFinished(null);
      } catch (InterruptedException ignored) {
      }
    }).start();

    long start = System.nanoTime();
    // The client's read timeout is 10 s.
    assertTrue(failure(task).getCause() instanceof IOException);
    // Ending well under the 10 s timeout shows the call was aborted rather than timed out.
    assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
  }

  @Test
  public void taskFinishedBeforeUploadSendsNothing() throws Exception {
    Task task = new Task(file.getPath());
    // Finishing first sets cancelled, so upload returns without throwing and sends nothing.
    task.onTaskFinished(null);
    task.upload(uploadUrl);
    assertEquals(0, server.getRequestCount());
  }

  @Test
  public void uploadsFromContentUri() throws Exception {
    // Registers FileProvider under the authority test.files, so the content URI below resolves to
    // it.
    Robolectric.buildContentProvider(FileProvider.class).create("test.files");
    // The URI's path is the temp file's absolute path, which FileProvider opens.
    new Task("content://test.files" + file.getPath()).upload(uploadUrl);

    String body = server.takeRequest().getBody().readUtf8();
    // For a content URI the filename comes from the provider's display name, not from the path.
    assertTrue(body.contains("filename=\"shared.txt\""));
    assertTrue(body.contains("\r\n\r\nfile bytes\r\n--"));
  }

  @Test
  public void serializeWritesIdAndFilePath() {
    Task task = new Task(file.getPath());
    PersistedArgs args = new PersistedArgs();
    // An empty anonymous subclass is enough because TaskArgsSerializer already implements
    // serialize.
    new HTTPFileUploadTask.TaskArgsSerializer<Task>() { }.serialize(task, args);
    assertEquals(task.id, args.getInt("id"));
    // The file path is stored under file_name, beside the id that serializeBase writes.
    assertEquals(file.getPath(), args.getString("file_name"));
  }
}
