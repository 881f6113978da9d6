package com.dormelio.net;

import java.io.IOException;

/**
 * Told of what happens to an {@link AsyncServerEndpoint}: the connections it accepts, its errors and its close.
 */
public interface AsyncServerListener {
    /**
     * A connection was accepted and its protocol's handler hands it over.
     *
     * @param ep the connection
     */
    void asyncAccept(AsyncEndpoint ep);

    /**
     * Accepting failed.
     *
     * @param sep the server endpoint
     * @param ex the error
     */
    void asyncException(AsyncServerEndpoint sep, IOException ex);

    /**
     * The server endpoint closed.
     *
     * @param sep the server endpoint
     */
    void asyncClose(AsyncServerEndpoint sep);
}
