// Plain stand-in for the web browser that hosts JuestBookApplet: no applet host runs on JDK 17.
// Arguments are the page's parameters as NAME=value (WIDTH and HEIGHT give the applet's size);
// showDocument prints the URL that a browser would now open.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppletBrowser implements AppletStub, AppletContext {
  private final Map<String, String> params = new HashMap<String, String>();

  public static void main(String[] args) {
    final AppletBrowser browser = new AppletBrowser();
    for (String arg : args) {
      int eq = arg.indexOf('=');
      browser.params.put(arg.substring(0, eq).toUpperCase(), arg.substring(eq + 1));
    }
    final JuestBookApplet applet = new JuestBookApplet();
    final Frame frame = new Frame("JuestBook");
    frame.add(applet);
    applet.setStub(browser);
    applet.setSize(Integer.parseInt(browser.params.getOrDefault("WIDTH", "760")),
        Integer.parseInt(browser.params.getOrDefault("HEIGHT", "520")));
    applet.init();
    // Only now does the applet have its parts, so the frame takes its size from them.
    frame.pack();
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        applet.stop();
        frame.dispose();
      }
    });
    frame.setVisible(true);
    applet.start();
  }

  // AppletStub
  public boolean isActive() { return true; }
  public URL getDocumentBase() { return null; }
  public URL getCodeBase() { return null; }
  public String getParameter(String name) { return params.get(name.toUpperCase()); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) { }

  // AppletContext
  public void showDocument(URL url) {
    System.out.println("showDocument " + url);
  }
  public void showDocument(URL url, String target) { showDocument(url); }
  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return null; }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
  public void showStatus(String status) { }
  public void setStream(String key, InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
