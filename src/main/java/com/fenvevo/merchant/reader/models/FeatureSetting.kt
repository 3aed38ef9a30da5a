/*
 * The two-state value that ReaderConfigurationModel keeps for the reader payment setting.
 */
package com.fenvevo.merchant.reader.models

/**
 * The state of a merchant's feature setting on the server, by its name ("ON", "OFF").
 */
enum class FeatureSetting {
    ON,
    OFF,
}
