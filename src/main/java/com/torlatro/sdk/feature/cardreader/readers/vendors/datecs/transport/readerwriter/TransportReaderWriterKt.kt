/*
 * Holds the fixed Bluetooth UUIDs for the two Datecs reader generations, plus the notification
 * descriptor. They are top-level values that BluetoothUUIDs and BluetoothTransportReaderWriter
 * read.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import java.util.UUID

/**
 * UUID.fromString accepts hex digits in either case, so this uppercase string parses the same way
 * the lowercase ones do.
 */
internal val DATECS_V3_MAIN_SERVICE_UUID = UUID.fromString("45839C65-9F4D-6A5F-2A43-A45B9532AAB4")
internal val DATECS_V3_CHARACTERISTIC_PW = UUID.fromString("5aaa36f3-663e-55dd-fe3b-eea441abf1ae")
internal val DATECS_V3_CHARACTERISTIC_CN = UUID.fromString("5e5314e2-2f7d-e430-550a-ff025e54feae")
internal val DATECS_V3_CHARACTERISTIC_RX = UUID.fromString("1fc1aa53-c454-cc24-2a76-e654afec4d9e")
internal val DATECS_V3_CHARACTERISTIC_TX = UUID.fromString("c20de3bd-f3ef-40aa-314e-fab34daba1d4")
/**
 * This one is built from its two 64-bit halves, most significant first, while every other value
 * here is parsed from a string.
 */
internal val DATECS_V2_MAIN_SERVICE_UUID
        = UUID(5009019170844404319L, 3045458486284692145L)
/**
 * The four V2 characteristic strings match the V3 ones, so the two generations have separate
 * entries only for their service UUIDs.
 */
internal val DATECS_V2_CHARACTERISTIC_PW = UUID.fromString("5aaa36f3-663e-55dd-fe3b-eea441abf1ae")
internal val DATECS_V2_CHARACTERISTIC_RX = UUID.fromString("1fc1aa53-c454-cc24-2a76-e654afec4d9e")
internal val DATECS_V2_CHARACTERISTIC_TX = UUID.fromString("c20de3bd-f3ef-40aa-314e-fab34daba1d4")
internal val DATECS_V2_CHARACTERISTIC_CN = UUID.fromString("5e5314e2-2f7d-e430-550a-ff025e54feae")
/**
 * This is the standard client characteristic configuration descriptor, which a client writes to
 * switch notifications on.
 */
internal val DESCRIPTOR_NOTIFICATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
