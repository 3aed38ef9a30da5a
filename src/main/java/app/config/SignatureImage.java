package app.config;

import app.model.ImageFormat;
import app.model.ResponseStatus;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Data structure for signature images. Signatures may be received from the
 * TIM interface
 * 
 */
public class SignatureImage {
	
  private final ResponseStatus reason;
  private final ImageFormat imageFileFormat;
  private final int imageWidth;
  private final int imageHeight;
  private final byte[] imageData;
  private final Image image;
	
  /**
   * Decoding happens here, so unreadable data surfaces as an IOException from the constructor.
   * imageData must not be null, because it is wrapped in a stream directly.
   */
  public SignatureImage(ResponseStatus reason, ImageFormat imageFileFormat,
      int imageWidth, int imageHeight, byte[] imageData) throws IOException {
    this.reason = reason;
    this.imageFileFormat = imageFileFormat;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
    this.imageData = imageData;
    this.image = decodeImage(); 
  }
  
  /**
   * ImageIO.read returns null when no installed reader recognises the bytes. That null becomes the
   * image and is not raised as an error.
   */
  private Image decodeImage() throws IOException {
    InputStream iStream = new ByteArrayInputStream(imageData);
    BufferedImage image = null;
    try {
      image = ImageIO.read(iStream);
    } catch (IOException e) {
      iStream.close();
      throw e;
    }
    if(image == null)
      iStream.close();
    return image;
  }
  
  @Override
  public String toString() {
    StringBuilder str = new StringBuilder();
    str.append( this.getClass().getCanonicalName() )
      .append("(")
      .append("reason=" + reason )
      .append(" reason=" + reason )
      .append(" imageFileFormat=" + imageFileFormat )
      .append(" imageWidth=" + imageWidth )
      .append(" imageHeight=" + imageHeight )
      .append(" imageData=" + (imageData != null ? imageData.length : 0) + " bytes" )
      .append(")");
  
    return str.toString();
  }
}
