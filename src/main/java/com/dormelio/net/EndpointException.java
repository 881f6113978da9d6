package com.dormelio.net;

import java.io.IOException;

/**
 * A connection could not be made or accepted as asked.
 */
public class EndpointException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * @param msg the reason
     */
    public EndpointException(String msg) {
        super(msg);
    }
}
