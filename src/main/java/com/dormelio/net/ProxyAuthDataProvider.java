package com.dormelio.net;

import com.dormelio.net.httpCommon.ProxyAuthDomain;

/**
 * The callback a caller installs with {@link EndpointCaller#setProxyAuthDataSource(ProxyAuthDataProvider)} to give
 * the credentials a proxy asks for.
 */
public interface ProxyAuthDataProvider {
    /**
     * Gives the credentials for a scheme and domain, typically by asking the user.
     *
     * @param scheme the authentication scheme, e.g. "NTLM"
     * @param domain the domain asked for
     * @return the credentials, or null if the user cancelled
     */
    ProxyAuthData getProxyAuthData(String scheme, ProxyAuthDomain domain);
}
