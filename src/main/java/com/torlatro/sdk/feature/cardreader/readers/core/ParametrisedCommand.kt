package com.torlatro.sdk.feature.cardreader.readers.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Describes an entity of command that is parametrised, i.e. has some parameters in its contents, so that
 * specific values must be assigned to those parameters using builder methods before the command could
 * be composed in the final byte sequence.
 */
interface ParametrisedCommand {

    /**
     * The interface for composing executable [ByteArray] commands from parametrised ones.
     * It also corresponds to the fluent builder interface for routines for creating executable commands.
     */
    interface Builder {
        /**
         * The boolean flag indicating whether this command requires checksum to be appended.
         */
        val hasChecksum: Boolean

        /**
         * Assign given value to the byte parameter with the given [name].
         * @param name String containing the name of the parameter field.
         * @param value The byte value to assign.
         */
        fun param(name: String, value: Byte): Builder

        /**
         * Assign given value to the integer parameter with the given [name].
         * @param name String containing the name of the parameter field.
         * @param value The integer value to assign.
         */
        fun param(name: String, value: Int): Builder

        /**
         * Assign given value to the long parameter with the given [name].
         * @param name String containing the name of the parameter field.
         * @param value The long value to assign.
         */
        fun param(name: String, value: Long): Builder

        /**
         * Assign given [NumericSequence] to the parameter with the given [name].
         * @param name String containing the name of the parameter field.
         * @param value The [NumericSequence] value to assign.
         */
        fun param(name: String, value: NumericSequence): Builder

        /**
         * Create the [ByteArray] value containing the executable command with specified parameters encoded.
         * @throws IOException if anything is wrong with parameter values assigned.
         * @return the [ByteArray] value containing command with its parameters suitable for sending to a
         * reader as-is.
         */
        @Throws(IOException::class)
        fun build(): ByteArray
    }

    /**
     * The boolean flag indicating whether this command requires checksum to be appended.
     */
    val hasChecksum: Boolean

    /**
     * Create a [Builder] instance associated with this [ParametrisedCommand] instance.
     * Generally each command must be ensured to have its own [Builder] instance to be used.
     */
    fun builder(): Builder

    /**
     * Serialize this [ParametrisedCommand] instance to the [DataOutputStream] given.
     * @param out The [DataOutputStream] the command is to be written to.
     * @throws IOException if an I/O error occurs while writing the command.
     */
    @Throws(IOException::class)
    fun serialize(out: DataOutputStream)

    /**
     * All three factories build a ParametrisedCommandImpl. The JSON form treats a missing
     * HAS_CHECKSUM as false, while the hex form defaults hasChecksum to true. The hex form is one
     * literal block with no placeholders. It throws IOException on an odd length or a non-hex
     * character. deserialize expects exactly the layout that serialize writes.
     */
    companion object {
        /**
         * Create a [ParametrisedCommand] instance from JSON descriptor.
         * @param command The [JSONObject] instance to be parsed.
         * @throws IOException if an I/O error occurs while parsing command json
         * @throws JSONException if command descriptor is malformed
         */
        @Throws(IOException::class, JSONException::class)
        fun parse(command: JSONObject): ParametrisedCommand = ParametrisedCommandImpl.parse(command)

        /**
         * Create a [ParametrisedCommand] instance from Hex string
         * @param hex Hex string command.
         * @param hasChecksum boolean flag that specifies if command has checksum, true if not specified.
         * @throws IOException if an I/O error occurs while parsing command hex string
         */
        @Throws(IOException::class)
        fun parse(hex: String, hasChecksum: Boolean = true): ParametrisedCommand = ParametrisedCommandImpl.parse(hex, hasChecksum)

        /**
         * Deserialize the [ParametrisedCommand] instance from the [DataInputStream] given.
         * @param input The [DataInputStream] containing serialized command to be loaded.
         * @throws IOException if an I/O error occurs while reading the command.
         * @return The [ParametrisedCommand] instance deserialized from the input given.
         */
        @Throws(IOException::class)
        fun deserialize(input: DataInputStream) = ParametrisedCommandImpl.deserialize(input) as ParametrisedCommand
    }
}
