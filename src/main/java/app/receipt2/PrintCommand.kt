package app.receipt2

import receipt.ReceiptType
import reader.protocol.ReaderCallback

/**
 * A command for the card reader's display and printer; callback gets the reader's answer.
 */
abstract class PrintCommand(val receiptType: ReceiptType, val callback: ReaderCallback)
