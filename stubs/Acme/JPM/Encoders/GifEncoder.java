// Replacement for ACME Labs' GIF encoder, which no registry here serves. It has only the members
// that JuestBookPanel calls, and hands the work to the JDK's javax.imageio GIF writer.
package Acme.JPM.Encoders;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

public class GifEncoder {
  private final Image image;
  private final OutputStream out;

  public GifEncoder(Image image, OutputStream out) {
    this.image = image;
    this.out = out;
  }

  // Writes the image to the stream as one GIF; the stream is left open.
  public void encode() throws IOException {
    BufferedImage rgb = new BufferedImage(image.getWidth(null), image.getHeight(null),
        BufferedImage.TYPE_INT_RGB);
    Graphics g = rgb.getGraphics();
    g.drawImage(image, 0, 0, null);
    g.dispose();
    if (!ImageIO.write(rgb, "gif", out)) {
      throw new IOException("no GIF writer");
    }
  }
}
