package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderCommand.SendWakeupChain
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderCommand.SetKeyIsNotValid

/**
 * Answers the wakeup value of DatecsV2 and DatecsV3 readers, with one observer per tag.
 */
internal class DatecsKnockerUpper(
	private val keysStorage: EncryptionKeysStorage,
	private val eventsLoop: EventsLoop,
) : ReaderStateManager {

	/**
	 * Guarded by this instance's lock; observers subscribe and unsubscribe outside it.
	 */
	private val observers = mutableMapOf<String, ReaderStateObserver>()

	override fun forget(tag: String) {
		// Removal happens under the lock and unregistering after it; an unknown tag does nothing.
		synchronized(this) {
			observers.remove(tag)
		}?.unregister()
	}

	override fun register(tag: String, model: ReaderModel, reader: Reader) {
		// Other models are ignored without registering anything.
		when (model) {
			ReaderModel.DatecsV2,
			ReaderModel.DatecsV3,
			-> Unit
			else -> return
		}
		val observer = synchronized(this) {
			// Registering a tag twice without forget in between throws.
			if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
			ReaderStateObserver(tag, reader, keysStorage).also {
				observers[tag] = it
			}
		}

		// Subscribed outside the lock; state changes are then delivered on the events loop.
		observer.register(eventsLoop)
	}

	class ReaderStateObserver(
		private val tag: String,
		private val reader: Reader,
		private val keysStorage: EncryptionKeysStorage
	) : StateObserver<ReaderState> {

		override fun onNext(value: ReaderState) {
			when (value) {
				is State.WakingUp -> onWakingUp(value)
				else              -> Unit
			}
		}

		fun register(eventsLoop: EventsLoop) {
			reader.state.addObserver(this, eventsLoop)
		}

		fun unregister() {
			reader.state.removeObserver(this)
		}

		/**
		 * Answers the wakeup value with its encrypted chain, or marks the key as not valid when none is stored
		 */
		private fun onWakingUp(value: State.WakingUp) {
			val encryption = keysStorage.encryption(tag)
			if (null == encryption) {
				reader.command(SetKeyIsNotValid)
			} else {
				// The chain has exactly the length of the wakeup value, and encrypt writes into
				// it.
				val chain = ByteArray(value.cnValue.size)
				encryption.encrypt(value.cnValue, output = chain)
				reader.command(SendWakeupChain(chain))
			}
		}
	}
}
