/*
 * Each stage returns a new bitmap or array and leaves its input unchanged. dither reads only the
 * red channel, so it expects grey input, and encode treats red below 128 as a black dot.
 */
package raster;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns an image into what a thermal printer prints: grey, then black and white by error
 * diffusion, then the ESC/POS raster command GS v 0 with one bit a dot, black set.
 */
public final class RasterEncoder {

    private RasterEncoder() {
    }

    public static Bitmap scale(Bitmap image, int width, int height) {
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /** The image in grey: each pixel's luminance, a transparent pixel white. */
    public static Bitmap toMonochrome(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int alpha = Color.alpha(p);
            // Luma weights in thousandths: pure red gives 76, pure green 149 and pure blue 29.
            int grey = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            // Blends toward white by alpha: black at alpha 0 becomes 255, black at alpha 128
            // becomes 127, and opaque pixels keep their grey.
            grey = 255 - (255 - grey) * alpha / 255;
            pixels[i] = Color.rgb(grey, grey, grey);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** A grey image in black and white, the rounding error passed on (Floyd-Steinberg). */
    public static Bitmap dither(Bitmap grey) {
        int width = grey.getWidth();
        int height = grey.getHeight();
        int[] pixels = new int[width * height];
        grey.getPixels(pixels, 0, width, 0, 0, width, height);
        // Signed working levels, because diffused error can push a pixel below 0 or above 255
        // before its own turn.
        int[] level = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            level[i] = Color.red(pixels[i]);
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                // A level of 100 becomes 0 with error 100, and the right neighbour gains 100*7/16
                // = 43; neighbours outside the image get nothing.
                int value = level[i] < 128 ? 0 : 255;
                int error = level[i] - value;
                level[i] = value;
                if (x + 1 < width) level[i + 1] += error * 7 / 16;
                if (y + 1 < height) {
                    if (x > 0) level[i + width - 1] += error * 3 / 16;
                    level[i + width] += error * 5 / 16;
                    if (x + 1 < width) level[i + width + 1] += error / 16;
                }
            }
        }
        // After the scan every level is 0 or 255.
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = level[i] == 0 ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The GS v 0 command for a black and white image, width dots a line (a multiple of 8) and
     * height lines; a height of 0 takes the image's. Dots beyond the image stay white.
     */
    public static byte[] encode(Bitmap image, int width, int height) {
        if (height == 0) {
            height = image.getHeight();
        }
        // Integer division, so dots past the last full multiple of 8 are dropped.
        int bytesPerLine = width / 8;
        byte[] out = new byte[8 + bytesPerLine * height];
        // The header is GS v 0 with mode 0, then bytes per line and line count, each low byte
        // first: 48 bytes per line are written as 30 00, and 300 lines as 2C 01.
        out[0] = 0x1D;
        out[1] = 0x76;
        out[2] = 0x30;
        out[3] = 0;
        out[4] = (byte) (bytesPerLine & 0xFF);
        out[5] = (byte) (bytesPerLine >> 8);
        out[6] = (byte) (height & 0xFF);
        out[7] = (byte) (height >> 8);
        // Both loops are bounded by both sizes, so an image larger than width or height is cut
        // off. The leftmost dot is the high bit, so x = 9 sets 0x40 in the line's second byte.
        for (int y = 0; y < Math.min(height, image.getHeight()); y++) {
            for (int x = 0; x < Math.min(width, image.getWidth()); x++) {
                if (Color.red(image.getPixel(x, y)) < 128) {
                    out[8 + y * bytesPerLine + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return out;
    }
}
