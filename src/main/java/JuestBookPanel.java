/*
 * Builds a guestbook drawing interface around a DoodleCanvas and uploads the drawing as a GIF.
 * init reads optional applet parameters for the upload address, GIF size and page to show
 * afterward, then places the clear and send buttons, one BrushWidget per brush, one ColorWidget
 * per palette color, two option menus and the canvas in a GridBagLayout. The send button starts an
 * Uploader thread that centers the canvas image on a white image of the GIF size, posts it, reads
 * the reply and, inside an applet, opens the page to show. Meanwhile the canvas shows a busy
 * message. start and stop set the stopped flag that the uploader checks before doing anything.
 */
import Acme.JPM.Encoders.GifEncoder;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class JuestBookPanel extends Panel implements ActionListener, ItemListener {
  public DoodleCanvas doodle;
  /**
   * True until start runs and again after stop; an Uploader started while it is true does nothing.
   */
  public boolean stopped;

  /**
   * Null when run from main, so every parameter reader returns false and no page is opened after
   * an upload.
   */
  private Applet myapplet; // for getparam etc
  /**
   * Results of the parseParam methods, meaningful only right after one of them returns true.
   */
  private String paramString;
  private int paramInt;
  private Color paramColor;

  // Defaults
  private String uploadURL = "http://127.0.0.1/juestbook/upload.jsp";
  /**
   * Opened in the browser after an upload, only when running inside an applet.
   */
  private String showURL = "http://127.0.0.1/juestbook/main.jsp";
  /**
   * Size of the uploaded GIF; the canvas picture is centered in it and cropped if larger.
   */
  private int gifWidth = 640;
  private int gifHeight = 480;

  /**
   * Set by the running Uploader so stop can interrupt it.
   */
  private volatile Thread uploadThread = null;

  // GUI widgets
  private Button cmdReset;
  private Button cmdSend;
  private Choice selAntialias;
  private Choice selDebug;

  /**
   * Used only by main, where it disposes the frame on close.
   */
  private WindowAdapter mywindowlistener = new WindowCloser(this);

  public JuestBookPanel(){
    // Constructor for standalone use, with no applet behind it.
    this(null);
  }

  public JuestBookPanel(Applet myapplet) {
    this.myapplet = myapplet;
    stopped = true;
  }
  
  //--------------- false if param is not specified,
  //                true otherwise
  private boolean parseParamString(String name) {
    if (myapplet != null) {
      String tmp = myapplet.getParameter(name);
      if (tmp != null) {
        paramString = tmp;
        return true;
      }
    }
    return false;
  }

  //--------------- false if param is not specified,
  //                true otherwise
  private boolean parseParamInt(String name) {
    if (myapplet != null) {
      String tmp = myapplet.getParameter(name);
      if (tmp != null) {
        // A non-numeric value throws NumberFormatException out of init.
        paramInt = Integer.parseInt(tmp);
        return true;
      }
    }
    return false;
  }

  //--------------- false if param is not specified,
  //                true otherwise
  private boolean parseParamColor(String name) {
    if (myapplet != null) {
      String tmp = myapplet.getParameter(name);
      // Only values starting with '#' count; the rest is read as hexadecimal RGB, so "#FF0000"
      // gives red.
      if (tmp != null && tmp.length() > 0 && tmp.charAt(0) == '#') {
        paramColor = new Color(Integer.parseInt(tmp.substring(1), 16));
        return true;
      }
    }
    return false;
  }

  public void paint(Graphics g) {
    // Until init creates the canvas, the panel is painted solid blue.
    if (doodle == null) {
      Dimension size = getSize();
      g.setColor( Color.blue );
      g.fillRect( 0, 0, size.width, size.height );
    }
  }

  public void actionPerformed( ActionEvent event ) {
    String s = event.getActionCommand();
    if (doodle != null) {
      if( s.equals( "Rensa" ) ) { // Clear button was pressed
        doodle.reset();
      }
      if( s.equals( "Skicka" ) ) { // Send button was pressed
        // Hands over the canvas's live buffer image, not a copy; the upload then runs off the
        // event thread.
        new Uploader(this, doodle.getImage()).start();
      }
    }
  }


  public void itemStateChanged( ItemEvent event ) {
    // Takes the first selected item's label; both option menus share this listener, so the label
    // alone decides which setting changes.
    String s = (String) event.getItemSelectable().getSelectedObjects()[0];
    boolean antialiasing_changed = false;
    boolean debugging_changed = false;
    boolean repaint = false;
    if (doodle != null) {
      if( s.equals( "Antialiasing On" ) ) {
        // The flag is set only on a real change, so choosing the option already in effect causes
        // no repaint.
        if( !doodle.antialiasing ) {
          doodle.antialiasing = true;
          antialiasing_changed = true;
        }
      }
      else if( s.equals( "Antialiasing Off" ) ) {
        if( doodle.antialiasing ) {
          doodle.antialiasing = false;
          antialiasing_changed = true;
        }
      }
      else if( s.equals( "Debugging On" ) ) {
        // Debugging choices count as a change every time, so they always repaint.
        doodle.debugGraphics = true;
        debugging_changed = true;
      }
      else if( s.equals( "Debugging Off" ) ) {
        doodle.debugGraphics = false;
        debugging_changed = true;
      }

      if( antialiasing_changed ||  debugging_changed || repaint ) {
        doodle.repaint();
      }
    }
  }


  public Dimension getPreferredSize() {
    // Inside an applet the panel asks for the applet's whole size so the FlowLayout gives it all
    // the space.
    if ( myapplet != null ) {
      Dimension d = myapplet.getSize();
      return new Dimension( d.width, d.height );
    }
    else return super.getPreferredSize();
  }


  //--------------- Initialize, run by applet's init method
  public void init() {
    // Each setting keeps its default unless the matching applet parameter is present.
    if(parseParamString("POSTURL")) uploadURL = paramString;
    if(parseParamInt("GIFWIDTH")) gifWidth = paramInt;
    if(parseParamInt("GIFHEIGHT")) gifHeight = paramInt;
    if(parseParamString("SHOWURL")) showURL = paramString;

    // The canvas must exist before the widget loops, which read its brush and palette arrays and
    // selected indices.
    doodle = new DoodleCanvas();
    setFont(new Font("SansSerif", Font.PLAIN, 12));
    setBackground(new Color(0xD0D0D0));
    GridBagLayout grid = new GridBagLayout();
    setLayout(grid);
    GridBagConstraints c = new GridBagConstraints();
    c.weightx = 0;
    c.weighty = 0;
    // A small top gap above each toolbar control.
    c.insets = new Insets(4,0,0,0);

    // build info label, created but not added to the panel
    String info = "$Id: JuestBookPanel.java,v 1.18 2004/11/21 13:23:51 dev Exp $";
    Label l = new Label(info);

    // Buttons
    cmdReset = new Button("Rensa");
    // setConstraints stores a copy of c, so the later changes to c do not alter components already
    // set.
    add(cmdReset);
    cmdReset.addActionListener(this);
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.NONE;
    c.gridwidth = 1;
    grid.setConstraints(cmdReset, c);

    cmdSend = new Button("Skicka");
    add(cmdSend);
    cmdSend.addActionListener(this);
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.NONE;
    c.gridwidth = 1;
    grid.setConstraints(cmdSend, c);

    // From here on, the controls share width weight 1 and fill their cells, so spare row width is
    // split among them.
    c.weightx = 1;
    c.weighty = 0;
    c.fill = GridBagConstraints.BOTH;
    
    for(int i = 0; i < doodle.brush.length; i++){
      BrushWidget b = new BrushWidget(doodle, i);
      add(b);
      grid.setConstraints(b, c);
      // Records the widget highlighted at start so the first press can repaint it.
      if(i == doodle.brushIndex) BrushWidget.selected = b;
    }

    for(int i = 0; i < doodle.palette.length; i++){
      ColorWidget b = new ColorWidget(doodle, i);
      add(b);
      grid.setConstraints(b, c);
      if(i == doodle.paletteIndex) ColorWidget.selected = b;
    }

    selAntialias = new Choice();
    selAntialias.add("Antialiasing Off");
    selAntialias.add("Antialiasing On");
    add(selAntialias);
    selAntialias.addItemListener(this);
    grid.setConstraints(selAntialias, c);

    selDebug = new Choice();
    selDebug.add("Debugging Off");
    selDebug.add("Debugging On");
    add(selDebug);
    selDebug.addItemListener(this);
    grid.setConstraints(selDebug, c);

    // An empty label with REMAINDER width ends the toolbar row, so the canvas starts on a new row.
    Label le = new Label("");
    add(le);
    c.fill = GridBagConstraints.NONE;
    c.gridwidth = GridBagConstraints.REMAINDER;
    grid.setConstraints(le, c);


    // doodlecanvas
    c.insets = new Insets(4,4,4,4);
    // The canvas gets both weights 1 so it takes all the space left below the toolbar.
    add(doodle);
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    grid.setConstraints(doodle, c);
    // The drawing listeners are attached only once the canvas is in the panel.
    doodle.addEventListeners();
  }


  public void start()
  {
    stopped = false;
  }

  public void stop()
  {
    stopped = true;
    // Interrupts the uploader thread, if one has registered itself.
    if( uploadThread != null ) uploadThread.interrupt();
  }


  //--------------- Run stand-alone in a window of its own, without an applet
  public static void main(String[] args) {
    Frame frame = new Frame("JuestBook");
    JuestBookPanel panel = new JuestBookPanel();
    frame.add(panel);
    // Closing the window disposes the frame through WindowCloser.
    frame.addWindowListener(panel.mywindowlistener);
    panel.init();
    // The canvas has no preferred size, so pack alone would leave it no room.
    frame.setSize(760, 520);
    frame.setVisible(true);
    // Clears stopped; without this call, uploads do nothing.
    panel.start();
  }


  public int getWidth(){
    return getSize().width;
  }
  public int getHeight(){
    return getSize().height;
  }


  protected static class Uploader
      extends Thread
  {
    Image img;
    private final JuestBookPanel panel;
    
    public Uploader( JuestBookPanel panel, Image img )
    {
      this.panel = panel;
      this.img = img;
    }

    public void run()
    {
      // Registers itself so stop can interrupt it.
      panel.uploadThread = this;
      if( !panel.stopped ) {
        // Shows the message and blocks drawing input until setBusy(null).
        panel.doodle.setBusy( "Bilden skickas..." );
        
        Image im = panel.createImage(panel.gifWidth, panel.gifHeight);
        Graphics g = im.getGraphics();
        // Centers the canvas image: a 600 by 400 canvas in the default 640 by 480 GIF gets offsets
        // 20 and 40, and a larger canvas gets negative offsets and is cropped.
        int x = (panel.gifWidth - img.getWidth(null)) / 2;
        int y = (panel.gifHeight - img.getHeight(null)) / 2;
        g.setColor( Color.white );
        g.fillRect(0, 0, panel.gifWidth, panel.gifHeight);
        g.drawImage(img, x, y, null);

        try {
          URL url = new URL(panel.uploadURL);
          URLConnection uc = url.openConnection();
          // Turning on output makes an HTTP connection send the GIF bytes as the body of a POST.
          uc.setDoOutput(true);
          uc.setRequestProperty("Content-Type", "application/octet-stream" );
          try( OutputStream os = uc.getOutputStream() ) {
            new GifEncoder(im, os).encode();
          }
          // The reply is read in full so the request completes before the page to show is opened.
          try( InputStream content = (InputStream) uc.getContent() ) {
            content.readAllBytes();
          }
          if(panel.myapplet != null){
            panel.myapplet.getAppletContext().showDocument(new URL(panel.showURL));
          }
        }
        catch ( Exception e ) {
          // Failures are only printed, and the busy state is still cleared below.
          System.out.println( "Ouch! Exception in upload" );
          System.out.println( e );
        }
        
        // Clearing the message makes the canvas rebuild its buffer, which was invalidated by
        // setBusy, and the drawing reappears.
        panel.doodle.setBusy( null );
        panel.uploadThread = null;
      }
    }
  }
}
