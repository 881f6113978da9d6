package com.dormelio.net;

import java.util.LinkedList;

/**
 * Accepts the connections of one protocol for an {@link EndpointListener}, which loads the handler for protocol
 * "x" by name, as com.dormelio.net.x.XConnectionHandler.
 */
public interface ConnectionHandler {
    /**
     * @return true if the handler takes any connection (it is then asked last)
     */
    boolean isUniversal();

    /**
     * Tells whether a new connection speaks this protocol; whatever is read to find out is pushed back.
     *
     * @param ep the new connection
     * @return true if this handler takes it
     */
    boolean check(ProxyEndpoint ep);

    /**
     * Takes a connection. The accepted {@link Endpoint}s, or the IOExceptions met, are added to the queue while
     * holding its lock, then the queue's waiters are notified.
     *
     * @param ep the new connection
     * @param queue the listener's queue
     */
    void accept(ProxyEndpoint ep, LinkedList queue);
}
