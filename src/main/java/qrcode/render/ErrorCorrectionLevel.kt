/*
 * The order runs from L to H, and QrUtils maps each constant to ZXing's level by name.
 */
package qrcode.render

/**
 * QR error correction levels, from the lowest (L) to the highest (H) share of modules that can be restored.
 */
enum class ErrorCorrectionLevel {
    L,
    M,
    Q,
    H
}
