package com.dormelio.net.https;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointTunnelImpl;

import java.io.IOException;
import java.util.HashMap;

/**
 * The "https" tunnelling method: a CONNECT through an HTTP proxy.
 */
public class HttpsTunnelImpl implements EndpointTunnelImpl
{
    public Endpoint getInstance(String host, int port, String proxyHost, int proxyPort, HashMap options)
        throws IOException
    {
        return new HttpsEndpoint(host, port, proxyHost, proxyPort, options);
    }
}
