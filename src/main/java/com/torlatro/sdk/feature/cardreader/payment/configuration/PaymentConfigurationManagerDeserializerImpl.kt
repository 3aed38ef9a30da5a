/*
 * Implements the deserializer by forwarding the stream, user and tipping storage unchanged to
 * PaymentConfiguration.deserialize, so an IOException from that call propagates to the caller.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.android.entities.UserInfo
import java.io.DataInputStream
import java.io.IOException

public class PaymentConfigurationManagerDeserializerImpl : PaymentConfigurationManagerDeserializer {
    @Throws(IOException::class)
    override fun deserialize(
        inp: DataInputStream,
        user: UserInfo,
        tippingSettingsStorage: TippingSettingsStorage,
    ): PaymentConfiguration = PaymentConfiguration.deserialize(
        inp = inp,
        user = user,
        tippingSettingsStorage = tippingSettingsStorage,
    )
}
