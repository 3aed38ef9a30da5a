/*
 * A reader is P2PE eligible only when its DUKPT KSN size equals 12 and its software version code
 * is at least P2PE_MIN_PA_VERSION.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

const val SIZE_DUKPT_KSN_P2PE_ELIGIBLE = 12

const val P2PE_MIN_PA_VERSION = 0x01010000L

fun CardReaderInfo.isP2peEligible(): Boolean =
    this.dukptKsnSize == SIZE_DUKPT_KSN_P2PE_ELIGIBLE && this.software.softwareVersionCode >= P2PE_MIN_PA_VERSION
