/*
 * Holds a captured signature's image without changing it, and keeps the caller's byte array as
 * given. toString prints only the length of the image data, or 0 when it is null, so a log carries
 * no image bytes.
 */
package app.config;

import app.model.ImageFormat;

/**
 * The signature captured for a transaction: the image file as sent by the terminal, its format and
 * size in pixels.
 */
public class RefSpecModel {

    private final ImageFormat imageFileFormat;
    private final int imageWidth;
    private final int imageHeight;
    private final byte[] imageData;

    public RefSpecModel(ImageFormat imageFileFormat, int imageWidth, int imageHeight, byte[] imageData) {
        this.imageFileFormat = imageFileFormat;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.imageData = imageData;
    }

    @Override
    public String toString() {
        return getClass().getCanonicalName() + "(imageFileFormat=" + imageFileFormat + " imageWidth=" + imageWidth
                + " imageHeight=" + imageHeight + " imageData=" + (imageData != null ? imageData.length : 0) + " bytes)";
    }
}
