package com.dormelio.net;

/**
 * Holds proxy credentials, asking the installed {@link ProxyAuthDataProvider} for them.
 */
public class ProxyAuthDataStore {
    private static volatile ProxyAuthDataProvider provider = null;

    /** Not instantiable. */
    private ProxyAuthDataStore() {
    }

    /**
     * Installs the provider of credentials.
     *
     * @param src the provider, or null for none
     */
    public static void setProvider(ProxyAuthDataProvider src) {
        provider = src;
    }
}
