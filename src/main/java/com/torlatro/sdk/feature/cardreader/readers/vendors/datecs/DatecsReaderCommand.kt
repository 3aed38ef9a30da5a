package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption

/**
 * Datecs specific reader commands.
 */
internal sealed interface DatecsReaderCommand : ReaderCommand {

	/**
	 * Starts pairing with the given key. The array is kept as passed, so later changes by the
	 * caller show through.
	 */
	class StartPairing(val key: ByteArray): ReaderCommand
	/**
	 * Supplies the stored channel encryption
	 */
	class SetupEncryption(val encryption: ChannelEncryption): ReaderCommand
	/**
	 * Verifies the key by its check value.
	 */
	class VerifyKey(val kcv: ByteArray): ReaderCommand
	/**
	 * Shares the pairing confirm value.
	 */
	class ShareConfirm(val confirm: ByteArray): ReaderCommand
	/**
	 * Shares the pairing nonce.
	 */
	class ShareNonce(val nonce: ByteArray): ReaderCommand
	/**
	 * Asks the reader to display the check value.
	 */
	object DisplayCheckValue: ReaderCommand
	/**
	 * Finalizes bonding with the given confirmation and check value
	 */
	class FinalizeBonding(val isConfirmed: Boolean, val kcv: ByteArray): ReaderCommand
	/**
	 * Marks the key as not valid.
	 */
	object SetKeyIsNotValid: ReaderCommand
	/**
	 * Supply wakeup chain
	 */
	class SendWakeupChain(val data: ByteArray): ReaderCommand

	/**
	 * Check sleep state
	 */
	object CheckSleep: ReaderCommand

	/**
	 * Debug command
	 */
	class DebugCommand(val command: Int, val data: ByteArray? = null): ReaderCommand
}
