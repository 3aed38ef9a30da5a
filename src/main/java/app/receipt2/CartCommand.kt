/*
 * Builds the byte frame for a live-cart print command from a tree of tagged hex elements. toBytes
 * chooses the empty or filled layout, renders the root's children into one hex string and puts a
 * length-prefixed header in front of it. Container elements write their tag, an encoded byte
 * length and then their children in the order they were added. Leaf elements write a tag, a
 * one-byte length and their value.
 */
package app.receipt2

import receipt.ReceiptType
import util.ByteArrayWiper
import tlv.ByteLength
import reader.protocol.ReaderCallback

class CartCommand constructor(
    private val emptyCartLabel: String,
    private val totalLabel: String,
    private val cartRepresentation: List<Any>,
    callback: ReaderCallback
): PrintCommand(ReceiptType.LiveCart, callback) {

    fun toBytes(): ByteArray {
        // An empty representation selects the single-label layout. Any entries select the layout
        // that ends with the rule line and the total label.
        val elements = if (this.cartRepresentation.isEmpty()) this.buildEmptyCart() else this.buildFilledCart()
        // Two hex characters make one byte, so this is the payload size in bytes. For example, a
        // 20-character element string gives 10, so xZero0 encodes 14 and xZero1 encodes 10.
        val hexStringWithoutXZero0 = elements.length / 2
        val defaultOffset = 4
        // Frame: payload length + 4, fixed header, payload length, payload
        val xZero0 = ByteArrayWiper.intToHex(hexStringWithoutXZero0 + defaultOffset, 2)
        val unknownHex = "000117"
        val xZero1 = ByteArrayWiper.intToHex(hexStringWithoutXZero0, 2)
        val hexString = "$xZero0$unknownHex$xZero1$elements"
        return ByteArrayWiper.stringToBytes(hexString)
    }

    /**
     * Children render in the order they are added: feed, then separator, then one text block group
     * whose last two blocks are the rule line and the total label.
     */
    private fun buildFilledCart(): String = buildTlv {
        addFeed()
        addSeparator()
        addTextBlocks {
            cartRepresentation.forEach { _ ->
                addTextBlock {
                    throw NullPointerException()
                }
                addTextBlock {
                    throw NullPointerException()
                }
            }

            addTextBlock {
                addText("____________________________________")
                addAlignment(Alignment.START)
                addTextAlignment(Alignment.START)
                // Both closing blocks align to the start. The rule line uses font size 0xd0 and
                // the total label uses 0xf0.
                addFontSize(0xd0)
            }

            addTextBlock {
                addText(totalLabel)
                addAlignment(Alignment.START)
                addTextAlignment(Alignment.START)
                addFontSize(0xf0)
            }
        }
    }.renderChildren()

    /**
     * The label block holds only a text element, with no alignment or font size children.
     */
    private fun buildEmptyCart(): String = buildTlv {
        addFeed()
        addSeparator()
        addTextBlocks {
            addTextBlock {
                addText(emptyCartLabel)
            }
        }
    }.renderChildren()

    /**
     * Runs the builder lambda on a new root. Callers use renderChildren, so the root's empty tag
     * and its length are never written.
     */
    private inline fun buildTlv(function: RootElement.() -> Unit) = RootElement().apply(function)

    abstract class TaggedElement(val tag: String) {

        abstract fun appendTo(builder: StringBuilder)

    }

    abstract class ContainerElement(tag: String): TaggedElement(tag) {

        val children = mutableListOf<TaggedElement>()

        /**
         * Runs init before adding the child, so its own children already exist when it is stored;
         * the same instance is returned.
         */
        inline fun <T : TaggedElement> addChild(tag: T, init: T.() -> Unit): T {
            tag.init()
            children.add(tag)
            return tag
        }

        fun renderChildren(): String {
            val childString = StringBuilder()
            children.forEach { child -> child.appendTo(childString) }

            return childString.toString()
        }

        /**
         * The length comes from the fully rendered children, so each nested container writes its
         * own byte count, encoded by ByteLength rather than as a single byte.
         */
        override fun appendTo(builder: StringBuilder) {
            val rendered = this.renderChildren()
            val lengthInHex = ByteArrayWiper.bytesToHex(ByteLength.encode(rendered.length / 2))

            builder.append(tag)
            builder.append(lengthInHex)
            builder.append(rendered)
        }

        override fun toString(): String = StringBuilder()
            .apply { appendTo(this) }
            .toString()

    }

    class RootElement: ContainerElement("") {

        fun addSeparator() = children.add(SeparatorElement())

        inline fun addTextBlocks(init: TextBlockGroup.() -> Unit) = addChild(TextBlockGroup(), init)

        fun addFeed(): Boolean = children.add(ResetElement())

    }

    /**
     * Uses the same tag C0 as TextElement. The reset sits at the root level, while text sits
     * inside a text block.
     */
    class ResetElement : TaggedElement(TAG) {

        override fun appendTo(builder: StringBuilder) {
            builder.append(tag).append("01").append("00")
        }

        companion object {
            private const val TAG = "C0"
        }
    }

    class SeparatorElement: TaggedElement(TAG) {

        override fun appendTo(builder: StringBuilder) {
            builder.append(tag).append("01").append("00")
        }

        companion object {
            private const val TAG = "C1"
        }

    }

    class TextBlockGroup: ContainerElement(TAG) {

        inline fun addTextBlock(init: TextBlock.() -> Unit) = addChild(TextBlock(), init)

        companion object {
            private const val TAG = "E0"
        }

    }

    class TextBlock: ContainerElement(TAG) {

        fun addText(text: String) = children.add(TextElement(text))

        fun addAlignment(alignment: Alignment) = children.add(AlignmentElement(alignment))

        fun addTextAlignment(alignment: Alignment) = children.add(SecondaryAlignmentElement(alignment))

        fun addFontSize(size: Int) = children.add(FontSizeElement(size))

        companion object {
            private const val TAG = "E1"
        }

    }

    class TextElement(val text: String): TaggedElement(TAG) {

        override fun appendTo(builder: StringBuilder) {
            val text = ByteArrayWiper.textToHex(text)
            // The length is written with byteToHex as a single value, unlike containers, which use
            // ByteLength.encode. For example, text that textToHex turns into 6 hex characters gets
            // length 3.
            val lengthInHex = ByteArrayWiper.byteToHex(text.length / 2)

            builder.append(tag)
            builder.append(lengthInHex)
            builder.append(text)
        }

        companion object {
            private const val TAG = "C0"
        }

    }

    class AlignmentElement(val alignment: Alignment): TaggedElement(TAG) {

        override fun appendTo(builder: StringBuilder) {
            builder.append(tag).append("01").append(alignment.code)
        }

        companion object {
            private const val TAG = "C5"
        }

    }

    class FontSizeElement(val size: Int): TaggedElement(TAG) {

        override fun appendTo(builder: StringBuilder) {
            builder.append(tag).append("01").append(ByteArrayWiper.byteToHex(size))
        }

        companion object {
            private const val TAG = "C6"
        }

    }

    /**
     * Writes the same alignment code as AlignmentElement, but under tag C7 instead of C5.
     */
    class SecondaryAlignmentElement(val alignment: Alignment): TaggedElement(TAG) {

        override fun appendTo(builder: StringBuilder) {
            builder.append(tag).append("01").append(alignment.code)
        }

        companion object {
            private const val TAG = "C7"
        }

    }

    enum class Alignment(val code: String) {
        CENTERED("00"),
        START("01"),
        END("02")
    }

}
