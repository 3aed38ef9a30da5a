/*
 * Lists tipping image kinds, each with the value inserted into its file name.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

enum class V3TippingSettingsImageType(val urlTypeParamValue: String) {
    Extra("extra_amount"),
    Total("total_amount"),
    Percentage("predefined_tip")
}
