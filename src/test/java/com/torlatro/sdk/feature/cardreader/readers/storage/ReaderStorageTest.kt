/*
 * Checks the three parts of Storage: the paired-reader list, the per-reader configuration keyed by
 * user details, and the channel encryption keys, which go through an AndroidKeyStore provider.
 * installMemoryKeyStore registers that provider on the JVM, backed by MemoryKeyStore, a map from
 * alias to key. It runs in init, so the provider is in place before the storage property is
 * created. Security providers are process-wide, so a provider already registered under that name
 * is left as it is.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import androidx.test.core.app.ApplicationProvider
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import javax.crypto.SecretKey

@RunWith(RobolectricTestRunner::class)
class ReaderStorageTest {
    init {
        installMemoryKeyStore()
    }

    /**
     * Created after init has installed the key store, because initialisers run in declaration
     * order.
     */
    private val storage = Storage.create(ApplicationProvider.getApplicationContext(), "device-id")

    /**
     * integrated sets the fourth capability flag, and dukptKsnSize 12 is read back later to show
     * that the field survives storage.
     */
    private fun info(serial: String, integrated: Boolean = false) = CardReaderInfo(
        ReaderModel.DatecsV3, "Reader $serial", ReaderColor.Black, serial,
        ReaderCapabilities(true, true, true, integrated, false),
        ReaderSoftwareInfo(0x01010000L, "1.1", "fw-2", null),
        dukptKsnSize = 12
    )

    @Test
    fun pairedReadersAreSavedReplacedAndForgotten() {
        storage.readers.replace("AA:01", info("S1"))
        storage.readers.replace("AA:02", info("S2"))
        // A second replace under AA:01 overwrites S1 with S3 instead of adding an entry, so two
        // tags remain.
        storage.readers.replace("AA:01", info("S3"))

        val readers = storage.readers.query().toMap()
        assertEquals(setOf("AA:01", "AA:02"), readers.keys)
        assertEquals("S3", readers.getValue("AA:01").serial)
        assertTrue(readers.getValue("AA:01").capabilities.hasGratuitySupport)
        assertEquals(12, readers.getValue("AA:01").dukptKsnSize)

        // disable gives true for a stored tag and false for AA:99, which was never saved;
        // afterwards the disabled tag is gone from query.
        assertTrue(storage.readers.disable("AA:02"))
        assertFalse(storage.readers.disable("AA:99"))
        assertEquals(listOf("AA:01"), storage.readers.query().map { it.first })
    }

    @Test
    fun integratedReadersOfOneModelCountOnce() {
        // Two integrated readers of the same model under different tags leave a single entry in
        // query.
        storage.readers.replace("T1", info("S1", integrated = true))
        storage.readers.replace("T2", info("S2", integrated = true))

        assertEquals(1, storage.readers.query().size)
    }

    @Test
    fun configurationIsGivenBackOnlyForTheSameUserInfo() {
        // The hex string 0501AB parses to the bytes 0x05, 0x01 and 0xAB, which are compared again
        // after the round trip.
        val command = NamedCommand.create(listOf(ParametrisedCommand.parse("0501AB")), "scs")
        val configuration = ReaderConfiguration.create(
            42L, ReaderSoftwareInfo(1L, "1.1", "fw-2"), PinByPassSupported.Supported,
            ReaderSoftwareUpdate.Available, mapOf("reset" to command), StoreAndForwardSupported.Supported
        )
        // The last three keys are the user, a hash and a number. The null checks below show that a
        // different hash or a different number gets nothing back.
        storage.configuration.store("AA:01", "user", "hash", 3, configuration)

        val restored = storage.configuration.get("AA:01", "user", "hash", 3)!!
        assertEquals(42L, restored.timestamp)
        assertEquals(ReaderSoftwareUpdate.Available, restored.softwareUpdate)
        assertEquals(StoreAndForwardSupported.Supported, restored.storeAndForwardSupport)
        assertEquals("scs", restored.namedCommands.getValue("reset").context)
        assertArrayEquals(
            byteArrayOf(0x05, 0x01, 0xAB.toByte()),
            restored.namedCommands.getValue("reset").commands.single().builder().build()
        )
        assertNull(storage.configuration.get("AA:01", "user", "other-hash", 3))
        assertNull(storage.configuration.get("AA:01", "user", "hash", 4))
    }

    @Test
    fun channelKeyEncryptsAndDecryptsWholeBlocks() {
        // Key bytes run from 0 to 15, and the plaintext holds multiples of 7, 32 bytes in all, a
        // whole multiple of 16.
        val key = ByteArray(16) { it.toByte() }
        storage.encryptionKeys.add("AA:01", key)
        val encryption = storage.encryptionKeys.encryption("AA:01")!!

        val plain = ByteArray(32) { (it * 7).toByte() }
        val encrypted = ByteArray(32)
        encryption.encrypt(plain, output = encrypted)
        val decrypted = ByteArray(32)
        encryption.decrypt(encrypted, output = decrypted)

        assertFalse(plain.contentEquals(encrypted))
        assertArrayEquals(plain, decrypted)
        assertEquals(3, encryption.kcv.size)

        // After remove, encryption gives null for the tag.
        storage.encryptionKeys.remove("AA:01")
        assertNull(storage.encryptionKeys.encryption("AA:01"))
    }
}

/**
 * The JVM has no Android key store: a provider of that name, installed once, keeps the keys in memory.
 */
fun installMemoryKeyStore() {
    // Providers are registered JVM-wide, so this check stops repeated test instances from adding a
    // second provider with the same name.
    if (Security.getProvider("AndroidKeyStore") == null) {
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "") {
            init {
                // Maps the KeyStore type AndroidKeyStore to MemoryKeyStore's class name, which
                // KeyStore.getInstance instantiates reflectively, so the class needs a public
                // no-argument constructor.
                put("KeyStore.AndroidKeyStore", MemoryKeyStore::class.java.name)
            }
        })
    }
}

/**
 * Keeps keys in a map by alias and no certificates. store and load do nothing, so no key outlives
 * the instance.
 */
class MemoryKeyStore : KeyStoreSpi() {
    private val keys = mutableMapOf<String, Key>()

    override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
        // The cast accepts only a SecretKeyEntry; any other entry type throws ClassCastException.
        keys[alias] = (entry as KeyStore.SecretKeyEntry).secretKey
    }

    /**
     * Wraps the stored key back in a SecretKeyEntry; a key stored through engineSetKeyEntry that
     * is not a SecretKey would throw ClassCastException here.
     */
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        keys[alias]?.let { KeyStore.SecretKeyEntry(it as SecretKey) }

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    /**
     * Creation dates are not kept, so every call returns the current time.
     */
    override fun engineGetCreationDate(alias: String) = Date()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key
    }

    /**
     * Encoded key bytes and certificate entries are not supported and throw
     * UnsupportedOperationException.
     */
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }

    /**
     * Collections.enumeration walks the live key set, so changing keys while it is enumerated
     * makes it throw.
     */
    override fun engineAliases() = Collections.enumeration(keys.keys)
    override fun engineContainsAlias(alias: String) = alias in keys
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = alias in keys
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    /**
     * Nothing is written or read, so a load with any stream leaves the map unchanged.
     */
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
}
