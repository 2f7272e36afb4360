/*
 * Wraps a SecureCrypto deriveGlobalPlatformKeys call that derives keys from a master key and
 * derivation data under a key-encrypting key, and holds the result as DerivedGPKeys. The inputs
 * are final and set once. canExecuteOn and findExcuses reject a key-caching module, and otherwise
 * test the master key and the kek together in one isCanUseKeys call. executeCommand fills
 * derivedGPKeys, and getDerivedGPKeys returns it once checkException completes normally.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.DerivedGPKeys;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

/**
 * Class DeriveGlobalPlatformKeys The wrapper for the deriveGlobalPlatformKeys
 * call on SecureCrypto.
 */
public class DeriveGlobalPlatformKeys extends SCICommand {
    private final ProtectedKey masterKey;
    private final byte[] derivationData;
    private final ProtectedKey kek;
    private DerivedGPKeys derivedGPKeys;

    public DeriveGlobalPlatformKeys(ProtectedKey masterKey,
                                    byte[] derivationData,
                                    ProtectedKey kek) {
        this.masterKey = masterKey;
        this.derivationData = derivationData;
        this.kek = kek;
        // Sets null explicitly, the same value the field would have by default.
        derivedGPKeys = null;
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
        derivedGPKeys = sc.deriveGlobalPlatformKeys(masterKey, derivationData, kek);
    }

    public DerivedGPKeys getDerivedGPKeys() throws SecureCryptoException {
        checkException();
        // This is null if executeCommand has not run.
        return derivedGPKeys;
    }

    @Override
    protected String getCommandName() {
        return "DeriveGlobalPlatformKeys";
    }
}
