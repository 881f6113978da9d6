package com.dormelio.net.direct;

import com.dormelio.net.ConnectionHandler;
import com.dormelio.net.ProxyEndpoint;

import java.util.LinkedList;

/**
 * The handler of plain connections: it takes any connection, as it is.
 */
public class DirectConnectionHandler implements ConnectionHandler {
    public boolean isUniversal() {
        return true;
    }

    public boolean check(ProxyEndpoint ep) {
        return true;
    }

    public void accept(ProxyEndpoint ep, LinkedList queue) {
        synchronized (queue) {
            queue.addLast(ep);
            queue.notifyAll();
        }
    }
}
