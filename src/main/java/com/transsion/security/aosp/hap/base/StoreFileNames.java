/*
 * Singleton of constant names: a base name, a default guard key string, and file names ending in
 * .hap for the config, secure, persist and crypto stores plus their Lite variants. All are set
 * once in the static initializer, and three are exposed through getters.
 */
package com.transsion.security.aosp.hap.base;

public final class StoreFileNames {
    public static final StoreFileNames instance;
    private static final String hapName;
    private static final String defaultGuardKey;
    private static final String configStoreFile;
    private static final String secureStoreFile;
    private static final String persistStoreFile;
    private static final String cryptoStoreFile;
    private static final String secureStoreLiteFile;
    private static final String persistStoreLiteFile;
    private static final String cryptoStoreLiteFile;
    private static final String cryptoStoreLiteV2File;
    
    static {
        // Created before the strings are assigned, which is harmless because the constructor does
        // nothing and the getters read the static fields directly.
        instance = new StoreFileNames();
        hapName = "hyperion_hap";
        defaultGuardKey = "!!DefaultGuardKeyMustNotDelete!!";
        configStoreFile = "ConfigStore.hap";
        secureStoreFile = "SecureStore.hap";
        persistStoreFile = "PersistStore.hap";
        cryptoStoreFile = "CryptoStore.hap";
        secureStoreLiteFile = "SecureStoreLite.hap";
        persistStoreLiteFile = "PersistStoreLite.hap";
        cryptoStoreLiteFile = "CryptoStoreLite.hap";
        cryptoStoreLiteV2File = "CryptoStoreLiteV2.hap";
    }
    
    private StoreFileNames() {
    }
    
    /**
     * Returns the same constant on every call; it is a key value, not a file name.
     */
    public final String getDefaultGuardKey() {
        return defaultGuardKey;
    }
    
    public final String getPersistStoreLiteFile() {
        return persistStoreLiteFile;
    }
    
    public final String getSecureStoreLiteFile() {
        return secureStoreLiteFile;
    }
}
