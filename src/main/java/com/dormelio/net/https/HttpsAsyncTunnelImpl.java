package com.dormelio.net.https;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncTunnelImpl;
import com.dormelio.net.ThreadedAsyncEndpoint;

import java.util.HashMap;

/**
 * The asynchronous "https" tunnelling method: a {@link ThreadedAsyncEndpoint} over an "https" tunnel.
 */
public class HttpsAsyncTunnelImpl implements AsyncTunnelImpl
{
    public AsyncEndpoint getEndpoint(String proxyHost, int proxyPort, HashMap options)
    {
        return new ThreadedAsyncEndpoint("https", proxyHost, proxyPort);
    }
}
