/*
 * Runs JuestBookApplet in a Frame under a test-built applet host and sends its drawing to a
 * loopback HttpServer on a free port. The server's upload handler records the doodle's busy text,
 * the client's port and the posted bytes, then answers with a fixed "OK". The dynamic-proxy
 * AppletStub serves the params map, and the proxy AppletContext records the URL passed to
 * showDocument. Each test calls start, which hosts the applet, draws one stroke and then presses
 * the send button. The test thread then polls the fields that the server thread or the proxy
 * writes, so those fields are volatile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * JuestBookApplet with the test's own applet host, sending to a loopback server of the test's own.
 */
public class JuestBookAppletTest {
  private final Map<String, String> params = new HashMap<String, String>();
  /**
   * These three fields are written on the server's handler thread or through the proxy, and read
   * by the polling test thread.
   */
  private volatile URL shown;
  private volatile byte[] posted;
  private volatile String busyWhilePosting;
  /**
   * Holds one entry per distinct client source port, so a size of 1 means that all requests shared
   * one connection.
   */
  private final Set<Integer> clientPorts = ConcurrentHashMap.newKeySet();
  private HttpServer server;
  private String base;
  private Frame frame;
  private JuestBookApplet applet;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system choose a free port, and a backlog of 0 asks for the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/juestbook/upload.jsp", ex -> {
      // The busy text is read at the moment the request arrives, while the upload is still in
      // progress.
      busyWhilePosting = applet.gui.doodle.busyString;
      clientPorts.add(ex.getRemoteAddress().getPort());
      posted = ex.getRequestBody().readAllBytes();
      ex.getResponseHeaders().set("Content-Type", "text/plain");
      // The length 3 equals the three bytes of "OK\n", so the client can read a complete,
      // fixed-length answer.
      ex.sendResponseHeaders(200, 3);
      ex.getResponseBody().write("OK\n".getBytes());
      ex.close();
    });
    server.start();
    // The base URL is built from the port that was actually bound, not the 0 that was requested.
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/juestbook/";
    params.put("POSTURL", base + "upload.jsp");
    params.put("SHOWURL", base + "main.jsp");
  }

  @After
  public void stopAll() {
    server.stop(0);
    // frame stays null when a test, such as the GIFWIDTH one, never calls start.
    if (frame != null) frame.dispose();
  }

  private JuestBookApplet load() {
    AppletContext context = (AppletContext) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] { AppletContext.class }, (p, m, args) -> {
          // Only showDocument is recorded; every other context method returns null.
          if (m.getName().equals("showDocument")) shown = (URL) args[0];
          return null;
        });
    AppletStub stub = (AppletStub) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] { AppletStub.class }, (p, m, args) -> {
          if (m.getName().equals("getParameter")) return params.get(args[0]);
          if (m.getName().equals("getAppletContext")) return context;
          // isActive answers true, and any other stub method, such as getDocumentBase, returns
          // null.
          return m.getName().equals("isActive") ? Boolean.TRUE : null;
        });
    JuestBookApplet a = new JuestBookApplet();
    a.setStub(stub);
    a.setSize(400, 300);
    return a;
  }

  private DoodleCanvas start() throws Exception {
    applet = load();
    frame = new Frame();
    frame.add(applet);
    applet.init();
    // pack comes after init so the frame is sized to the parts that init added.
    frame.pack();
    frame.setVisible(true);
    applet.start();
    DoodleCanvas d = applet.gui.doodle;
    // The canvas image exists only once the canvas is showing, so drawing before this wait could
    // be lost.
    JuestBookPanelTest.waitFor(() -> d.isShowing() && d.getImage() != null);
    // A stroke from (20,50) to (60,50), confirmed black at (40,50), so the upload carries a
    // visible mark.
    JuestBookPanelTest.stroke(d, 20, 60, 50, true);
    JuestBookPanelTest.drawn(d, 40, 50, JuestBookPanelTest.BLACK);
    return d;
  }

  private void skicka() throws Exception {
    // Component index 1 of gui is taken to be the send button.
    Button send = (Button) applet.gui.getComponent(1);
    JuestBookPanelTest.action(send, "Skicka");
  }

  @Test
  public void skickaPostsCentredGifAndShowsTheGuestbook() throws Exception {
    params.put("GIFWIDTH", "500");
    params.put("GIFHEIGHT", "400");
    DoodleCanvas d = start();
    skicka();
    JuestBookPanelTest.waitFor(() -> shown != null);
    assertEquals(base + "main.jsp", shown.toString());
    assertEquals("Bilden skickas...", busyWhilePosting);
    BufferedImage gif = ImageIO.read(new ByteArrayInputStream(posted));
    assertEquals(500, gif.getWidth());
    assertEquals(400, gif.getHeight());
    // The canvas is expected to be centred in the GIF; for a 400-wide canvas, x = (500 - 400) / 2
    // = 50, so canvas pixel (40,50) lands at GIF x 90.
    int x = (500 - d.getWidth()) / 2;
    int y = (400 - d.getHeight()) / 2;
    assertEquals(JuestBookPanelTest.BLACK, gif.getRGB(x + 40, y + 50) & 0xffffff);
    assertEquals(JuestBookPanelTest.WHITE, gif.getRGB(x + 80, y + 50) & 0xffffff);
    // (2,2) lies in the margin outside the centred canvas, which must be white.
    assertEquals(JuestBookPanelTest.WHITE, gif.getRGB(2, 2) & 0xffffff);
    // the picture comes back on the canvas
    JuestBookPanelTest.waitFor(() -> d.busyString == null);
    JuestBookPanelTest.drawn(d, 40, 50, JuestBookPanelTest.BLACK);
    // the answer is read and closed, so a second send goes over the same connection
    shown = null;
    skicka();
    JuestBookPanelTest.waitFor(() -> shown != null);
    // Both uploads must come from one client port, which shows that the first answer was fully
    // read and released.
    assertEquals(1, clientPorts.size());
  }

  @Test
  public void failedUploadIsPrintedAndBusyClears() throws Exception {
    // Binding and then closing the socket yields a loopback port with nothing listening, so the
    // upload's connect is refused.
    ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
    params.put("POSTURL", "http://127.0.0.1:" + closed.getLocalPort() + "/juestbook/upload.jsp");
    closed.close();
    DoodleCanvas d = start();
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush makes printed text reach the buffer at once for the polling below.
    System.setOut(new PrintStream(out, true));
    try {
      skicka();
      JuestBookPanelTest.waitFor(() -> out.toString().contains("java.net.ConnectException"));
    }
    finally {
      // Restored in finally so that a timeout does not leave System.out redirected.
      System.setOut(old);
    }
    assertTrue(out.toString().startsWith("Ouch! Exception in upload"));
    JuestBookPanelTest.waitFor(() -> d.busyString == null);
    assertNull(shown);
  }

  @Test
  public void stoppedPanelSendsNothing() throws Exception {
    DoodleCanvas d = start();
    applet.stop();
    skicka();
    // A fixed sleep, because there is no event to wait for when nothing is expected to happen.
    Thread.sleep(1000);
    assertNull(posted);
    assertNull(d.busyString);
  }

  @Test(expected = NumberFormatException.class)
  public void gifWidthThatIsNoNumberThrowsOutOfInit() {
    params.put("GIFWIDTH", "abc");
    // The non-numeric GIFWIDTH parameter must raise NumberFormatException from init.
    load().init();
  }
}
