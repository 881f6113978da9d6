package com.dormelio.net.http;

import com.dormelio.net.ConnectionHandler;
import com.dormelio.net.ProxyEndpoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

/**
 * The handler of the "http" protocol: connections that start with an HTTP POST go to an
 * {@link HttpServerConnection}, which hands the tunnelled sessions to the listener's queue.
 */
public class HttpConnectionHandler implements ConnectionHandler
{
	private static final byte[] PREFIX = "POST ".getBytes(StandardCharsets.US_ASCII);

	/** The longest wait for the first bytes of a connection. */
	private static final int CHECK_TIMEOUT = 2000;

	public boolean isUniversal()
	{
		return false;
	}

	public boolean check(ProxyEndpoint ep)
	{
		byte[] seen = new byte[PREFIX.length];
		int n = 0;
		boolean match = true;
		try
		{
			PushbackInputStream in = (PushbackInputStream) ep.getInputStream();
			int timeout = ep.getSoTimeout();
			ep.setSoTimeout(CHECK_TIMEOUT);
			try
			{
				while (match && n < PREFIX.length)
				{
					int c = in.read();
					if (c < 0)
						break;
					seen[n] = (byte) c;
					match = c == PREFIX[n];
					n++;
				}
			}
			finally
			{
				if (n > 0)
					in.unread(seen, 0, n);
				ep.setSoTimeout(timeout);
			}
		}
		catch (IOException ex)
		{
			return false;
		}
		return match && n == PREFIX.length;
	}

	public void accept(ProxyEndpoint ep, LinkedList queue)
	{
		try
		{
			new HttpServerConnection(queue, ep, new DataInputStream(ep.getInputStream()),
				new DataOutputStream(ep.getOutputStream())).start();
		}
		catch (IOException ex)
		{
			synchronized (queue)
			{
				queue.addLast(ex);
				queue.notifyAll();
			}
		}
	}
}
