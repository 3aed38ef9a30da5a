/*
 * Reads a PaymentConfiguration for a given user from a binary stream, with the tipping settings
 * storage supplied alongside.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.android.entities.UserInfo
import java.io.DataInputStream
import java.io.IOException

public interface PaymentConfigurationManagerDeserializer {
    @Throws(IOException::class)
    public fun deserialize(
        inp: DataInputStream,
        user: UserInfo,
        tippingSettingsStorage: TippingSettingsStorage,
    ): PaymentConfiguration
}
