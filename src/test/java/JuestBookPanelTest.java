/*
 * Runs JuestBookPanel.main, finds the frame it opened, and drives the panel with synthetic AWT
 * events dispatched on the event thread. Strokes reach the canvas's BufferedImage asynchronously,
 * so checks poll pixels through waitFor and drawn, which stop with a failure after 10 seconds. The
 * static helpers and colour constants are also used by JuestBookAppletTest. The tests cover user
 * actions first: drawing, brush and colour tiles, clearing, keys and choices. They then cover the
 * rules those actions rest on: the picture survives a resize, and separate strokes are never
 * joined.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The panel as JuestBookPanel.main starts it, driven with AWT events under a real display.
 */
public class JuestBookPanelTest {
  /**
   * Colours are plain 0xRRGGBB values, matching pixel, which masks off alpha.
   */
  static final int WHITE = 0xffffff;
  static final int BLACK = 0x000000;

  private Frame frame;
  private JuestBookPanel panel;
  private DoodleCanvas doodle;

  @Before
  public void startMain() throws Exception {
    JuestBookPanel.main(new String[0]);
    // close disposes each test's frame, so isDisplayable skips frames left by earlier tests; if
    // several match, the last one wins.
    for (Frame f : Frame.getFrames()) {
      if (f.isDisplayable() && f.getComponentCount() > 0
          && f.getComponent(0) instanceof JuestBookPanel) {
        frame = f;
      }
    }
    panel = (JuestBookPanel) frame.getComponent(0);
    doodle = panel.doodle;
    // The canvas image appears only after the panel is shown, so tests must not draw before this.
    waitFor(() -> doodle.isShowing() && doodle.getImage() != null);
  }

  @After
  public void close() {
    frame.dispose();
  }

  //--------------- helpers shared with JuestBookAppletTest
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Deadline of 10000 ms; the condition is checked before each 20 ms sleep, and the assertion
    // fails with "timed out" once the deadline has passed.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  static void onEdt(Runnable r) throws Exception {
    // invokeAndWait returns only after the event has been handled, so a following check sees its
    // direct effects; it must not be called from the event thread itself.
    EventQueue.invokeAndWait(r);
  }

  static void mouse(Component c, int id, int x, int y) throws Exception {
    // Every mouse event carries button 1 down and a click count of 1.
    onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
        InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
  }

  // press at (x1,y), drag to (x2,y), and release there unless release is false
  static void stroke(DoodleCanvas d, int x1, int x2, int y, boolean release) throws Exception {
    mouse(d, MouseEvent.MOUSE_PRESSED, x1, y);
    mouse(d, MouseEvent.MOUSE_DRAGGED, x2, y);
    if (release) mouse(d, MouseEvent.MOUSE_RELEASED, x2, y);
  }

  static int pixel(DoodleCanvas d, int x, int y) {
    // The mask drops alpha, so a result compares directly with WHITE, BLACK or 0xff0000.
    return ((BufferedImage) d.getImage()).getRGB(x, y) & 0xffffff;
  }

  static void drawn(DoodleCanvas d, int x, int y, int rgb) throws Exception {
    waitFor(() -> d.getImage() != null && pixel(d, x, y) == rgb);
  }

  static void action(Component c, String command) throws Exception {
    onEdt(() -> c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, command)));
  }

  /**
   * getComponents keeps the panel's add order, so list indices pick particular tiles, buttons and
   * choices.
   */
  private <T> List<T> parts(Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Component c : panel.getComponents()) {
      if (type.isInstance(c)) found.add(type.cast(c));
    }
    return found;
  }

  private void choose(Choice choice, String item) throws Exception {
    onEdt(() -> {
      // Choice.select alone fires no item listeners, so the ItemEvent is dispatched explicitly.
      choice.select(item);
      choice.dispatchEvent(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, item,
          ItemEvent.SELECTED));
    });
  }

  //--------------- jobs
  @Test
  public void mainShowsThePanelAndClosingDisposesIt() throws Exception {
    assertTrue(frame.isShowing());
    assertTrue(doodle.getHeight() > 100);
    onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    // The check runs right after dispatch, so closing must dispose the frame within the event
    // handling itself.
    assertFalse(frame.isDisplayable());
  }

  @Test
  public void strokeReachesBufferAtBrushSize() throws Exception {
    stroke(doodle, 20, 60, 50, true);
    drawn(doodle, 40, 50, BLACK);
    // brush 3 stamps squares of side 6: rows 47 to 52
    assertEquals(BLACK, pixel(doodle, 40, 47));
    assertEquals(BLACK, pixel(doodle, 40, 52));
    assertEquals(WHITE, pixel(doodle, 40, 46));
    assertEquals(WHITE, pixel(doodle, 40, 53));
    // x 80 lies past the stroke's end at 60, so it must stay white.
    assertEquals(WHITE, pixel(doodle, 80, 50));
  }

  @Test
  public void brushTileSetsLaterStrokeSize() throws Exception {
    // Index 2, the third brush tile, is expected to be the largest brush.
    BrushWidget largest = parts(BrushWidget.class).get(2);
    mouse(largest, MouseEvent.MOUSE_PRESSED, 5, 5);
    assertEquals(2, doodle.brushIndex);
    // selected is a static field, so it is shared by every tile of that kind.
    assertTrue(BrushWidget.selected == largest);
    stroke(doodle, 20, 60, 50, true);
    // At y 50 the largest brush reaches row 46 but not row 45.
    drawn(doodle, 40, 46, BLACK);
    assertEquals(WHITE, pixel(doodle, 40, 45));
  }

  @Test
  public void colourTileSetsLaterStrokeColour() throws Exception {
    ColorWidget red = parts(ColorWidget.class).get(7);
    mouse(red, MouseEvent.MOUSE_PRESSED, 5, 5);
    assertEquals(7, doodle.paletteIndex);
    assertTrue(ColorWidget.selected == red);
    stroke(doodle, 20, 60, 50, true);
    // Tile 7 is expected to paint pure red, 0xff0000.
    drawn(doodle, 40, 50, 0xff0000);
  }

  @Test
  public void rensaClearsAndNextStrokeStartsOnItsOwn() throws Exception {
    // Without a release, the stroke is still in progress when Rensa is pressed.
    stroke(doodle, 20, 60, 50, false);
    drawn(doodle, 40, 50, BLACK);
    action(parts(Button.class).get(0), "Rensa");
    drawn(doodle, 40, 50, WHITE);
    stroke(doodle, 100, 120, 100, true);
    drawn(doodle, 110, 100, BLACK);
    // Joining the new press at (100,100) to the old end at (60,50) would draw a line through
    // (80,75), so that pixel must stay white.
    assertEquals(WHITE, pixel(doodle, 80, 75));
  }

  @Test
  public void canvasKeys() throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      key(KeyEvent.KEY_PRESSED, KeyEvent.VK_D);
    }
    finally {
      System.setOut(old);
    }
    assertTrue(out.toString().contains("DoodleCanvas detected VK_D event"));
    key(KeyEvent.KEY_PRESSED, KeyEvent.VK_META);
    // The meta flag follows the key's press and release.
    assertTrue(doodle.metaKeyIsPressed);
    key(KeyEvent.KEY_RELEASED, KeyEvent.VK_META);
    assertFalse(doodle.metaKeyIsPressed);
  }

  private void key(int id, int code) throws Exception {
    onEdt(() -> doodle.dispatchEvent(new KeyEvent(doodle, id, System.currentTimeMillis(), 0,
        code, KeyEvent.CHAR_UNDEFINED)));
  }

  @Test
  public void antialiasingAndDebuggingChoices() throws Exception {
    List<Choice> choices = parts(Choice.class);
    // Choice 0 controls antialiasing and choice 1 controls debugging.
    choose(choices.get(0), "Antialiasing On");
    assertTrue(doodle.antialiasing);
    stroke(doodle, 20, 60, 50, true);
    drawn(doodle, 40, 50, BLACK);
    choose(choices.get(0), "Antialiasing Off");
    assertFalse(doodle.antialiasing);
    choose(choices.get(1), "Debugging On");
    assertTrue(doodle.debugGraphics);
  }

  //--------------- rules the jobs rest on
  @Test
  public void resizeKeepsThePicture() throws Exception {
    stroke(doodle, 20, 60, 50, true);
    drawn(doodle, 40, 50, BLACK);
    // Shrinking and then growing forces the picture to survive a buffer smaller than the mark's
    // neighbourhood and then a larger one.
    resize(400, 300);
    resize(900, 700);
    assertEquals(BLACK, pixel(doodle, 40, 50));
    // A point in the newly added area near the bottom-right corner must be white.
    assertEquals(WHITE, pixel(doodle, doodle.getWidth() - 2, doodle.getHeight() - 2));
  }

  private void resize(int w, int h) throws Exception {
    onEdt(() -> {
      frame.setSize(w, h);
      frame.validate();
    });
    // Waits until the image has been rebuilt at the canvas's new size.
    waitFor(() -> doodle.getImage().getWidth(null) == doodle.getWidth()
        && doodle.getImage().getHeight(null) == doodle.getHeight());
  }

  @Test
  public void pressAfterReleaseDoesNotJoinLastStroke() throws Exception {
    stroke(doodle, 20, 60, 50, true);
    stroke(doodle, 100, 120, 100, true);
    drawn(doodle, 110, 100, BLACK);
    assertEquals(BLACK, pixel(doodle, 40, 50));
    // As in the Rensa test, a joined line from (60,50) to (100,100) would pass through (80,75).
    assertEquals(WHITE, pixel(doodle, 80, 75));
  }
}
