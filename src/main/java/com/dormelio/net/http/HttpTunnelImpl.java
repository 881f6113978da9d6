package com.dormelio.net.http;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointTunnelImpl;

import java.io.IOException;
import java.util.HashMap;

/**
 * The "http" tunnelling method: a connection carried by HTTP requests and responses.
 */
public class HttpTunnelImpl implements EndpointTunnelImpl
{
	public Endpoint getInstance(String host, int port, String proxyHost, int proxyPort, HashMap options)
		throws IOException
	{
		return new HttpEndpoint(host, port, proxyHost, proxyPort, options);
	}
}
