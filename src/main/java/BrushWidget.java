/*
 * Draws one brush-size button for a DoodleCanvas: a raised gray tile when its slot equals the
 * canvas's brushIndex, otherwise a gray square inset 3 pixels, with a black dot whose radius is
 * that slot's brush value. Pressing it stores its slot as brushIndex and repaints the previous and
 * new selection, tracked in the static selected field.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class BrushWidget extends ClickWidget {
  private DoodleCanvas doodle;
  private int index;
  public static BrushWidget selected = null;

  public BrushWidget(DoodleCanvas doodle, int index) {
    super();
    this.doodle = doodle;
    this.index = index;
    addMouseListener(new MouseThing(this));
  }

  public void paint(Graphics g) {
    int w = getWidth();
    int h = getHeight();
    int border = 3;
    g.setColor(Color.gray);
    if (index == doodle.brushIndex) {
      g.fill3DRect(0, 0, w, h, true);
    }
    else {
      g.fillRect(border, border, w - 2 * border, h - 2 * border);
    }
    int radius = doodle.brush[index];
    g.setColor(Color.black);
    g.fillOval(w/2 - radius, h/2 - radius, 2 * radius, 2 * radius);
  }

  private static class MouseThing extends MouseAdapter
  {
    private final BrushWidget owner;

    private MouseThing(BrushWidget owner)
    {
      this.owner = owner;
    }

    public void mousePressed(MouseEvent event) {
      owner.doodle.brushIndex = owner.index;
      // The old selection is repainted first so it drops its raised tile; selected must already
      // point at a widget, which the panel sets while building the toolbar.
      selected.repaint();
      selected = owner;
      selected.repaint();
    }
  }
}
