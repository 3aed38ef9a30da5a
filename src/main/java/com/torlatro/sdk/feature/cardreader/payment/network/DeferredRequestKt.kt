/*
 * Holds the JSON key names that DeferredRequestImpl writes. The three location keys sit inside the
 * object stored under KEY_OFFLINE_LOCATION. Changing any value here changes that field's name in
 * the serialised request.
 */
@file:JvmName("DeferredRequestKt")

package com.torlatro.sdk.feature.cardreader.payment.network

const val KEY_OFFLINE_LOCATION_LATITUDE = "latitude"
const val KEY_OFFLINE_LOCATION_LONGITUDE = "longitude"
const val KEY_OFFLINE_LOCATION_ACCURACY = "accuracyMeters"
const val KEY_OFFLINE_LOCATION = "gpsCoordinates"
const val KEY_OFFLINE_TX_AMOUNT = "debugAmount"
const val KEY_OFFLINE_TRANSACTION_ID = "localTransactionId"
const val KEY_OFFLINE_REFERENCES = "references"
const val KEY_OFFLINE_USER_ID = "receiverUserId"
const val KEY_OFFLINE_REFERENCE_NUMBER = "referenceNumber"
const val KEY_OFFLINE_MERCHANT_APPROVED = "merchantApproved"
const val KEY_OFFLINE_MERCHANT_DECLINE_REASON = "merchantDeclineReason"
const val KEY_OFFLINE_DESCRIPTOR = "descriptor"
const val KEY_OFFLINE_EVENT = "event"
