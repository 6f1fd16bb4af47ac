/*
 * Draws one palette button for a DoodleCanvas: a raised gray tile behind its color when its slot
 * equals paletteIndex, and the color square inset 3 pixels in every case. Pressing it stores its
 * slot as paletteIndex and repaints the old and new widgets through the static selected field.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class ColorWidget extends ClickWidget {
  private DoodleCanvas doodle;
  private int index;
  public static ColorWidget selected = null;

  public ColorWidget(DoodleCanvas doodle, int index) {
    super();
    this.doodle = doodle;
    this.index = index;
    addMouseListener(new MouseThing(this));
  }

  public void paint(Graphics g) {
    int w = getWidth();
    int h = getHeight();
    int border = 3;
    if (index == doodle.paletteIndex) {
      g.setColor(Color.gray);
      g.fill3DRect(0, 0, w, h, true);
    }
    g.setColor(doodle.palette[index]);
    g.fillRect(border, border, w - 2 * border, h - 2 * border);
  }

  private static class MouseThing extends MouseAdapter
  {
    private final ColorWidget owner;

    private MouseThing(ColorWidget owner)
    {
      this.owner = owner;
    }

    public void mousePressed(MouseEvent event) {
      owner.doodle.paletteIndex = owner.index;
      selected.repaint();
      selected = owner;
      selected.repaint();
    }
  }
}
