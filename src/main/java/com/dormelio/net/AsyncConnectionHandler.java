package com.dormelio.net;

import java.io.IOException;

/**
 * Accepts the asynchronous connections of one protocol for an {@link AsyncServerEndpoint}, which loads the
 * handler for protocol "x" by name, as com.dormelio.net.x.XAsyncConnectionHandler. Handlers form a chain: a
 * connection that is not of a handler's protocol goes on to the next one; the universal handler comes last.
 */
public abstract class AsyncConnectionHandler {
    /** The next handler of the chain, or null. */
    protected AsyncConnectionHandler next = null;

    /**
     * @return true if the handler takes any connection
     */
    public abstract boolean isUniversal();

    /**
     * @param handler the next handler of the chain
     */
    public void setNext(AsyncConnectionHandler handler) {
        next = handler;
    }

    /**
     * Takes a new connection, or hands it to the next handler.
     *
     * @param ep the connection
     * @param listener the server endpoint's listener
     * @throws IOException if the connection fails
     */
    public abstract void process(AsyncEndpoint ep, AsyncServerListener listener) throws IOException;
}
