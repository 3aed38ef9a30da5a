/*
 * Turns TLV-encoded reader responses into offline receipt fields. toOfflineReceiptData scans the
 * top-level tags of a raw response and keeps the one-byte CF and C8 values and the nested D6
 * block. It hands that block to parseD6, which walks the inner tags to collect hex strings, the
 * inputs for the application name and the aid used for the card type. Small decoders map single
 * bytes to entry-mode and verification enums and BCD bytes to the last four PAN digits, giving
 * null for anything unrecognised. toKsn separately pulls the first usable CB value from a command.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.offline

import com.torlatro.sdk.feature.cardreader.payment.offline.receipt.OfflineReceiptData
import com.torlatro.sdk.feature.cardreader.payment.offline.receipt.OfflineReceiptData.CardVerificationMethod
import com.torlatro.sdk.feature.cardreader.payment.offline.receipt.OfflineReceiptData.PaymentEntryMode
import com.torlatro.sdk.feature.cardreader.payment.offline.receipt.OnlineAuthEventSafData
import com.torlatro.sdk.feature.cardreader.readers.TlvReader
import com.torlatro.sdk.feature.cardreader.readers.TlvTag
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.io.toHexString
import java.io.IOException
import okio.ByteString.Companion.toByteString

/**
 * Returns the first 0xCB value longer than one byte. A missing or one-byte CB tag gives an empty
 * array, not null, so callers must check the size.
 */
@Throws(IOException::class)
fun CroneCommand.toKsn(): ByteArray {
    val reader = tlvReader()
    var tag: TlvTag? = reader.next()
    while (tag != null) {
        if (tag.fullTag == 0xCBL && tag.size > 1) return tag.copyOfRange()
        tag = reader.next()
    }

    return byteArrayOf()
}

/**
 * Each slot keeps the last matching tag, so a repeated tag overwrites an earlier one. CF and C8
 * count only at exactly one byte, while D6 is taken at any size. When D6 is absent, every field
 * derived from it stays null.
 */
fun ByteArray.toOfflineReceiptData(): OfflineReceiptData {
    val reader = CroneCommand.wrap(this).tlvReader()
    var bCem: ByteArray? = null
    var bCvm: ByteArray? = null
    var bOnlineAuth: ByteArray? = null

    var tag: TlvTag? = reader.next()
    while (tag != null) {
        when {
            tag.fullTag == 0xCF.toLong() && tag.size == 1 -> bCem = tag.copyOfRange()
            tag.fullTag == 0xC8.toLong() && tag.size == 1 -> bCvm = tag.copyOfRange()
            tag.fullTag == 0xD6.toLong() -> bOnlineAuth = tag.copyOfRange()
        }
        tag = reader.next()
    }

    // Any IOException thrown by parseD6 on this payload propagates out of toOfflineReceiptData.
    val onlineAuthData = bOnlineAuth?.parseD6()

    return OfflineReceiptData(
        cem = bCem?.toCEM(),
        cvm = bCvm?.toCVM(),
        cardType = onlineAuthData?.cardType,
        applicationName = onlineAuthData?.applicationName,
        aid = onlineAuthData?.aid,
        tsi = onlineAuthData?.tsi,
        tvr = onlineAuthData?.tvr,
        maskPan = onlineAuthData?.maskPan,
        aed = onlineAuthData?.aed,
    )
}

/**
 * Later duplicates of a tag overwrite earlier ones. Most values become hex strings, but the three
 * name-related tags stay raw bytes for ApplicationNameParser.
 */
@Throws(IOException::class)
fun ByteArray.parseD6(): OnlineAuthEventSafData {
    val reader = TlvReader.create(this)
    var aid: String? = null
    var dedicatedFileName: String? = null
    var aidTerminal: String? = null
    var issuerCodeTableIndex: ByteArray? = null
    var applicationPrefferedName: ByteArray? = null
    var applicationLabel: ByteArray? = null
    var tsi: String? = null
    var tvr: String? = null
    var maskedPan: String? = null
    var panSequenceNumber: Int? = null
    var aed: String? = null

    var entry: TlvTag? = reader.next()
    while (entry != null) {
        when {
            entry.fullTag == 0x9B.toLong() -> tsi = entry.copyOfRange().toHexString()
            entry.fullTag == 0x95.toLong() -> tvr = entry.copyOfRange().toHexString()
            entry.fullTag == 0x84.toLong() -> aid = entry.copyOfRange().toHexString()
            entry.fullTag == 0x4F.toLong() -> dedicatedFileName = entry.copyOfRange().toHexString()
            entry.fullTag == 0x9F06.toLong() -> aidTerminal = entry.copyOfRange().toHexString()
            entry.fullTag == 0x9F11.toLong() -> issuerCodeTableIndex = entry.copyOfRange()
            entry.fullTag == 0x9F12.toLong() -> applicationPrefferedName = entry.copyOfRange()
            entry.fullTag == 0x50.toLong() -> applicationLabel = entry.copyOfRange()
            // Only a 2-byte D8 is used: two BCD bytes give four hex digits, so 0x12 0x34 becomes
            // "1234".
            entry.fullTag == 0xD8.toLong() -> if (entry.size == 2) maskedPan = entry.copyOfRange().toLast4Pan()
            // toInt keeps the byte's sign, so values from 0x80 up turn negative; for example, 0x90
            // gives -112.
            entry.fullTag == 0xD7.toLong() -> if (entry.size == 1) panSequenceNumber = entry.copyOfRange().getOrNull(0)?.toInt()
            entry.fullTag == 0x5F24.toLong() -> aed = entry.copyOfRange().toHexString()
        }
        entry = reader.next()
    }
    // The aid falls back in this order: a non-empty 84 value, then a non-empty 9F06 value, then
    // the 4F value, which may itself be null or empty. CardTypeParser receives the chosen aid, so
    // this fallback also decides the card type.
    if (aid.isNullOrEmpty()) {
        aid = aidTerminal.takeUnless { it.isNullOrEmpty() } ?: dedicatedFileName
    }

    return OnlineAuthEventSafData(
        aid,
        tsi = tsi,
        tvr = tvr,
        applicationName = ApplicationNameParser.parse(
            issuerCodeTableIndex,
            applicationPrefferedName,
            applicationLabel
        ),
        last4Pan = maskedPan,
        panLength = panSequenceNumber,
        cardType = CardTypeParser.parse(aid),
        aed = aed,
    )
}

/*
 * Last 4 PAN digits, BCD-encoded; null unless they read as exactly 4 decimal digits.
 */
fun ByteArray.toLast4Pan(): String? {
    // hex() yields lowercase letters for nibbles above 9, so 0x1A 0x34 gives "1a34", which fails
    // isDigit and returns null. The length check also rejects any input that is not exactly 2
    // bytes.
    val last4 = toByteString().hex()
    return last4.takeIf { it.all(Char::isDigit) && it.length == 4 }
}

/**
 * Only the first byte counts; an empty array or a value outside 0 to 2 gives null.
 */
fun ByteArray.toCEM() = when (getOrNull(0)) {
    0x00.toByte() -> PaymentEntryMode.CHIP
    0x01.toByte() -> PaymentEntryMode.CONTACTLESS
    0x02.toByte() -> PaymentEntryMode.SWIPE
    else -> null
}

/**
 * Values 1 to 5 map to a method; 0, anything above 5 and an empty array give null.
 */
fun ByteArray.toCVM() = when (getOrNull(0)) {
    0x01.toByte() -> CardVerificationMethod.OFFLINE_PIN
    0x02.toByte() -> CardVerificationMethod.ONLINE_PIN
    0x03.toByte() -> CardVerificationMethod.SIGNATURE
    0x04.toByte() -> CardVerificationMethod.NO_CVM
    0x05.toByte() -> CardVerificationMethod.ON_DEVICE
    else -> null
}
