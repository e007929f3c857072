// Stand-in for the upload server and the API server, for the README's example upload.
// Run: java stubs/UploadServer.java PORT DIR (binds 127.0.0.1; saves uploaded files under DIR).

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {
  public static void main(String[] args) throws IOException {
    Path dir = Files.createDirectories(Paths.get(args[1]));
    HttpServer server =
        HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);

    // POST /upload: saves the multipart/form-data body's file part under its filename.
    server.createContext("/upload", exchange -> {
      // ISO-8859-1 maps each byte to one char, so the file's bytes survive as they are.
      String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
      String type = exchange.getRequestHeaders().getFirst("Content-Type");
      String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
      for (String part : body.split(Pattern.quote(boundary))) {
        int headerEnd = part.indexOf("\r\n\r\n");
        Matcher name = Pattern.compile("filename=\"([^\"]+)\"")
            .matcher(part.substring(0, Math.max(headerEnd, 0)));
        if (name.find()) {
          // The part's data ends with the CRLF that comes before the next boundary.
          String data = part.substring(headerEnd + 4, part.length() - 2);
          String file = Paths.get(name.group(1)).getFileName().toString();
          Files.write(dir.resolve(file), data.getBytes(ISO_8859_1));
          answer(exchange, 200, "{\"file\":\"" + file + "\",\"size\":" + data.length() + "}");
          return;
        }
      }
      answer(exchange, 400, "{\"error\":\"no file part\"}");
    });

    // POST /method/NAME: prints the API method's name and its form params.
    server.createContext("/method/", exchange -> {
      String name = exchange.getRequestURI().getPath().substring("/method/".length());
      String params = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
      System.out.println(name + " " + URLDecoder.decode(params, UTF_8));
      answer(exchange, 200, "{\"response\":1}");
    });
    server.start();
  }

  static void answer(HttpExchange exchange, int status, String text) throws IOException {
    byte[] bytes = text.getBytes(UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
