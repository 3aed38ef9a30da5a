/*
 * Defines the JSON key names and fixed values used in the SDK's network messages, plus JSONObject
 * extensions that write common blocks into an outgoing object. The extensions change the receiver
 * in place and return nothing, so a caller builds one object and applies several of them in turn.
 * Device, app and location data go in through putOpt, which drops any pair whose value is null,
 * while byte buffers become hex strings before they are stored. Several public keys share a string
 * value, such as OFFLINE and AVAILABLE, so writing both into one object makes the second overwrite
 * the first.
 */
package com.torlatro.sdk.commons.network

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.io.toHexString
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import org.json.JSONArray
import org.json.JSONObject

const val KEY_APPLICATION_NAME = "APPLICATION_NAME"

const val KEY_APPLICATION_IDENTIFIER = "APPLICATION_IDENTIFIER"

const val KEY_CARDHOLDER_NAME = "CARDHOLDER_NAME"

const val KEY_CARD_LAST_DIGITS = "CARD_LAST_DIGITS"

const val KEY_CARD_ISSUING_BANK = "CARD_ISSUING_BANK"

const val KEY_CARD_HASH = "CARD_HASH"

const val KEY_CARD_PAYMENT_UUID = "CARD_PAYMENT_UUID"

const val KEY_AUTHORIZATION_CODE = "AUTHORIZATION_CODE"

const val KEY_CARDHOLDER_VERIFICATION_METHOD = "CARDHOLDER_VERIFICATION_METHOD"

const val KEY_CVM = "CVM"

const val KEY_TSI = "TSI"

const val KEY_TVR = "TVR"

const val KEY_MASKED_PAN = "MASKED_PAN"

const val KEY_CARD_PAYMENT_ENTRY_MODE = "CARD_PAYMENT_ENTRY_MODE"

const val KEY_CARD_TYPE = "CARD_TYPE"

const val KEY_REFUND_AMOUNT = "REFUND_AMOUNT"

/**
 * Only the value reaches the wire, so this writes the bare RESULT key, despite the refund in its
 * name.
 */
const val KEY_REFUND_RESULT = "RESULT"

const val KEY_REVERSAL_REASON = "REVERSAL_REASON"

const val KEY_REFERENCE_NUMBER = "REFERENCE_NUMBER"

const val KEY_PAYEE_PRICING_TIER_ID = "PAYEE_PRICING_TIER_ID"

const val KEY_CONVERSATION_CONTEXT = "CONVERSATION_CONTEXT"

const val KEY_ACCOUNT_TYPE_SELECTION = "ACCOUNT_TYPE_SELECTION"

const val KEY_MAX_OFFLINE_SECONDS = "MAX_OFFLINE_SECONDS"

/**
 * The name and the value differ: the key that is sent is MAX_LAST_CONFIG_SECONDS, with no OFFLINE
 * in it.
 */
const val KEY_MAX_OFFLINE_LAST_CONFIG_SECONDS = "MAX_LAST_CONFIG_SECONDS"

const val KEY_RETENTION_SECONDS = "RETENTION_SECONDS"

/**
 * Has the same string as KEY_READER_OFFLINE_CONFIG below, so either constant reads or writes the
 * same field.
 */
const val KEY_OFFLINE_CONFIG = "OFFLINE"

const val KEY_SUPPORTS_STORE_AND_FORWARD = "SUPPORTS_STORE_AND_FORWARD"

const val KEY_CARD_INFO_KSN = "KSN"

const val KEY_SWIPE_DATA = "SWIPE_DATA"

const val KEY_PIN_BYPASS_SUPPORT = "SUPPORTS_PIN_BYPASS"

/**
 * Lowercase, unlike most keys here; JSON keys are case sensitive, so it must match exactly.
 */
const val KEY_NEW_CURRENCY = "currency"

const val KEY_SIGNATURE_OPTIONAL = "SIGNATURE_OPTIONAL"

const val KEY_SIGNATURE_REQUIRED = "SIGNATURE_REQUIRED"

const val KEY_SIGNATURE_PERMISSIVE = "SIGNATURE_PERMISSIVE"

const val KEY_SIGNATURE_SKIPPED = "SIGNATURE_SKIPPED"

const val KEY_SIGNATURE_POINTS = "SIGNATURE_POINTS"

const val KEY_MX_FIID = "MX_FIID"

const val KEY_MX_PAYMENT_METHOD = "MX_PAYMENT_METHOD"

const val KEY_MX_CARD_TYPE = "MX_CARD_TYPE"

const val KEY_ACCOUNT_TYPE = "ACCOUNT_TYPE"

const val ACCOUNT_TYPE_CREDIT = "CREDIT"

const val ACCOUNT_TYPE_DEBIT = "DEBIT"

const val KEY_RESPONSE_CODE = "RESPONSE_CODE"

const val KEY_ERROR_MESSAGE_TITLE_TEXT_KEY = "ERROR_MESSAGE_TITLE_TEXT_KEY"

const val KEY_ERROR_MESSAGE_BODY_TEXT_KEY = "ERROR_MESSAGE_BODY_TEXT_KEY"

const val KEY_DECLINED_SCA = "DECLINED_SCA"

const val KEY_CONTACTLESS_TOO_MANY_CONSECUTIVE_TX = "CONTACTLESS_TOO_MANY_CONSECUTIVE_TX"

/**
 * Each of the four reader keys below starts with this string, so a prefix check on it matches all
 * of them.
 */
const val KEY_DATECS_READER_PREFIX = "DATECS_DEVICE"

const val KEY_DATECS_READER_V1 = "DATECS_DEVICE_1"

const val KEY_DATECS_READER_V2 = "DATECS_DEVICE_2"

const val KEY_DATECS_READER_V3 = "DATECS_DEVICE_3"

const val KEY_DATECS_TERMINAL_TOUCH_1 = "DATECS_DEVICE_TOUCH_1"

const val KEY_COMMANDS = "EMV_COMMANDS"

const val KEY_COMMAND = "EMV_COMMAND"

const val KEY_APP_COMMAND = "APP_COMMAND"

const val KEY_NAMED_COMMAND_COMMANDS = "COMMANDS"

const val KEY_RESPONSE_PAYLOADS = "RESPONSE_PAYLOADS"

const val KEY_RESPONSE_PAYLOAD = "RESPONSE_PAYLOAD"

const val KEY_PAYLOAD = "PAYLOAD"

const val KEY_NAMED_COMMAND_BLOCKS = "NAMED_COMMAND_BLOCKS"

const val KEY_EMV_PROTOCOL_STATE = "EMV_PROTOCOL_STATE"

const val KEY_EMV_CONVERSATION_RESULT = "EMV_CONVERSATION_RESULT"

const val EMV_STATE_READY_TO_ISSUE_COMMAND = "READY_TO_ISSUE_COMMAND"

const val EMV_STATE_ISSUE_READER_COMMAND = "ISSUE_READER_COMMAND"

const val EMV_STATE_ISSUE_APP_COMMAND = "ISSUE_APP_COMMAND"

const val EMV_STATE_RESPONSE_FROM_READER = "RESPONSE_FROM_READER"

const val EMV_STATE_COMMUNICATION_FINISHED = "COMMUNICATION_FINISHED"

const val EMV_STATE_ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED = "ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED"

const val EMV_RESULT_TRANSACTION_APPROVED = "TRANSACTION_APPROVED"

const val NAMED_COMMAND_INIT_TRANSACTION = "INIT_TRANSACTION"

const val NAMED_COMMAND_INIT_TRANSACTION_GRATUITY = "INIT_TRANSACTION_GRATUITY"

const val NAMED_COMMAND_CONFIGURATION = "CONFIGURATION"

const val NAMED_COMMAND_FETCH_DESCRIPTORS = "DESCRIPTORS_RESPONSE"

const val NAMED_COMMAND_SOFTWARE_UPDATE = "SOFTWARE_UPDATE"

const val NAMED_COMMAND_RESET_DEVICE = "RESET_DEVICE"

/**
 * An alias of the named-command string, so this key and the command name can never drift apart.
 */
const val KEY_DESCRIPTORS_RESPONSE = NAMED_COMMAND_FETCH_DESCRIPTORS

const val NAMED_COMMAND_CAPTURE_GRATUITY = "CAPTURE_GRATUITY"

const val NAMED_COMMAND_CAPTURE_GRATUITY_V2 = "CAPTURE_GRATUITY_V2"

const val PREDEFINED_PERCENTAGES = "PREDEFINED_PERCENTAGES"

const val NAMED_COMMAND_INIT_GRATUITY_V3 = "INIT_GRATUITY_V3"

const val KEY_REFERENCES = "REFERENCES"

const val KEY_PAYMENT_AMOUNT = "AMOUNT"

const val KEY_EMV_PROTOCOL_FEATURES = "EMV_PROTOCOL_FEATURES"

/**
 * This group and the references group further down use camelCase keys, unlike the upper snake case
 * keys above.
 */
const val KEY_CARD_PAYMENT_INFO_AMOUNT = "amount"

const val KEY_CARD_PAYMENT_INFO_CARD_LAST_4_DIGITS = "panLastDigits"

const val KEY_CARD_PAYMENT_INFO_APPLICATION_NAME = "applicationName"

const val KEY_CARD_PAYMENT_INFO_CARD_PAYMENT_UUID = "cardPaymentUUID"

const val KEY_CARD_PAYMENT_INFO_DATE = "date"

const val KEY_CARD_PAYMENT_INFO_ENTRY_MODE = "cardPaymentEntryMode"

const val KEY_CARD_PAYMENT_INFO_IS_REFUNDABLE = "isRefundable"

const val KEY_CARD_PAYMENT_INFO_CARD_TYPE = "cardType"

const val KEY_CARD_PAYMENT_INFO_TOTAL_FEES = "totalFees"

const val KEY_CARD_PAYMENT_INFO_CARD_TRANSACTION_ID = "transactionId"

const val KEY_CARD_PAYMENT_INFO_REFERENCE_NUMBER = "referenceNumber"

const val KEY_LAST_RECEIPT_EMAIL = "LAST_RECEIPT_EMAIL"

const val KEY_LAST_RECEIPT_PHONE_NUMBER = "LAST_RECEIPT_PHONE_NUMBER"

const val KEY_LAST_RECEIPT_COUNTRY_CODE = "LAST_RECEIPT_COUNTRY_CODE"

const val KEY_COTS_ID = "COTS_ID"

const val KEY_PIN_BLOCK = "PIN_BLOCK"

const val KEY_PIN_BLOCK_KSN = "PIN_BLOCK_KSN"

const val KEY_TIMEZONE_OFFSET = "TRANSACTION_TIME_GMT_OFFSET"

/**
 * Stores the bytes as a single string from toHexString, and any earlier value under the key is
 * replaced.
 */
fun JSONObject.putBuffer(key: String, value: ByteArray) {
    put(key, value.toHexString())
}

/**
 * Folds the buffers into a fresh JSONArray, one hex string per buffer in list order. For example,
 * two buffers give a two-element array, and an empty list stores an empty array.
 */
fun JSONObject.putBuffer(key: String, value: List<ByteArray>) {
    put(key, value.fold(JSONArray()) { acc, value -> acc.put(value.toHexString()) })
}

/**
 * Declared infix, so it is called as json putLastLocation location. A null location writes nothing
 * and leaves any earlier gpsCoordinates value in place, because putOpt skips null values.
 */
infix fun JSONObject.putLastLocation(location: LocationData?) {
    putOpt(
        KEY_GPS_COORDINATES,
        location?.toJSON()
    )
}

infix fun JSONObject.putPlatformInfo(platformInfo: PlatformInfo) {
    // The platform is always the fixed ANDROID value; each of the fields after it is skipped when
    // null.
    putOpt(KEY_DEVICE_PLATFORM, ANDROID_DEVICE_PLATFORM_ID)
    putOpt(KEY_DEVICE_NAME, platformInfo.deviceName)
    putOpt(KEY_DEVICE_MODEL, platformInfo.deviceModelBrand)
    putOpt(KEY_DEVICE_LOCALE, platformInfo.deviceLocale)
    // deviceLocale is written a second time here, so the device locale and the app language always
    // carry the same value.
    putOpt(KEY_APP_LANGUAGE, platformInfo.deviceLocale)
}

/**
 * Infix like the others. The app id, SDK version and device id are each skipped when null, under
 * keys kept private below.
 */
infix fun JSONObject.putSdkInfo(appInfo: AppInfo) {
    putOpt(KEY_APP_ID, appInfo.appId)
    putOpt(KEY_SDK_VERSION, appInfo.sdkVersion)
    putOpt(KEY_UNIQUE_DEVICE_ID, appInfo.deviceId)
}

private const val KEY_NEW_LATITUDE = "latitude"

private const val KEY_NEW_LONGITUDE = "longitude"

private const val ANDROID_DEVICE_PLATFORM_ID = "ANDROID"

private const val KEY_GPS_COORDINATES = "gpsCoordinates"

private const val KEY_DEVICE_PLATFORM = "DEVICE_PLATFORM"

private const val KEY_DEVICE_LOCALE = "DEVICE_LOCALE"

private const val KEY_DEVICE_MODEL = "DEVICE_MODEL"

private const val KEY_DEVICE_NAME = "DEVICE_NAME"

private const val KEY_APP_LANGUAGE = "APP_LANGUAGE"

private const val KEY_APP_ID = "APP_ID"

/**
 * The key that is sent carries a V2 suffix, which the constant's name lacks.
 */
private const val KEY_SDK_VERSION = "SDK_VERSION_V2"

private const val KEY_UNIQUE_DEVICE_ID = "UNIQUE_DEVICE_ID"

const val KEY_READER_SERIAL_NUMBER = "READER_SERIAL_NUMBER"

const val KEY_READER_IDENTIFIER = "READER_IDENTIFIER"

internal const val KEY_READER_CONNECTION_TYPE = "READER_CONNECTION_TYPE"

private const val KEY_APP_VERSION = "APP_VERSION"

private const val KEY_ACCURACY_METERS = "accuracyMeters"

/**
 * Builds the nested gpsCoordinates object with longitude, latitude and accuracy under lowercase
 * keys; only putLastLocation uses it.
 */
private fun LocationData.toJSON() = JSONObject().apply {
    putOpt(KEY_NEW_LONGITUDE, longitude)
    putOpt(KEY_NEW_LATITUDE, latitude)
    putOpt(KEY_ACCURACY_METERS, accuracy)
}

/**
 * Distinct from KEY_NR_OF_INSTALLMENTS below: the two strings differ by OF, so they name separate
 * fields.
 */
const val KEY_NR_INSTALLMENTS = "NR_INSTALLMENTS"

const val KEY_INSTALLMENT_CONFIG = "INSTALLMENT_CONFIG"

const val KEY_INSTALLMENT_OPTIONS = "OPTIONS"

const val KEY_NR_OF_INSTALLMENTS = "NR_OF_INSTALLMENTS"

const val KEY_INSTALLMENT_AMOUNT = "INSTALLMENT_AMOUNT"

const val KEY_INSTALLMENT_MIN_AMOUNT = "MIN_AMOUNT"

const val KEY_FILE_WRITE_CHUNK_SIZE = "FILE_WRITE_CHUNK_SIZE"

const val KEY_SOFTWARE_UPDATE = "READER_SOFTWARE_UPDATE"

const val KEY_READER_GRATUITY_CONFIG = "GRATUITY"

const val ONLINE_HOST_REQUEST_MESSAGE_MAC = "ONLINE_HOST_REQUEST_MESSAGE_MAC"

const val KEY_REFERENCES_READER_SOFTWARE_VERSION = "readerSwVersion"

const val KEY_REFERENCES_API_REFERENCE = "apiReference"

const val KEY_REFERENCES_LOCAL_TRANSACTION_UUID = "localUUID"

const val KEY_REFERENCES_GRATUTITY_AMOUNT = "gratuityAmount"

const val KEY_REFERENCES_PAYPAL_PARTNER_ATTRIBUTION_ID = "paypalPartnerAttributionId"
const val KEY_REFERENCES_PAYPAL_CLIENT_METADATA_ID = "magnesPaypalClientMetaDataId"

/**
 * Has the same AVAILABLE string as KEY_READER_OFFLINE_AVAILABLE, so the two can only be told apart
 * by the object that holds them.
 */
const val KEY_READER_GRATUITY_CONFIG_AVAILABLE = "AVAILABLE"

const val KEY_READER_GRATUITY_CONFIG_ALLOW_CENTS = "ALLOW_CENTS"

const val KEY_READER_GRATUITY_CONFIG_MIN_PA_VERSION = "MIN_PA_VERSION"

const val KEY_READER_GRATUITY_CONFIG_CURRENCY_EXPONENT = "CURRENCY_EXPONENT"

/**
 * An alias of PREDEFINED_PERCENTAGES, so both names produce one and the same key.
 */
const val KEY_READER_GRATUITY_CONFIG_PREDEFINED_PERCENTAGES = PREDEFINED_PERCENTAGES

const val KEY_READER_GRATUITY_CONFIG_TYPES = "TYPES"

const val KEY_READER_GRATUITY_CONFIG_TYPE = "TYPE"

/**
 * Has the same string as KEY_OFFLINE_CONFIG above.
 */
const val KEY_READER_OFFLINE_CONFIG = "OFFLINE"

const val KEY_READER_OFFLINE_AVAILABLE = "AVAILABLE"

const val KEY_READER_OFFLINE_STORAGE_POLICY = "STORAGE_POLICY"

const val KEY_READER_OFFLINE_APPROVE_POLICY = "APPROVE_POLICY"

const val KEY_READER_OFFLINE_STORAGE_POLICY_AMOUNT_LIMIT = "AMOUNT_LIMIT"

const val KEY_READER_OFFLINE_STORAGE_POLICY_COUNT_LIMIT = "COUNT_LIMIT"

const val KEY_READER_OFFLINE_APPROVE_POLICY_DISALLOWED_AID = "DISALLOWED_AID"

const val KEY_READER_OFFLINE_APPROVE_POLICY_ENTRY_MODES = "CARD_ENTRY_MODES"

const val KEY_READER_OFFLINE_APPROVE_POLICY_TSI_MASK = "TSI_MASK"

const val KEY_READER_OFFLINE_APPROVE_POLICY_TVR_MASK = "TVR_MASK"

const val KEY_READER_OFFLINE_APPROVE_POLICY_UNEXPIRED_APPLICATION = "UNEXPIRED_APPLICATION"

const val KEY_READER_OFFLINE_APPROVE_POLICY_AMOUNT_MIN = "AMOUNT_MIN"

/**
 * AMOUNT_MIN and AMOUNT_MAX are separate from the storage policy's AMOUNT_LIMIT key, so a bound
 * set in one policy is not read by the other.
 */
const val KEY_READER_OFFLINE_APPROVE_POLICY_AMOUNT_MAX = "AMOUNT_MAX"
