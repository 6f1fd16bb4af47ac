import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// disposes a window when it is being closed
class WindowCloser extends WindowAdapter {
  private final JuestBookPanel panel;
  
  WindowCloser( JuestBookPanel panel )
  {
    this.panel = panel;
  }

  /**
   * Disposes the window that is closing, which releases its native resources.
   */
  public void windowClosing(WindowEvent e){
    e.getWindow().dispose();
  }
}
