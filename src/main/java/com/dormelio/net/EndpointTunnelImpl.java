package com.dormelio.net;

import java.io.IOException;
import java.util.HashMap;

/**
 * Makes connections for one tunnelling method. {@link EndpointCaller} loads the implementation for method "x" by
 * name, as com.dormelio.net.x.XTunnelImpl.
 */
public interface EndpointTunnelImpl {
    /**
     * Connects to a host through a proxy.
     *
     * @param host the host to reach
     * @param port its port
     * @param proxyHost the proxy
     * @param proxyPort its port
     * @param options the method's options, or null
     * @return the connection
     * @throws IOException if it cannot be made
     */
    Endpoint getInstance(String host, int port, String proxyHost, int proxyPort, HashMap options) throws IOException;
}
