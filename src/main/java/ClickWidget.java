/*
 * Base AWT canvas for small toolbar tiles: it reports fixed minimum, preferred and maximum sizes
 * to the layout and starts at the 23 by 23 preferred size.
 */
import java.awt.Canvas;
import java.awt.Dimension;

public class ClickWidget extends Canvas {

  Dimension minSize  = new Dimension(13,13);
  Dimension prefSize = new Dimension(23,23);
  Dimension maxSize  = new Dimension(83,35);
  
  public ClickWidget() {
    setSize(prefSize);
  }
  public Dimension getMinimumSize() {
    return minSize;
  }
  public Dimension getPreferredSize() {
    return prefSize;
  }
  public Dimension getMaximumSize() {
    return maxSize;
  }
  /**
   * Width and height are read from getSize, the size the layout last gave the tile.
   */
  public int getWidth(){ return getSize().width; }
  public int getHeight(){ return getSize().height; }
}
