package com.dalberex.security.nae;

/**
 * Interface supplying the passphrase used to authenticate keys cached on the
 * filesystem.
 */
public interface NAEKeyCachePassphrase {

    /**
     * Returns the passphrase against which encryption key is cached on disk.
     * 
     * @param sessionObject
     *            NAE session object
     * @return passphrase
     */
    char[] getPassphrase(NAESessionInterface sessionObject);
}
