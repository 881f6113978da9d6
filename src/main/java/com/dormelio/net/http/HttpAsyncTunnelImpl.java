package com.dormelio.net.http;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncTunnelImpl;
import com.dormelio.net.ThreadedAsyncEndpoint;

import java.util.HashMap;

/**
 * The asynchronous "http" tunnelling method: a {@link ThreadedAsyncEndpoint} over an "http" tunnel.
 */
public class HttpAsyncTunnelImpl implements AsyncTunnelImpl
{
	public AsyncEndpoint getEndpoint(String proxyHost, int proxyPort, HashMap options)
	{
		return new ThreadedAsyncEndpoint("http", proxyHost, proxyPort);
	}
}
