/*
 * Carries no data of its own; callers branch on Tip or LiveCart alone.
 */
package receipt

/**
 * What a print command asks the card reader to show or print.
 */
enum class ReceiptType {
    Tip,
    LiveCart
}
