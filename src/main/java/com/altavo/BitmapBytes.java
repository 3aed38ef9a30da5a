/*
 * Turns a bitmap into printer raster bytes: it is scaled to the aligned paper width, made
 * monochrome, dithered, then encoded by RasterEncoder.
 */
package com.altavo;

import android.graphics.Bitmap;

import raster.RasterEncoder;

public abstract class BitmapBytes {

    public static byte[] toPrinterBytes(Bitmap logoImage, int paperWidth, int paperHeight) {


        int width = paperWidth;

        // width and height are rounded up to whole bytes (multiples of 8 pixels)
        int aligned = (width + 7) / 8 * 8;
        // Keeps the aspect ratio with integer math: a 200x100 image at aligned width 384 gives
        // 100*384/200 = 192.
        int height = logoImage.getHeight() * aligned / logoImage.getWidth();
        int scaledHeight = (height + 7) / 8 * 8;
        if(logoImage.getWidth() != aligned){
            logoImage = RasterEncoder.scale(logoImage, aligned, scaledHeight);
        }

        byte[] buffer = RasterEncoder.encode(RasterEncoder.dither(RasterEncoder.toMonochrome(logoImage)), aligned, paperHeight);

        return buffer;
    }
}
