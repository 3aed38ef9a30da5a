/*
 * Carries cipher text together with the key id, operation kind and initialization vector needed to
 * process it.
 */
package app.config;

import app.model.ModuleOperation;

public class EncryptedBlock {

    public EncryptedBlock(byte[] cipherText, String keyId, ModuleOperation cryptoKind, byte[] iv) {
        this.cipherText = cipherText;
        this.keyId = keyId;
        this.cryptoKind = cryptoKind;
        this.iv = iv;
    }

    /**
     * Copies field references, so the new block shares the same cipherText and iv arrays with
     * source.
     */
    public EncryptedBlock(EncryptedBlock source) {
        this.cipherText = source.cipherText;
        this.keyId = source.keyId;
        this.cryptoKind = source.cryptoKind;
        this.iv = source.iv;
    }

    private final byte[] cipherText;
    private final String keyId;
    private final ModuleOperation cryptoKind;
    private final byte[] iv;
}
