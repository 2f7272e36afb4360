/*
 * Wraps a SecureCrypto deriveEmvCardKey call that derives a card key from a master key, a PAN, a
 * PSN and a derivation option, returned as a KeyKcv under a key-encrypting key, cipher mode and
 * IV. Every input is final and set once by the only constructor, so derivedCardKey is the only
 * field that changes. canExecuteOn and findExcuses reject a key-caching module, and otherwise test
 * that both the master key and the kek can be used.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.DerivationOption;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.KeyKcv;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

/**
 * Class DeriveEmvCardKey The wrapper for the deriveEmvCardKey call on SecureCrypto.
 */
public class DeriveEmvCardKey extends SCICommand {
    /**
     * A fixed serialVersionUID; this class has no custom stream code, so its fields go through
     * standard Java serialization.
     */
    private static final long serialVersionUID = -8100132592922915227L;
    private final ProtectedKey masterKey;
    private final ProtectedKey kek;
    private KeyKcv derivedCardKey;
    private final byte[] iv;
    private final String pan;
    private final DerivationOption derivationOption;
    private final CipherMode mode;
    private final byte[] psn;

    public DeriveEmvCardKey(ProtectedKey masterKey, ProtectedKey kek, byte[] iv, String pan, DerivationOption derivationOption, CipherMode mode, byte[] psn) {
        this.masterKey = masterKey;
        this.kek = kek;
        this.iv = iv;
        this.pan = pan;
        this.derivationOption = derivationOption;
        this.mode = mode;
        this.psn =psn;
    }

    @Override
    public boolean canExecuteOn(SecureCrypto secureCrypto) throws SecureCryptoException {
        return !secureCrypto.isForKeyCaching() && secureCrypto.isCanUseKeys(new Key[] {masterKey, kek});
    }

    @Override
    public void findExcuses(SecureCrypto sc, NonProcessingExcuses excuses) throws SecureCryptoException {
        if (sc.isForKeyCaching()) {
            excuses.addCmIsKeyCacherExcuse();
        } else {
            sc.isCanUseKeys(excuses, new Key[] {masterKey, kek});
        }
    }

    @Override
    protected void executeCommand(SecureCrypto sc) throws Throwable {
        // The argument order here differs from the constructor's: the constructor takes masterKey,
        // kek, iv, pan, derivationOption, mode, psn, while this call passes masterKey,
        // derivationOption, pan, psn, kek, mode, iv.
        derivedCardKey = sc.deriveEmvCardKey(masterKey, derivationOption, pan, psn, kek, mode, iv);
    }

    public KeyKcv getDerivedCardKey() throws SecureCryptoException {
        checkException();
        // This is null until executeCommand has run.
        return derivedCardKey;
    }

    @Override
    protected String getCommandName() {
        // The name reported is "DerivedCardKey", not the class name.
        return "DerivedCardKey";
    }
}
