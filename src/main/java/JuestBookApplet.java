/*
 * Applet wrapper: init adds one JuestBookPanel in a gap-free FlowLayout and initializes it, and
 * start and stop are passed on to it.
 */
import java.applet.Applet;
import java.awt.FlowLayout;

public class JuestBookApplet extends Applet
{
  JuestBookPanel gui;

  public void init()
  {
    FlowLayout fl = new FlowLayout();
    setLayout(fl);
    fl.setVgap(0);
    fl.setHgap(0);
    
    gui = new JuestBookPanel(this);
    add(gui);
    gui.init();
  }
  
  public void start()
  {
    gui.start();
  }

  public void stop()
  {
    gui.stop();
  }
}
