package com.dormelio.net;

/**
 * A connection could not be secured, or its peer could not be verified.
 */
public class EndpointSecurityException extends EndpointException {
    private static final long serialVersionUID = 1L;

    /**
     * @param msg the reason
     */
    public EndpointSecurityException(String msg) {
        super(msg);
    }
}
