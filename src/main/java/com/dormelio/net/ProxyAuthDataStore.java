package com.dormelio.net;

import com.dormelio.net.httpCommon.ProxyAuthDomain;

import java.util.HashMap;

/**
 * Holds proxy credentials per scheme and domain, asking the installed {@link ProxyAuthDataProvider} for those it
 * does not have.
 */
public class ProxyAuthDataStore {
    private static volatile ProxyAuthDataProvider provider = null;

    private static final HashMap<String, ProxyAuthData> known = new HashMap<String, ProxyAuthData>();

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

    /**
     * Gets the credentials for a scheme and domain, asking the provider when none are held.
     *
     * @param scheme the authentication scheme
     * @param domain the domain
     * @return the credentials, or null if there is no provider or the user cancelled
     */
    public static ProxyAuthData getAuthData(String scheme, ProxyAuthDomain domain) {
        String key = scheme + "\n" + domain.getName();
        synchronized (known) {
            ProxyAuthData data = known.get(key);
            ProxyAuthDataProvider src = provider;
            if (data == null && src != null) {
                data = src.getProxyAuthData(scheme, domain);
                if (data != null) {
                    known.put(key, data);
                }
            }
            return data;
        }
    }

    /**
     * Forgets credentials that failed, so that the provider is asked again.
     *
     * @param data the credentials
     */
    public static void voidAuthData(ProxyAuthData data) {
        synchronized (known) {
            known.values().remove(data);
        }
    }
}
