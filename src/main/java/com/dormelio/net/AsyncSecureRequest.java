package com.dormelio.net;

import com.dormelio.util.log.LogSupport;

import java.io.IOException;

/**
 * Tells an {@link AsyncSecurityListener} that securing an endpoint finished or failed.
 */
public class AsyncSecureRequest {
    private final AsyncEndpoint ep;
    private final AsyncSecurityListener listener;

    /**
     * @param ep the endpoint being secured
     * @param listener the listener to tell, or null
     */
    public AsyncSecureRequest(AsyncEndpoint ep, AsyncSecurityListener listener) {
        this.ep = ep;
        this.listener = listener;
    }

    /**
     * Securing finished.
     *
     * @param cipher the cipher suite that secures the endpoint
     */
    public void dispatch(String cipher) {
        if (listener == null) {
            return;
        }
        try {
            listener.secureComplete(ep, cipher);
        } catch (Throwable t) {
            LogSupport.exception(this, "dispatch", t, true);
        }
    }

    /**
     * Securing failed.
     *
     * @param ex the error
     */
    public void dispatch(IOException ex) {
        if (listener == null) {
            return;
        }
        try {
            listener.secureFailed(ep, ex);
        } catch (Throwable t) {
            LogSupport.exception(this, "dispatch", t, true);
        }
    }
}
