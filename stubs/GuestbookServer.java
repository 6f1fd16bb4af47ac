// Small working replacement for the guestbook server (upload.jsp, main.jsp), on the JDK's
// com.sun.net.httpserver, bound to 127.0.0.1. Arguments: port and upload folder.
// POST /juestbook/upload.jsp stores the body as the next numbered .gif, GET /juestbook/main.jsp
// shows every stored GIF, and the GIFs themselves are served under /juestbook/.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class GuestbookServer {
  private final File folder;

  GuestbookServer(File folder) {
    this.folder = folder;
  }

  public static void main(String[] args) throws IOException {
    GuestbookServer gb = new GuestbookServer(new File(args[1]));
    gb.folder.mkdirs();
    HttpServer server = HttpServer.create(
        new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/juestbook/", gb::handle);
    server.start();
    System.out.println("Guestbook at http://127.0.0.1:" + args[0] + "/juestbook/main.jsp");
  }

  // Stored GIFs are 1.gif, 2.gif, ... in the order they came.
  private int[] stored() {
    String[] names = folder.list((dir, name) -> name.matches("\\d+\\.gif"));
    return Arrays.stream(names).mapToInt(n -> Integer.parseInt(n.substring(0, n.length() - 4)))
        .sorted().toArray();
  }

  private synchronized void handle(HttpExchange ex) throws IOException {
    String name = ex.getRequestURI().getPath().substring("/juestbook/".length());
    String type = "text/plain";
    byte[] body;
    int status = 200;
    if (name.equals("upload.jsp") && ex.getRequestMethod().equals("POST")) {
      int[] all = stored();
      int next = all.length == 0 ? 1 : all[all.length - 1] + 1;
      Files.write(new File(folder, next + ".gif").toPath(), ex.getRequestBody().readAllBytes());
      body = ("Stored " + next + ".gif\n").getBytes(StandardCharsets.UTF_8);
    }
    else if (name.equals("main.jsp")) {
      StringBuilder html = new StringBuilder("<html><body><h1>JuestBook</h1>\n");
      for (int n : stored()) {
        html.append("<p><img src=\"").append(n).append(".gif\"></p>\n");
      }
      body = html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
      type = "text/html";
    }
    else if (name.matches("\\d+\\.gif") && new File(folder, name).isFile()) {
      body = Files.readAllBytes(new File(folder, name).toPath());
      type = "image/gif";
    }
    else {
      body = "Not found\n".getBytes(StandardCharsets.UTF_8);
      status = 404;
    }
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length);
    OutputStream os = ex.getResponseBody();
    os.write(body);
    os.close();
  }
}
