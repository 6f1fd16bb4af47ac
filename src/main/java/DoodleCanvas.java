/*
 * Freehand drawing surface that keeps the picture in an off-screen image buffer. The mouse
 * listeners only queue press, drag and release events plus a shared pen-lift marker, then request
 * a repaint. update drains that queue, drawing each segment into both the screen graphics and the
 * buffer with the current palette color and brush size. paint only copies the buffer unless its
 * size no longer matches the canvas, in which case it calls update to rebuild it. While a busy
 * string is set, a message replaces the drawing and no input is queued.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

public class DoodleCanvas extends Canvas
{
  /**
   * When true, setantialiasing casts the graphics to Graphics2D and switches the antialias hint on
   * around each batch of strokes.
   */
  public boolean antialiasing = false;
  public boolean debugGraphics = false;
  /**
   * Set and cleared by KeyThing on the meta key; reset also clears it.
   */
  public boolean metaKeyIsPressed = false;
  public Color[] palette;
  /**
   * Starts at 1, the black entry.
   */
  public int paletteIndex;
  /**
   * Brush sizes; the entry at brushIndex is scaled by 0.886 in update to get the half-width of
   * each stamped square.
   */
  public int[] brush;
  public int brushIndex;

  /**
   * Size the buffer was built for; invalidbuffer compares it with the current size, and setBusy
   * sets the width to -1 to force a rebuild.
   */
  protected int bufwidth, bufheight;
  protected Image bufimage;
  /**
   * volatile because the upload thread sets it while the event thread reads it in update and the
   * listeners.
   */
  protected volatile String busyString;
  /**
   * True from the first queued mouse event of a stroke until the next pen-lift marker; penX and
   * penY hold the last point drawn.
   */
  private boolean penDown = false;
  private int penX = 0;
  private int penY = 0;
  /**
   * FIFO of MouseEvents and pen-lift markers, filled by the listeners and emptied by update.
   */
  private Vector drawEvents = null;
  /**
   * Marker object; any queued entry that is not a MouseEvent counts as a pen lift.
   */
  private Object liftPenEvent;
  /**
   * Half-width of each stamped square, set in update before the doodleBetween calls.
   */
  private int radius;

  public DoodleCanvas()
  {
    palette = new Color[15];
    palette[0] = new Color(0xffffff); // white
    palette[1] = new Color(0); // black
    palette[2] = new Color(0x999999); // gray
    palette[3] = new Color(0x663300); // brown
    palette[4] = new Color(0x993333); // dark red
    palette[5] = new Color(0xff66cc); // pink
    palette[6] = new Color(0x990099); // purple
    palette[7] = new Color(0xff0000); // red
    palette[8] = new Color(0xff9933); // orange
    palette[9] = new Color(0xffff00); // yellow
    palette[10] = new Color(0x339933); // dark green
    palette[11] = new Color(0x00ff00); // green
    palette[12] = new Color(0x0000ff); // blue
    palette[13] = new Color(0x33ccff); // light blue
    palette[14] = new Color(0xccffff); // whitish blue
    paletteIndex = 1;

    brush = new int[3];
    brush[0] = 1;
    brush[1] = 3;
    brush[2] = 5;
    brushIndex = 1;
    // Created before reset, which puts it in the queue.
    liftPenEvent = new Object();
    reset();
  }

  public Image getImage(){
    return bufimage;
  }
  
  protected void initBuffer()
  {
    // The old buffer is kept so a resize does not lose the picture: it is drawn at the origin of
    // the new white buffer and cropped if the canvas shrank.
    Image oldImage = bufimage;
    bufwidth = getWidth();
    bufheight = getHeight();

    bufimage = createImage( bufwidth, bufheight );

    Graphics buf = bufimage.getGraphics();

    clear(buf);

    if(oldImage != null){ // size changed, copy old graphics to new buffer
      buf.drawImage(oldImage, 0, 0, null);
    }
  }

  protected boolean invalidbuffer()
  {
    return ( bufimage == null || getWidth() != bufwidth || getHeight() != bufheight );
  }


  public void reset()
  {
    // Dropping the buffer makes the next update or paint build a blank one, which erases the
    // picture.
    bufimage = null;
    metaKeyIsPressed = false;
    drawEvents = new Vector();
    drawEvents.addElement(liftPenEvent); // because events are handled lazily, add event signalling that pen is up
    repaint();
  }

  private void clear(Graphics g)
  {
    int w = getWidth();
    int h = getHeight();
    g.setColor(Color.white);
    g.fillRect(0, 0, w, h);
  }

  public void setBusy( String s )
  {
    busyString = s;
    // A width of -1 never matches, so the first update after the busy period rebuilds the buffer;
    // initBuffer copies the old image in, so the drawing comes back over the message.
    bufwidth = -1;
    repaint();
  }

  private void setantialiasing(Graphics g, boolean state)
  {
    // Does nothing while antialiasing is off, so the graphics object is cast only when needed.
    if (antialiasing) {
      Graphics2D g2 = (Graphics2D) g;
      Object ant = RenderingHints.VALUE_ANTIALIAS_OFF;
      if (state) ant = RenderingHints.VALUE_ANTIALIAS_ON;
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, ant);
    }
  }

  /**
   * Call once after construction; one MouseThing serves both button and motion events, so it is
   * registered twice.
   */
  public void addEventListeners(){
    MouseThing tmpmt = new MouseThing(this);
    addMouseListener(tmpmt);
    addMouseMotionListener(tmpmt);
    addKeyListener(new KeyThing(this));
  }

  /**
   * Halves the segment recursively until its ends are less than 2 pixels apart on both axes, then
   * stamps a square at the far end. Example: (0,0) to (4,0) splits at (2,0), then at (1,0) and
   * (3,0), stamping at x = 1, 2, 3 and 4; a fresh stroke starts with a zero-length call that
   * stamps its first point.
   */
  private void doodleBetween(Graphics g, int x1, int y1, int x2, int y2) {
    if (Math.abs(x2 - x1) < 2 && Math.abs(y2 - y1) < 2)  {
      g.fillRect(x2 - radius, y2 - radius, 2 * radius, 2 * radius);
    }
    else {
      // The sum is divided as ints before Math.round, so the midpoint is the truncated integer
      // average.
      int x = Math.round((x1 + x2) / 2);
      int y = Math.round((y1 + y2) / 2);
      doodleBetween(g, x1, y1, x, y);
      doodleBetween(g, x, y, x2, y2);
    }
  }

  public void update(Graphics ge)
  {
    // The clip covers the whole canvas so the busy fill and strokes are not limited to a damaged
    // region.
    ge.setClip(0, 0, getWidth(), getHeight());

    if ( busyString != null ) {
      ge.setColor( new Color(128) );
      ge.fillRect( 0, 0, getWidth(), getHeight() );
      Font f = ge.getFont();
      // The busy message uses the current font at three times its size.
      ge.setFont(new Font(f.getName(), f.getStyle(), 3 * f.getSize()));
      ge.setColor(Color.white);
      ge.drawString(busyString, 120, 160);
    }
    else {
      // On the first draw, after a resize or after setBusy, the buffer is rebuilt and shown before
      // the queue is drained.
      if( invalidbuffer() ) {
        initBuffer();
        ge.drawImage(bufimage, 0, 0, null);
      }

      // set up graphics for buffer
      Graphics gr = bufimage.getGraphics();
      setantialiasing(ge, true);
      setantialiasing(gr, true);

      while ( !drawEvents.isEmpty() ) {
        Object thing = drawEvents.elementAt(0);
        drawEvents.removeElementAt(0);

        if (thing instanceof MouseEvent) {
          MouseEvent event = (MouseEvent) thing;
          int x = event.getX();
          int y = event.getY();
          if (!penDown) { // start of drawing
            penX = x;
            penY = y;
            penDown = true;
          }
          // do the graphics in both the canvas graphics object, and the graphics object for the image buffer
          radius = (int) Math.round(0.886 * brush[brushIndex]);
          // Color and size are read when the queue is drained, so events queued before a palette
          // or brush change are drawn with the new setting.
          ge.setColor(palette[paletteIndex]);
          gr.setColor(palette[paletteIndex]);
          doodleBetween(ge, penX, penY, x, y);
          doodleBetween(gr, penX, penY, x, y);
          penX = x;
          penY = y;
        }
        else {
          // lift pen event
          penDown = false;
        }
      }

      // Switches the hint off again once the queue is empty.
      setantialiasing(ge, false);
      setantialiasing(gr, false);
    }
  }

  public void paint(Graphics g)
  {
    // System-triggered redraws arrive here, while repaint requests go to the overridden update
    // that drains the queue; when the buffer is valid, only its image is copied.
    if ( invalidbuffer() ) {
      update (g);
    }
    else {
      // just paint buffered image:
      g.drawImage(bufimage, 0, 0, null);
    }
  }

  // Queues mouse events for drawing on the canvas
  private static class MouseThing
      extends MouseAdapter
      implements MouseMotionListener
  {
    private final DoodleCanvas owner;

    private MouseThing( DoodleCanvas owner )
    {
      this.owner = owner;
    }

    public void mouseMoved(MouseEvent event) {
      // do nothing, just here to satisfy MouseMotionListener interface
    }

    public void mouseDragged(MouseEvent event) {
      // Input is ignored while the busy message is shown.
      if(owner.busyString == null) {
        owner.drawEvents.addElement(event);
        owner.repaint();
      }
    }

    public void mousePressed(MouseEvent event) {
      if(owner.busyString == null) {
        owner.drawEvents.addElement(event);
        owner.repaint();
      }
    }

    public void mouseReleased(MouseEvent event) {
      if( owner.busyString == null ) {
        owner.drawEvents.addElement(event);
        // The release point is queued before the pen-lift marker, so the stroke ends there and the
        // next press starts a new stroke instead of joining it.
        owner.drawEvents.addElement(owner.liftPenEvent);
        owner.repaint();
      }
    }
  }



  private static class KeyThing
      extends KeyAdapter
  {
    private final DoodleCanvas owner;

    private KeyThing( DoodleCanvas owner )
    {
      this.owner = owner;
    }

    public void keyPressed( KeyEvent event )
    {
      int code = event.getKeyCode();
      // Meta key state is only recorded and followed by a repaint.
      if ( code == KeyEvent.VK_META ) {
        owner.metaKeyIsPressed = true;
        owner.repaint();
      }
      if ( code == KeyEvent.VK_D ) {
        // The D key only prints a console message.
        System.out.println( "DoodleCanvas detected VK_D event" );
      }
    }

    public void keyReleased( KeyEvent event )
    {
      int code = event.getKeyCode();
      if ( code == KeyEvent.VK_META ) {
        owner.metaKeyIsPressed = false;
        owner.repaint();
      }
    }
  }


  /**
   * Width and height come from getSize, the same values initBuffer and invalidbuffer compare.
   */
  public int getWidth()
  {
    return getSize().width;
  }
  public int getHeight()
  {
    return getSize().height;
  }
}
