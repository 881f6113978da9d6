package com.dormelio.net;

import java.net.InetAddress;

/**
 * Asked whether to allow a secure connection whose certificate does not name the host that was called.
 */
public interface SSLTargetQuery {
    /**
     * @param host the host that was called
     * @param addr its address
     * @param certCN the common name in the peer's certificate
     * @param chain the peer's certificate chain
     * @return true to allow the connection
     */
    boolean allowConnection(String host, InetAddress addr, String certCN, CertPrincipals[] chain);
}
