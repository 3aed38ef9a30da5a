package printing;

import android.graphics.Bitmap;

import java.io.IOException;

/** A receipt printer that prints images line by line. */
public interface PrinterInterface {

    /** How a print job stands to the ones before it. */
    enum PrintJobType {
        /** A new receipt: the printer is reset to its defaults before the image. */
        START
    }

    /**
     * Prints the image, scaled to the printer's width when it is wider; then feeds the given
     * number of lines and, with cut, cuts the paper.
     */
    void print(Bitmap image, PrintJobType jobType, int feedLines, boolean cut) throws IOException;
}
