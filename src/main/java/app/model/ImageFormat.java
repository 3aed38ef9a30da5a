/*
 * Three image format constants, JPEG, PNG and BMP; valueOf matches names case-sensitively.
 */
package app.model;

public enum ImageFormat {
    JPEG,
    PNG,
    BMP
}
