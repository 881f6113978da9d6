package com.dormelio.net;

import java.util.HashMap;

/**
 * Makes asynchronous connections for one tunnelling method. {@link AsyncEndpointCaller} loads the implementation
 * for method "x" by name, as com.dormelio.net.x.XAsyncTunnelImpl.
 */
public interface AsyncTunnelImpl {
    /**
     * @param proxyHost the proxy
     * @param proxyPort its port
     * @param options the method's options, or null
     * @return an unconnected endpoint that connects through the proxy
     */
    AsyncEndpoint getEndpoint(String proxyHost, int proxyPort, HashMap options);
}
