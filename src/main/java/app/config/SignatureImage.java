package app.config;

import app.model.ImageFormat;
import app.model.ResponseStatus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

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
  private final Bitmap image;
	
  /**
   * Decoding happens here. imageData must not be null, because it is decoded directly.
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
   * BitmapFactory returns null when the bytes are no image it can read. That null becomes the
   * image and is not raised as an error.
   */
  private Bitmap decodeImage() {
    return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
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
