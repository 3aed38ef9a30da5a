/*
 * Translates SDK reader commands into byte-level command frames and turns reply frames back into
 * SDK values, and holds the constants both directions use. Outgoing, toCroneCommand picks a
 * command code and builds the payload, either inline or through the build* helpers, which mostly
 * emit TLV records with a one-byte tag and a one-byte length through the Buffer.writeTLV* writers.
 * Incoming, the to* extensions walk a reply's TLV records with tlvReader and keep the tags they
 * recognise to build device info, payment apps, payment method, CVM, gratuity amounts and tipping
 * events. Display text is wrapped by prepareText and measured by countLines, and
 * buildDisplayTextPayload uses the line count to centre the text vertically.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.payment.CardPaymentApp
import com.torlatro.sdk.feature.cardreader.payment.Cvm
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.readers.TlvTag
import com.torlatro.sdk.feature.cardreader.readers.calculateXorChecksum
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.v3.toTippingEvent
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.v3.toTippingEventTagError
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.v3.toTippingEventTagMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.v3.toTippingEventTagOptionNumber
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.v3.toTippingEventTagScreen
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.v3.toTippingEventTagStyle
import com.torlatro.sdk.feature.tipping.core.v3.TippingCompletedEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagError
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagMethod
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagOptionNumber
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagScreen
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagStyle
import java.nio.charset.Charset
import okio.Buffer

/**
 * Line width used by buildDisplayTextPayload when it wraps text through prepareText.
 */
private const val MAX_CHARS_IN_LINE = 20

/**
 * Command codes are 16-bit values. ParametrisedCommand.Builder.toCroneCommand reads them back from
 * the first two bytes of a built buffer, high byte first.
 */
internal const val COMMAND_RESET = 0x100
internal const val COMMAND_DEVICE_INFO = 0x101
internal const val COMMAND_SET_BRIGHTNESS = 0x105
internal const val COMMAND_SET_VOLUME = 0x106
internal const val COMMAND_SET_DIMMING = 0x107
internal const val COMMAND_SET_AUTO_OFF = 0x108

internal const val COMMAND_DISPLAY_TEXT = 0x501
internal const val COMMAND_DISPLAY_PROMPT = 0x509
internal const val COMMAND_DISPLAY_INPUT_FIELD = 0x50A
internal const val COMMAND_DISPLAY_RECTANGLE = 0x50B
internal const val COMMAND_DISPLAY_BUTTON = 0x50E
internal const val COMMAND_DISPLAY_TOGGLE = 0x50F
internal const val COMMAND_DISPLAY_SCREEN = 0x510
internal const val COMMAND_DISPLAY_TEXT_V3 = 0x511

internal const val COMMAND_INIT_TX = 0x401
internal const val COMMAND_TRANSACTION_COMPLETED = 0x482
internal const val COMMAND_CANCEL_TX = 0x403
internal const val COMMAND_ONLINE_AUTH_REQUIRED = 0x481
internal const val COMMAND_PIN_ENTRY_STARTED = 0x49A
internal const val COMMAND_PIN_ENTRY_ENDED = 0x49B
internal const val COMMAND_PIN_ENTRY_CANCELED = 0x49C
internal const val COMMAND_PIN_DIGIT_ENTERED = 0x49F
internal const val COMMAND_ONLINE_PIN_COMPLETED = 0x483
internal const val COMMAND_PIN_ENTRY_SCREEN_SHOWN = 0x4A6

internal const val COMMAND_CARD_INSERTED = 0x8193
internal const val COMMAND_CARD_REMOVED = 0x8194
internal const val COMMAND_CARD_SWIPED = 0x8195
internal const val COMMAND_CTLS_CARD_READ = 0x8196
internal const val COMMAND_DEVICE_CVM_REQUIRED = 0x819E
internal const val COMMAND_TRY_OTHER_INTERFACE = 0x81A2
internal const val COMMAND_TRY_OTHER_CARD = 0x81A1

internal const val COMMAND_DISPLAY_CHECK_VALUE = 0x804
internal const val COMMAND_CONFIRMATION_VALUE = 0x802
internal const val COMMAND_NONCE_VALUE = 0x803
internal const val COMMAND_START_PAIRING = 0x801
internal const val COMMAND_COMPLETE_PAIRING = 0x80A4
internal const val COMMAND_FINALIZE_BONDING = 0x805

internal const val COMMAND_INIT_GRATUITY_V3 = 0x409
internal const val COMMAND_SELECT_APP = 0x407

internal const val COMMAND_TIPPING_COMPLETED = 0x6B0
internal const val COMMAND_TIPPING_IN_PROGRESS = 0x6B1

internal const val COMMAND_FINISH_OFFLINE_TX = 0x408
internal const val COMMAND_CLEAR_SCREEN = 0x503
internal const val COMMAND_DISPLAY_STATUS_BAR = 0x505
internal const val COMMAND_ECHO = 0x1FE
internal const val COMMAND_GET_CARD_STATUS = 0x102
internal const val COMMAND_INIT_BARCODE_SCANNER = 0x103
internal const val COMMAND_APPS_LIST = 0x484

internal const val COMMAND_CANCEL_GRATUITY = 0x406
internal const val COMMAND_CAPTURE_GRATUITY = 0x405

internal const val COMMAND_CHARGING_STARTED = 0x8297
internal const val COMMAND_CHARGING_STOPPED = 0x8298

/**
 * The alignment byte goes into byte 1 of the buildDisplayTextPayload header, and the size byte
 * goes into byte 2.
 */
internal const val TEXT_ALIGNMENT_NONE: Byte = 0
internal const val TEXT_ALIGNMENT_RIGHT: Byte = 1
internal const val TEXT_ALIGNMENT_LEFT: Byte = 2
internal const val TEXT_ALIGNMENT_CENTER: Byte = 3

internal const val TEXT_SIZE_SMALL: Byte = 0
internal const val TEXT_SIZE_LARGE: Byte = 1

internal const val TEXT_CODEPAGE_LATIN1: Byte = 0
internal const val TEXT_CODEPAGE_LATIN2: Byte = 1
internal const val TEXT_CODEPAGE_LATIN3: Byte = 2
internal const val TEXT_CODEPAGE_LATIN4: Byte = 3
internal const val TEXT_CODEPAGE_CYRILLIC: Byte = 4
internal const val TEXT_CODEPAGE_ARABIC: Byte = 5
internal const val TEXT_CODEPAGE_GREEK: Byte = 6
internal const val TEXT_CODEPAGE_HEBREW: Byte = 7
internal const val TEXT_CODEPAGE_LATIN5: Byte = 8
internal const val TEXT_CODEPAGE_LATIN6: Byte = 9

/**
 * The status values 18 and 9 are numerically the same as GRATUITY_ERROR_CANCELED and
 * GRATUITY_ERROR_TIMEOUT below.
 */
internal const val STATUS_OK = 0
internal const val STATUS_CHECK_VALUE_REJECTED = 18
internal const val STATUS_CHECK_VALUE_TIMOUT = 9
internal const val STATUS_CANCEL_TX_DEVICE_IDLE = 30

internal const val GRATUITY_ERROR_CANCELED = 18
internal const val GRATUITY_ERROR_TIMEOUT = 9

/**
 * toDeviceInfo matches these tags against tlv.tag, except INFO_TAG_SAF_SUPPORTED, which it
 * compares with tlv.fullTag.
 */
internal const val INFO_TAG_SW_VERSION = 1L
internal const val INFO_TAG_HARDWARE_MODEL = 2L
internal const val INFO_TAG_DEVICE_SERIAL_NR = 3L
internal const val INFO_TAG_DUKPT_KSN = 6L
internal const val INFO_TAG_BATTERY_STAT = 7L
internal const val INFO_TAG_FW_VERSION = 9L
internal const val INFO_TAG_BT_VERSION = 10L
internal const val INFO_TAG_HW_CAPABILITIES = 12L
internal const val INFO_TAG_BT_ADDRESS = 19L
internal const val INFO_TAG_PAYMENT_METHOD = 15L
internal const val INFO_TAG_SAF_SUPPORTED = 213L

internal const val PAYMENT_METHOD_CHIP = 0
internal const val PAYMENT_METHOD_CONTACTLESS = 1
internal const val PAYMENT_METHOD_MAGSTRIPE = 2

internal const val ONLINE_AUTH_EVENT_SAF = 0x00D6L
internal const val ONLINE_AUTH_EVENT_SAF_TVR = 0x0095L
internal const val ONLINE_AUTH_EVENT_SAF_TSI = 0x009BL
internal const val ONLINE_AUTH_EVENT_SAF_PAN_LENGTH = 0x00D7L
internal const val ONLINE_AUTH_EVENT_SAF_LAST_4_PAN = 0x00D8L
internal const val ONLINE_AUTH_EVENT_SAF_DF_NAME = 0x0084L
internal const val ONLINE_AUTH_EVENT_SAF_APP_LABEL = 0x0050L
internal const val ONLINE_AUTH_EVENT_SAF_AED = 0x5F24L
internal const val ONLINE_AUTH_EVENT_SAF_AID_CARD = 0x004FL
internal const val ONLINE_AUTH_EVENT_SAF_AID_TERMINAL = 0x9F06L
internal const val ONLINE_AUTH_EVENT_SAF_ISSUER_CODE_INDEX = 0x9F11L
internal const val ONLINE_AUTH_EVENT_SAF_PREFERRED_NAME = 0x9F12L

internal const val ONLINE_AUTH_EVENT_CEM = 0x00CFL
internal const val ONLINE_AUTH_EVENT_CVM = 0x00C8L
internal const val ONLINE_AUTH_EVENT_KSN = 0x00CBL

/**
 * Bit masks tested against byte 1 of the INFO_TAG_HW_CAPABILITIES value. For example, 0x11 sets
 * both flags.
 */
internal const val SUPPORTS_CONTACTLESS = 1
internal const val SUPPORTS_MAGSTRIPE = 0x10

internal const val CVM_TAG = 0x08L

/**
 * Matches the default tagGroup (0xC0) that every Buffer.writeTLV* helper ORs into its tag byte.
 */
internal const val TAG_GROUP_PRIVATE = 0xC0L

/**
 * The one-byte tags carry the 0xC0 group bits (0x0c1 = 0xC0 | 1), because they are compared with
 * tlv.fullTag. The amount uses the two-byte tag 0x9F02.
 */
private const val TIPPING_EVENT_TAG_ID = 0x0c1L
private const val TIPPING_EVENT_TAG_METHOD = 0x0c2L
private const val TIPPING_EVENT_TAG_ERROR = 0x0c3L
private const val TIPPING_EVENT_TAG_SCREEN = 0x0c4L
private const val TIPPING_EVENT_TAG_STYLE = 0x0c5L
private const val TIPPING_EVENT_TAG_AMOUNT = 0x9f02L
private const val TIPPING_EVENT_TAG_OPTION_NUMBER = 0x0c6L

/**
 * Maps each supported SDK command to a frame with the given sequence number. Commands that wrap an
 * inner command delegate to it with the same seq. useDisplayPromptCommand only changes how
 * ShowRemoveCardMessage is rendered. Any other command type throws IllegalArgumentException.
 */
internal fun ReaderCommand.toCroneCommand(seq: Short, useDisplayPromptCommand: Boolean = false): CroneCommand =
    when (this) {

        is DatecsReaderCommand.StartPairing -> {
            // Start pairing and key verification share the command code and payload layout. Only
            // the leading verify flag differs, and VerifyKey sends kcv where StartPairing sends
            // key.
            val data = packStartPairing(verify = false, key = key)
            CommandBuilder(seq, COMMAND_START_PAIRING).data(data).build()
        }

        is DatecsReaderCommand.VerifyKey -> {
            val data = packStartPairing(verify = true, key = kcv)
            CommandBuilder(seq, COMMAND_START_PAIRING).data(data).build()
        }

        is DatecsReaderCommand.ShareConfirm -> {
            CommandBuilder(seq, COMMAND_CONFIRMATION_VALUE).data(confirm).build()
        }

        is DatecsReaderCommand.ShareNonce -> {
            CommandBuilder(seq, COMMAND_NONCE_VALUE).data(nonce).build()
        }

        is DatecsReaderCommand.DisplayCheckValue -> {
            CommandBuilder(seq, COMMAND_DISPLAY_CHECK_VALUE).build()
        }

        is DatecsReaderCommand.FinalizeBonding -> {
            // buildFinalizeBonding requires a 3-byte kcv, so this branch throws before building if
            // the size differs.
            val data = buildFinalizeBonding(kcv = kcv, isConfirmed = isConfirmed)
            CommandBuilder(seq, COMMAND_FINALIZE_BONDING).data(data).build()
        }

        is DatecsReaderCommand.DebugCommand -> {
            // The raw command code comes from the debug command itself. The payload is attached
            // only when data is non-null.
            CommandBuilder(seq, command).apply {
                data?.also { data(it) }
            }.build()
        }

        is ManagerReaderCommand.GetInfo -> {
            // The request carries the fixed payload from buildGetDeviceInfo, and toDeviceInfo
            // parses the reply.
            buildGetDeviceInfo(CommandBuilder(seq, COMMAND_DEVICE_INFO)).build()
        }

        is ReaderConfigurator.Command.BatchCommand -> {
            command.toCroneCommand(seq)
        }

        is DatecsUpdateDescriptorsFetcher.Command.RunCommand -> {
            command.toCroneCommand(seq)
        }

        is DatecsDescriptorsFetcherCommands.RunCommand -> {
            command.toCroneCommand(seq)
        }

        is TransactionAuthorizerReaderCommand.RunCommand -> {
            command.toCroneCommand(seq)
        }

        is RemoveCardCommand.ShowRemoveCardMessage -> if (useDisplayPromptCommand) {
            // The prompt form sends only a prompt tag for the device to render. The fallback sends
            // the message text itself, centred and wrapped by buildDisplayTextPayload.
            CommandBuilder(seq, COMMAND_DISPLAY_PROMPT).data(buildDisplayPromptPayload(displayPrompt)).build()
        } else {
            val displayTextBuffer = buildDisplayTextPayload(
                message,
                alignment = TEXT_ALIGNMENT_CENTER
            )
            CommandBuilder(seq, COMMAND_DISPLAY_TEXT).data(displayTextBuffer).build()
        }

        is TransactionsInitializer.Command.SelectExtApp -> CommandBuilder(seq, COMMAND_SELECT_APP)
            .data(byteArrayOf(appId.toByte()))
            .build()

        else -> {
            throw IllegalArgumentException("Unsupported command ${this::class.java.simpleName}")
        }
    }

/**
 * Converts an already built parametrised command. If the built buffer already carries a checksum,
 * it is wrapped unchanged. Otherwise a fresh frame is built around it with this call's seq.
 */
internal fun ParametrisedCommand.Builder.toCroneCommand(seq: Short): CroneCommand =
    if (hasChecksum) {
        CroneCommand.wrap(build())
    } else {
        val buffer = build()
        // The command code is read big-endian from the first two bytes. For example, 0x04 0x01
        // gives 0x401 (COMMAND_INIT_TX). Masking with 0xFF stops bytes ≥ 0x80 from sign-extending.
        val command = ((buffer[0].toInt() and 0xFF) shl 8) or (buffer[1].toInt() and 0xFF)
        CommandBuilder(seq, command).data(buffer, 5).build()
    }

/**
 * Folds every TLV record of a device-info reply into one DatecsDeviceInfo. A later record with the
 * same tag overwrites an earlier one. Records whose size does not match the expected size are
 * ignored. Fields that never arrive keep their defaults: null, 0, Unknown, or -1 for the SAF flag
 * and for the payment-method byte.
 */
internal fun CroneCommand.toDeviceInfo(): DatecsDeviceInfo {
    var serialNo: String? = null
    var firmware: String? = null
    var hardware: String? = null
    var hardwareModel: String? = null
    var btAddress: String? = null
    var btVer: String? = null
    var softwareCore: Long = 0
    var battery: ReaderBatteryState = ReaderBatteryState.Unknown
    var capablities: ReaderCapabilities? = null
    var sreCount = 0
    var sreSupport: Byte = -1
    var supportPaymentMethods: Byte = -1

    // Reads records until next() returns null. Matching on tag in the when and on fullTag for SAF
    // means those two checks can hit different records.
    val reader = tlvReader()
    var tlv = reader.next()
    while (tlv != null) {
        when (tlv.tag) {
            INFO_TAG_DEVICE_SERIAL_NR -> // serial number, zero-padded to 10 digits
                if (tlv.size == 4) {
                    // A 4-byte big-endian unsigned number, padded to ten digits. For example, 00
                    // 01 E2 40 gives 123456, which becomes "0000123456".
                    serialNo = (
                        ((tlv[0].toLong() and 0xFFL) shl 24) or
                            ((tlv[1].toLong() and 0xFFL) shl 16) or
                            ((tlv[2].toLong() and 0xFFL) shl 8) or
                            (tlv[3].toLong() and 0xFFL)
                        ).toString().padStart(10, '0')
            }

            INFO_TAG_SW_VERSION -> if (tlv.size == 4) {
                firmware = "${tlv[0].toInt() and 0xFF}.${tlv[1].toInt() and 0xFF}.${tlv[2].toInt() and 0xFF}.${tlv[3].toInt() and 0xFF}"
                softwareCore = (
                    ((tlv[0].toLong() and 0xFFL) shl 24) or
                        ((tlv[1].toLong() and 0xFFL) shl 16) or
                        ((tlv[2].toLong() and 0xFFL) shl 8) or
                        (tlv[3].toLong() and 0xFFL)
                    )
            }

            INFO_TAG_FW_VERSION -> if (tlv.size == 4) {
                hardware = "${tlv[0].toInt() and 0xFF}.${tlv[1].toInt() and 0xFF}.${tlv[2].toInt() and 0xFF}.${tlv[3].toInt() and 0xFF}"
            }

            INFO_TAG_BT_VERSION -> if (tlv.size == 4) {
                // A leading zero byte is omitted from the string, and the other bytes are
                // concatenated as shown.
                btVer = (if (tlv[0].toInt() != 0) (tlv[0].toInt() and 0xFF).toString() else "") +
                    (tlv[1].toInt() and 0xFF) + "." + (tlv[2].toInt() and 0xFF) +
                    (tlv[3].toInt() and 0xFF)
            }

            INFO_TAG_BATTERY_STAT -> if (tlv.size > 1) {
                // Passes whether byte 1 is non-zero and byte 0 as a signed Int. Extra bytes are
                // ignored.
                battery = ReaderBatteryState.create(tlv[1].toInt() != 0, tlv[0].toInt())
            }

            INFO_TAG_HW_CAPABILITIES -> {
                if (tlv.size > 1) {
                    // The third constructor argument is always true and the last two are always
                    // false. Only the first two are read from the capability byte.
                    capablities = ReaderCapabilities(
                        tlv[1].toInt() and SUPPORTS_MAGSTRIPE == SUPPORTS_MAGSTRIPE,
                        tlv[1].toInt() and SUPPORTS_CONTACTLESS == SUPPORTS_CONTACTLESS,
                        true,
                        false,
                        false
                    )
                }
                // Byte 2, when present, is kept raw and exposed as supportPaymentMethods. Without
                // it, the value stays -1.
                if (tlv.size >= 3) {
                    supportPaymentMethods = if (tlv.size >= 3) tlv[2] else 0
                }
            }

            INFO_TAG_HARDWARE_MODEL -> if (tlv.size > 1) {
                hardwareModel = tlv.valueAsString(Charset.forName("ASCII"))
            }

            INFO_TAG_DUKPT_KSN -> {
                // Only the length of the KSN record is kept, not its contents.
                sreCount = tlv.size
            }

            INFO_TAG_BT_ADDRESS -> if (tlv.size == 12) {
                // Twelve ASCII hex characters become a colon-separated address. For example,
                // "a1b2c3d4e5f6" becomes "A1:B2:C3:D4:E5:F6".
                btAddress = tlv.valueAsString(Charset.forName("ASCII")).uppercase().chunked(2).joinToString(":")
            }
        }

        if (tlv.fullTag == INFO_TAG_SAF_SUPPORTED && tlv.size == 2) {
            // Only the first of the two value bytes is kept.
            sreSupport = tlv[0]
        }

        tlv = reader.next()
    }

    // Software info is produced only when both the SW and FW version records were present and
    // well-formed.
    val softwareInfo = if (firmware != null && hardware != null) {
        ReaderSoftwareInfo(softwareCore, firmware, hardware, btVer)
    } else {
        null
    }

    return DatecsDeviceInfo(
        serialNo,
        capablities,
        softwareInfo,
        battery,
        sreCount,
        hardwareModel,
        supportPaymentMethods.toInt(),
        btAddress,
        sreSupport.toInt()
    )
}

/**
 * Collects payment applications from every record tagged 0x25, looking inside each one's nested
 * 0x51 entries. An entry without a usable label is dropped. Indices are assigned in discovery
 * order to labelled apps only, before the list is sorted by priority, so an index does not follow
 * the final sorted position.
 */
internal fun CroneCommand.toExtAppsList(): List<CardPaymentApp> {
    var index = 0
    // This resolves to the local generateSequence, which calls next() on the same reader until it
    // returns null.
    return generateSequence(tlvReader()) { it.next() }
        .filter { it.tag == 0x25L }
        .flatMap { group ->
            generateSequence(group.read()) { it.next() }
                .filter { it.tag == 0x51L && it.size == 6 }
                .mapNotNull {
                    // An entry without an 0x87 record keeps Int.MAX_VALUE, so it sorts after every
                    // app that has a priority.
                    var priority = Int.MAX_VALUE
                    var appLabel: TlvTag? = null
                    var preferredName: TlvTag? = null
                    var codePage: TlvTag? = null

                    generateSequence(it.read()) { reader -> reader.next() }.forEach { inner ->
                        when (inner.fullTag) {
                            0x50L -> appLabel = inner
                            0x9F12L -> preferredName = inner
                            0x9F11L -> codePage = inner
                            // Only the low four bits of the EMV application priority byte count,
                            // so 0x81 gives priority 1.
                            0x87L -> priority = inner[0].toInt() and 0xF
                        }
                    }

                    // Preferred name in the issuer code page, falling back to the ASCII application label
                    val label = codePage
                        ?.let { Charset.forName("ISO8859-${it[0]}") }
                        ?.let { charset -> preferredName?.valueAsString(charset) }
                        ?: appLabel?.valueAsString(Charset.forName("ASCII"))

                    // index++ runs only when a label exists, and only while the lazy sequence is
                    // consumed by sortedBy.
                    label?.let { name ->
                        DatecsCardPaymentApp(
                            index++,
                            name,
                            priority
                        )
                    }
                }
        }
        .sortedBy { it.priority }
        .toList()
}

/**
 * Returns the method from the first TLV tagged INFO_TAG_PAYMENT_METHOD with a one-byte value, and
 * throws on an unknown value. If no such record exists, it falls back to method, or throws
 * AssertionError when method is null.
 */
internal fun CroneCommand.toPaymentMethod(method: PaymentMethod? = null): PaymentMethod {
    val reader = tlvReader()
    var tlv = reader.next()
    while (tlv != null) {
        if (tlv.tag == INFO_TAG_PAYMENT_METHOD && tlv.size == 1) {
            return when (tlv[0]) {
                PAYMENT_METHOD_CHIP.toByte() -> PaymentMethod.Chip
                PAYMENT_METHOD_CONTACTLESS.toByte() -> PaymentMethod.Contactless
                PAYMENT_METHOD_MAGSTRIPE.toByte() -> PaymentMethod.Swipe
                else -> throw IllegalArgumentException("Unknown payment method tag 0x${tlv[0].toInt()}")
            }
        }
        tlv = reader.next()
    }

    return method ?: throw AssertionError("No payment method in command $this")
}

/**
 * Only 0, 1 and 2 map to named colours. Every other value, including negatives, gives Unknown.
 */
internal fun Int.toReaderColor(): ReaderColor =
    when (this) {
        0 -> ReaderColor.White
        1 -> ReaderColor.Black
        2 -> ReaderColor.Ocean
        else -> ReaderColor.Unknown
    }

/**
 * Uses the first record with tag CVM_TAG and size 1. An unmapped value, or no such record at all,
 * gives Cvm.Unknown rather than throwing.
 */
internal fun CroneCommand.toCvm(): Cvm {
    val reader = tlvReader()
    var tlv = reader.next()
    while (tlv != null) {
        if (tlv.tag == CVM_TAG && tlv.size == 1) {
            return when (tlv[0]) {
                1.toByte() -> Cvm.OfflinePin
                2.toByte() -> Cvm.OnlinePin
                3.toByte() -> Cvm.Signature
                4.toByte() -> Cvm.NoCvm
                5.toByte() -> Cvm.OnDevice
                else -> Cvm.Unknown
            }
        }
        tlv = reader.next()
    }

    return Cvm.Unknown
}

/**
 * tagGroup.toInt() sign-extends 0xC0 to -64, but writeByte keeps only the low 8 bits, so tag 1 is
 * written as 0xC1.
 */
internal fun Buffer.writeTLVByte(tag: Byte, value: Byte, tagGroup: Byte = 0xc0.toByte()) {
    writeByte(tag.toInt() or tagGroup.toInt())
    writeByte(1)
    writeByte(value.toInt())
}

/**
 * Writes the low 24 bits big-endian, and higher bits are dropped. For example, 0x123456 gives C?
 * 03 12 34 56.
 */
internal fun Buffer.writeTLV3Bytes(tag: Byte, value: Int, tagGroup: Byte = 0xc0.toByte()) {
    writeByte(tag.toInt() or tagGroup.toInt())
    writeByte(3)

    writeByte(value shr 16 and 0xFF)
    writeByte(value shr 8 and 0xFF)
    writeByte(value and 0xFF)
}

/**
 * Okio's writeShort writes big-endian, so 300 becomes 01 2C after the tag and the length byte 2.
 */
internal fun Buffer.writeTLVShort(tag: Byte, value: Short, tagGroup: Byte = 0xc0.toByte()) {
    writeByte(tag.toInt() or tagGroup.toInt())
    writeByte(2)
    writeShort(value.toInt())
}

/**
 * Strings are encoded as Windows-1252, the same charset the display-text builders use.
 */
internal fun Buffer.writeTLVString(tag: Byte, value: String, tagGroup: Byte = 0xc0.toByte()) {
    val bytes = value.toByteArray(Charset.forName("Windows-1252"))
    writeTLVByteArray(tag, bytes, tagGroup)
}

/**
 * The length field is a single byte written with writeByte, which keeps only the low 8 bits of
 * value.size.
 */
internal fun Buffer.writeTLVByteArray(tag: Byte, value: ByteArray, tagGroup: Byte = 0xc0.toByte()) {
    writeByte(tag.toInt() or tagGroup.toInt())
    writeByte(value.size)
    write(value)
}

/**
 * Only capture-gratuity replies are rewritten, and every other command is returned as is.
 */
internal fun CroneCommand.fixReaderResponse(): CroneCommand =
    if (command == COMMAND_CAPTURE_GRATUITY) {
        val buf = rawData()

        // Reset the status byte and recompute the trailing checksum
        buf[0] = STATUS_OK.toByte()

        // The checksum is recomputed after the status byte changes, over every byte except the
        // last one. Doing it in the other order would leave a checksum that no longer matches the
        // frame.
        buf[buf.lastIndex] = buf.calculateXorChecksum(size = buf.lastIndex)

        CroneCommand.wrap(buf)
    } else {
        this
    }

/**
 * Returns -1 when no record with tag 2 exists or when its value is not exactly 6 bytes. Only the
 * first tag-2 record is examined.
 */
internal fun CroneCommand.toGratuityAmount(): Long {
    var tick = -1L
    val reader = tlvReader()
    generateSequence { reader.next() }.find { it.tag == 2L }?.let { tlv ->
        if (tlv.size == 6) {
            // BCD encoded, two digits per byte
            var value = 0L
            for (valByte in tlv) {
                // Each byte holds two decimal digits: high nibble × 10 plus low nibble. For
                // example, 00 00 00 00 12 34 gives 12, then 1234.
                val psb = (valByte.toLong() and 0xFFL) / 16 * 10
                val sb = (valByte.toLong() and 0xFFL) % 16
                value = 100 * value + (psb + sb)
            }

            tick = value
        }
    }

    return tick
}

/**
 * Keeps the last well-formed value for each tipping tag and ignores records whose value is not one
 * byte. The final call resolves to the imported Int.toTippingEvent, not to this function. An id
 * that never arrives stays -1.
 */
internal fun CroneCommand.toTippingEvent(): TippingEvent {
    var id: Byte = -1
    var method: TippingEventTagMethod = TippingEventTagMethod.Unknown
    var error: TippingEventTagError = TippingEventTagError.Unknown
    var screen: TippingEventTagScreen = TippingEventTagScreen.Unknown
    var style: TippingEventTagStyle = TippingEventTagStyle.Unknown
    val reader = tlvReader()
    var tlv = reader.next()
    while (tlv != null) {
        when (tlv.fullTag) {
            TIPPING_EVENT_TAG_ID -> if (tlv.size == 1) id = tlv[0]
            TIPPING_EVENT_TAG_METHOD -> if (tlv.size == 1) method = tlv[0].toInt().toTippingEventTagMethod()
            TIPPING_EVENT_TAG_ERROR -> if (tlv.size == 1) error = tlv[0].toInt().toTippingEventTagError()
            TIPPING_EVENT_TAG_SCREEN -> if (tlv.size == 1) screen = tlv[0].toInt().toTippingEventTagScreen()
            TIPPING_EVENT_TAG_STYLE -> if (tlv.size == 1) style = tlv[0].toInt().toTippingEventTagStyle()
        }
        tlv = reader.next()
    }
    return id.toInt().toTippingEvent(
        error,
        style,
        method,
        screen,
    )
}

/**
 * Parses a completed-tipping reply. Amounts are 6-byte BCD under the EMV amount tag, and amount is
 * reset to 0 for each amount record, so the last valid one wins. Without any amount record the
 * result is 0, and the option number defaults to NotSelect.
 */
internal fun CroneCommand.toTippingCompletedEvent(): TippingCompletedEvent {
    var amount = 0L
    var method: TippingEventTagMethod = TippingEventTagMethod.Unknown
    var screen: TippingEventTagScreen = TippingEventTagScreen.Unknown
    var style: TippingEventTagStyle = TippingEventTagStyle.Unknown
    var optionNumber: TippingEventTagOptionNumber = TippingEventTagOptionNumber.NotSelect
    val reader = tlvReader()

    var tlv = reader.next()
    while (tlv != null) {
        when (tlv.fullTag) {
            TIPPING_EVENT_TAG_AMOUNT ->
                if (tlv.size == 6) {
                    amount = 0
                    for (valByte in tlv) {
                        val psb = (valByte.toLong() and 0xFFL) / 16 * 10
                        val sb = (valByte.toLong() and 0xFFL) % 16
                        amount = 100 * amount + (psb + sb)
                    }
                }
            TIPPING_EVENT_TAG_METHOD -> if (tlv.size == 1) method = tlv[0].toInt().toTippingEventTagMethod()
            TIPPING_EVENT_TAG_SCREEN -> if (tlv.size == 1) screen = tlv[0].toInt().toTippingEventTagScreen()
            TIPPING_EVENT_TAG_STYLE -> if (tlv.size == 1) style = tlv[0].toInt().toTippingEventTagStyle()
            TIPPING_EVENT_TAG_OPTION_NUMBER -> if (tlv.size == 1) optionNumber = tlv[0].toInt().toTippingEventTagOptionNumber()
        }
        tlv = reader.next()
    }
    return TippingCompletedEvent(
        amount,
        method,
        screen,
        style,
        optionNumber,
    )
}

/**
 * Uses the first record whose tag appears in OnlineAuthTags.getPinAttemptCount and maps its first
 * byte: 0, 1 and 2 to the named attempts, anything else to None. No matching record also gives
 * None.
 */
internal fun CroneCommand.toPinAttemptInfo(): PinAttemptInfo {
    val reader = tlvReader()
    return generateSequence { reader.next() }
        .filter { OnlineAuthTags.getPinAttemptCount.contains(it.tag) }
        .map {
            when (it[0].toInt()) {
                0 -> PinAttemptInfo.FirstAttempt
                1 -> PinAttemptInfo.Retry
                2 -> PinAttemptInfo.LastAttempt
                else -> PinAttemptInfo.None
            }
        }
        .firstOrNull() ?: PinAttemptInfo.None
}

/**
 * Skips the first three bytes of the command's byte sequence and turns each remaining byte into
 * the character with the same code, 0 to 255.
 */
internal fun CroneCommand.toBarcode(): String =
    asSequence().toList().drop(3).joinToString("") { (it.toInt() and 0xFF).toChar().toString() }

/**
 * The layout is [verify flag, 0x01, key length, key bytes…]. For example, a 16-byte key produces
 * 19 bytes. The length byte keeps only the low 8 bits of the key size.
 */
private fun packStartPairing(verify: Boolean, key: ByteArray): ByteArray = ByteArray(3 + key.size)
    .apply {
        set(0, if (verify) 0x01 else 0x00)
        set(1, 0x01)
        set(2, key.size.toByte())
        key.copyInto(this, 3)
    }

/**
 * The layout is [0x00 if confirmed else 0x12, 3, kcv…], which is always 5 bytes. 0x12 equals
 * STATUS_CHECK_VALUE_REJECTED (18).
 */
private fun buildFinalizeBonding(kcv: ByteArray, isConfirmed: Boolean): ByteArray {
    require(kcv.size == 3) { "KCV must be exact 3 bytes length" }

    return ByteArray(2 + kcv.size)
        .apply {
            set(0, if (isConfirmed) 0x00 else 0x12)
            set(1, kcv.size.toByte())

            kcv.copyInto(this, 2)
        }
}

private fun buildGetDeviceInfo(builder: CommandBuilder) = builder.data(byteArrayOf(0xc3.toByte(), 0xc2.toByte(), 0xcc.toByte(), 0xc1.toByte(), 0xc9.toByte(), 0xca.toByte(), 0xc7.toByte(), 0xc6.toByte(), 0xd5.toByte()))

/**
 * Emits TLV records C1 (clear flag), C2 (prompt tag), and optionally C3 (x) and C4 (y). Each
 * coordinate is left out when null.
 */
internal fun buildDisplayPromptPayload(
    prompt: ReaderPrompt,
    clearScreen: Boolean = true,
    x: Short? = null,
    y: Short? = null
): ByteArray {
    val buf = Buffer()
    buf.writeTLVByte(1, if (clearScreen) 1 else 0)
    buf.writeTLVByte(2, prompt.tag)

    if (x != null) {
        buf.writeTLVShort(3, x)
    }

    if (y != null) {
        buf.writeTLVShort(4, y)
    }
    return buf.readByteArray()
}

/**
 * This is a fixed binary header, not TLV: clear, alignment, width(2), font size, a zero byte,
 * y(2), x(2), and then the text. That makes a 10-byte header, with y written before x.
 */
internal fun buildDisplayTextV3Command(clearScreen: Boolean, alignment: Byte, width: Short, fontSize: Byte, y: Short, x: Short, text: String): ByteArray {
    val toGvBuffer = Buffer().use { buf ->
        buf.writeByte(if (clearScreen) { 0x01 } else { 0x00 })
        buf.writeByte(alignment.toInt())
        buf.writeShort(width.toInt())
        buf.writeByte(fontSize.toInt())
        buf.writeByte(0)
        buf.writeShort(y.toInt())
        buf.writeShort(x.toInt())
        val textBuf = text.toByteArray(Charset.forName("Windows-1252"))
        buf.write(textBuf)
        buf.readByteArray()
    }
    return toGvBuffer
}

/**
 * Builds the older text payload: a 6-byte header followed by wrapped Windows-1252 text.
 * Coordinates are single bytes. When not given, x is 0 and y centres the wrapped text vertically.
 */
internal fun buildDisplayTextPayload(
    input: String,
    clear: Boolean = true,
    alignment: Byte = TEXT_ALIGNMENT_LEFT,
    size: Byte = TEXT_SIZE_SMALL,
    xCoordinate: Byte? = null,
    yCoordinate: Byte? = null
): ByteArray {

    // Any size other than small or large throws AssertionError before any payload is built.
    val lineHeight =
        when (size) {
            TEXT_SIZE_SMALL -> SMALL_FONT_HEIGHT
            TEXT_SIZE_LARGE -> LARGE_FONT_HEIGHT
            else -> throw AssertionError("Unknown text size")
        }

    val (preparedText, numLines) = prepareText(input, MAX_CHARS_IN_LINE)
    // The text is centred within the 32-unit screen height. For example, two small lines give (32
    // − 16) / 2 = 8, and one large line also gives 8.
    val yOffset = (SCREEN_HEIGHT - (numLines * lineHeight)) / 2
    val textBuf = preparedText.toByteArray(Charset.forName("Windows-1252"))
    val payload = ByteArray(textBuf.size + 6)

    payload[0] = if (clear) 0x01 else 0x00
    payload[1] = alignment
    payload[2] = size
    payload[3] = 0
    // An explicit yCoordinate replaces the centred offset, and an explicit xCoordinate replaces
    // the default 0.
    payload[4] = yCoordinate ?: yOffset.toByte()
    payload[5] = xCoordinate ?: 0
    textBuf.copyInto(payload, 6)
    return payload
}

/**
 * The setting builders here each emit one or two C-group TLV records, auto-off and volume as a
 * single record.
 */
internal fun buildSetAutoOffTime(offTimeSeconds: Short): ByteArray = Buffer().use { buf ->
    buf.writeTLVShort(1, offTimeSeconds)
    buf.readByteArray()
}

internal fun buildSetBrightnessCommand(brightness: Byte): ByteArray = Buffer().use { buf ->
    buf.writeTLVByte(1, brightness)
    buf.readByteArray()
}

/**
 * The dim value is written as a one-byte C1 record and the dim time as a two-byte C2 record.
 */
internal fun buildSetDimming(dimVal: Byte, dimTimeSeconds: Short): ByteArray = Buffer().use { buf ->
    buf.writeTLVByte(1, dimVal)
    buf.writeTLVShort(2, dimTimeSeconds)
    buf.readByteArray()
}

internal fun buildSetVolumeCommand(volume: Byte): ByteArray = Buffer().use { buf ->
    buf.writeTLVByte(1, volume)
    buf.readByteArray()
}

/**
 * Emits records C1 to CB in ascending tag order. x, y, background and primary text are always
 * present, and each optional attribute is written only when non-null. Colours are 24-bit values.
 */
internal fun buildDisplayButtonCommand(
    x: Short,
    y: Short,
    backgroundImage: Byte,
    primaryText: String,
    primaryTextColor: Int? = null,
    primaryTextSize: Byte? = null,
    primaryTextStyle: Byte? = null,
    secondaryText: String? = null,
    secondaryTextColor: Int? = null,
    secondaryTextSize: Byte? = null,
    secondaryTextStyle: Byte? = null,
): ByteArray = Buffer().use { buf ->

    buf.writeTLVShort(1, x)
    buf.writeTLVShort(2, y)
    buf.writeTLVByte(3, backgroundImage)
    buf.writeTLVString(4, primaryText)

    if (primaryTextColor != null) {
        buf.writeTLV3Bytes(5, primaryTextColor)
    }

    if (primaryTextSize != null) {
        buf.writeTLVByte(6, primaryTextSize)
    }

    if (primaryTextStyle != null) {
        buf.writeTLVByte(7, primaryTextStyle)
    }

    if (secondaryText != null) {
        buf.writeTLVString(8, secondaryText)
    }

    if (secondaryTextColor != null) {
        buf.writeTLV3Bytes(9, secondaryTextColor)
    }

    if (secondaryTextSize != null) {
        buf.writeTLVByte(10, secondaryTextSize)
    }

    if (secondaryTextStyle != null) {
        buf.writeTLVByte(11, secondaryTextStyle)
    }

    buf.readByteArray()
}

/**
 * Size and position (C1 to C4) are always written. Records C5 to CB follow in tag order, only for
 * non-null arguments.
 */
internal fun buildDisplayInputFieldCommand(
    width: Short,
    height: Short,
    x: Short,
    y: Short,
    placeHolder: String? = null,
    currentValue: String? = null,
    horizontalAlignment: Byte? = null,
    verticalAlignment: Byte? = null,
    fontSize: Byte? = null,
    textAlignment: Byte? = null,
    textColor: Int? = null,
): ByteArray = Buffer().use { buf ->
    buf.writeTLVShort(1, width)
    buf.writeTLVShort(2, height)
    buf.writeTLVShort(3, x)
    buf.writeTLVShort(4, y)

    if (placeHolder != null) {
        buf.writeTLVString(5, placeHolder)
    }

    if (currentValue != null) {
        buf.writeTLVString(6, currentValue)
    }

    if (horizontalAlignment != null) {
        buf.writeTLVByte(7, horizontalAlignment)
    }

    if (verticalAlignment != null) {
        buf.writeTLVByte(8, verticalAlignment)
    }

    if (fontSize != null) {
        buf.writeTLVByte(9, fontSize)
    }

    if (textAlignment != null) {
        buf.writeTLVByte(10, textAlignment)
    }

    if (textColor != null) {
        buf.writeTLV3Bytes(11, textColor)
    }

    buf.readByteArray()
}

/**
 * Geometry and radius are mandatory. Fill and stroke colours are written as 3-byte records only
 * when supplied.
 */
internal fun buildDisplayRectangleCommand(
    width: Short,
    height: Short,
    x: Short,
    y: Short,
    radius: Byte,
    fillColor: Int? = null,
    strokeColor: Int? = null,
): ByteArray = Buffer().use { buf ->

    buf.writeTLVShort(1, width)
    buf.writeTLVShort(2, height)
    buf.writeTLVShort(3, x)
    buf.writeTLVShort(4, y)
    buf.writeTLVByte(5, radius)

    if (fillColor != null) {
        buf.writeTLV3Bytes(6, fillColor)
    }

    if (strokeColor != null) {
        buf.writeTLV3Bytes(7, strokeColor)
    }

    buf.readByteArray()
}

/**
 * The screen name goes in C1, followed by one C2 record per parameter in list order. An empty list
 * produces only the name record.
 */
internal fun buildDisplayScreenCommand(screenName: String, parameters: List<ScreenDynamicParameter> = emptyList()): ByteArray = Buffer().use { buf ->
    buf.writeTLVString(1, screenName)
    parameters.forEach { parameter ->
        buf.writeTLVByteArray(2, parameter.toByteArray())
    }
    buf.readByteArray()
}

/**
 * The six image bytes are always written as C1 to C6. The background image and the 24-bit
 * background colour are appended only when given.
 */
internal fun buildDisplayStatusBarCommand(
    batteryEmptyImage: Byte,
    batteryBarImage: Byte,
    chargingImage: Byte,
    bluetoothImage: Byte,
    usbImage: Byte,
    wifiImage: Byte,
    backgroundImage: Byte? = null,
    backgroundColor: Int? = null,
): ByteArray = Buffer().use { buf ->
    buf.writeTLVByte(1, batteryEmptyImage)
    buf.writeTLVByte(2, batteryBarImage)
    buf.writeTLVByte(3, chargingImage)
    buf.writeTLVByte(4, bluetoothImage)
    buf.writeTLVByte(5, usbImage)
    buf.writeTLVByte(6, wifiImage)

    if (backgroundImage != null) {
        buf.writeTLVByte(7, backgroundImage)
    }

    if (backgroundColor != null) {
        buf.writeTLV3Bytes(8, backgroundColor)
    }

    buf.readByteArray()
}

/**
 * textSize is written as a 3-byte record, the same as textColor, not as a single byte.
 */
internal fun buildDisplayToggleCommand(
    x: Short,
    y: Short,
    backgroundImageFirstOption: Byte,
    backgroundImageSecondOption: Byte,
    textColor: Int? = null,
    textSize: Int? = null
): ByteArray = Buffer().use { buf ->
    buf.writeTLVShort(1, x)
    buf.writeTLVShort(2, y)
    buf.writeTLVByte(3, backgroundImageFirstOption)
    buf.writeTLVByte(4, backgroundImageSecondOption)

    if (textColor != null) {
        buf.writeTLV3Bytes(5, textColor)
    }

    if (textSize != null) {
        buf.writeTLV3Bytes(6, textSize)
    }

    buf.readByteArray()
}

/**
 * Counts display lines, breaking on '\n' and after every maxCharsInLine characters. For example,
 * with a maximum of 20, "abc\ndef" gives 2, "abc\n" gives 1, and 25 characters with no newline
 * give 2.
 */
private fun String.countLines(maxCharsInLine: Int): Int {
    var i = 0
    var charCount = 0
    var lineCount = 0
    while (i < length) {
        val end = when {
            get(i) == '\n' -> true.also { charCount = 0 }
            // The character that overflows the line starts the next line, so the count restarts at
            // 1, not 0.
            charCount == maxCharsInLine -> true.also { charCount = 1 }
            else -> false.also { ++charCount }
        }
        if (end) ++lineCount
        ++i
    }

    // A partly filled last line counts as a line, and an empty string gives 0.
    return if (charCount > 0) lineCount + 1 else lineCount
}

/**
 * Text that fits, or has no space to break on, is only counted. Otherwise, spaces are replaced by
 * '\n' inside a copy of the same length, so indices into input stay valid. For example, with a
 * maximum of 10, "hello world again" becomes "hello\nworld\nagain" with 3 lines.
 */
internal fun prepareText(input: String, maxCharsInLine: Int): PrepareTextResult =
    if (input.length > maxCharsInLine && input.contains(' ')) {
        // Split long strings into multiple lines on white space char positions
        with(StringBuilder(input)) {
            var selectedStartIndex = 0
            // Scans windows of maxCharsInLine characters. sourceReadIndex is the last index that
            // can still end the current line.
            var sourceReadIndex = maxCharsInLine - 1
            while (sourceReadIndex + 1 < input.length) {

                var selectedEndIndex = sourceReadIndex

                // Walks backwards to the nearest space or existing newline inside the window. An
                // existing '\n' also counts as a break point.
                while (selectedEndIndex >= selectedStartIndex && input[selectedEndIndex] != ' ' && input[selectedEndIndex] != '\n') --selectedEndIndex

                // A word longer than the window has no break point, so it stays whole and the next
                // window starts just after the current one.
                if (selectedEndIndex >= selectedStartIndex) {
                    replace(selectedEndIndex, selectedEndIndex + 1, "\n")
                    sourceReadIndex = selectedEndIndex
                }

                selectedStartIndex = sourceReadIndex + 1
                sourceReadIndex += maxCharsInLine
            }
            val preparedText = toString()
            PrepareTextResult(preparedText, preparedText.countLines(maxCharsInLine))
        }
    } else {
        PrepareTextResult(input, input.countLines(maxCharsInLine))
    }

/**
 * Display units used by buildDisplayTextPayload for line heights and the vertical centring.
 */
private const val SMALL_FONT_HEIGHT = 8
private const val LARGE_FONT_HEIGHT = 16
private const val SCREEN_HEIGHT = 32

// Sequence of values produced by applying block to context until it returns null
internal fun <R, T : Any> generateSequence(context: R, block: (R) -> T?): Sequence<T> =
    kotlin.sequences.generateSequence { block(context) }
