package com.dormelio.net;

import java.io.IOException;

/**
 * Told the outcome of the asynchronous checks and securing of {@link AsyncEndpointSecurity}.
 */
public interface AsyncSecurityListener {
    /**
     * The check for a secure caller completed.
     *
     * @param ep the endpoint checked; the bytes read are pushed back
     * @param secure true if the caller began a secure handshake
     */
    void isSecureCallerComplete(AsyncEndpoint ep, boolean secure);

    /**
     * The endpoint was secured.
     *
     * @param ep the secure endpoint
     * @param cipher the cipher suite that secures it
     */
    void secureComplete(AsyncEndpoint ep, String cipher);

    /**
     * Securing the endpoint failed.
     *
     * @param ep the endpoint
     * @param ex the error
     */
    void secureFailed(AsyncEndpoint ep, IOException ex);
}
