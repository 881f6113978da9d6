package com.dormelio.net.httpCommon;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HTTP request: its request line and headers (a body, if any, follows on the same stream). A request of the
 * HTTP tunnel carries its request type, session, sequence number and end flag in its path,
 * "/tunnel/REQUEST/SESSION/SEQUENCE[/done]".
 */
public class NetHttpRequest
{
	/** The method names, by method number (0 POST, 3 CONNECT). */
	private static final String[] METHODS = { "POST", "GET", "HEAD", "CONNECT" };

	private static final String TUNNEL_PATH = "/tunnel/";

	private String host;
	private int port;
	private int method;
	private String path;
	private int httpVer;
	private int request = -1;
	private int session = -1;
	private boolean done = false;
	private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Creates a request to send.
	 *
	 * @param host the host the request is for
	 * @param port its port
	 * @param method the method number (0 POST, 3 CONNECT)
	 * @param path the path, or null for "host:port" (as CONNECT takes it)
	 * @param contentLength the length of the body that follows
	 * @param close true to close the connection after the response
	 * @param httpVer 10 for HTTP/1.0, 11 for HTTP/1.1
	 */
	public NetHttpRequest(String host, int port, int method, String path, int contentLength, boolean close,
		int httpVer)
	{
		this.host = host;
		this.port = port;
		this.method = method;
		this.path = path == null ? host + ":" + port : path;
		this.httpVer = httpVer;
		headers.put("Host", host + ":" + port);
		if (method != 3)
			headers.put("Content-Length", Integer.toString(contentLength));
		if (close)
			headers.put("Connection", "close");
	}

	/**
	 * Creates a request of the HTTP tunnel, a POST.
	 *
	 * @param host the host the request is for
	 * @param port its port
	 * @param method the method number (0 POST)
	 * @param request the tunnel request type
	 * @param session the session id
	 * @param seq the sequence number
	 * @param contentLength the length of the body that follows
	 * @param done true if this is the last request of its kind
	 * @param httpVer 10 for HTTP/1.0, 11 for HTTP/1.1
	 */
	public NetHttpRequest(String host, int port, int method, int request, int session, int seq, int contentLength,
		boolean done, int httpVer)
	{
		this(host, port, method, TUNNEL_PATH + request + "/" + session + "/" + seq + (done ? "/done" : ""),
			contentLength, false, httpVer);
		this.request = request;
		this.session = session;
		this.done = done;
	}

	/**
	 * Reads a request line and its headers, up to the blank line; nothing more is read.
	 *
	 * @param in the stream
	 * @throws IOException if the stream fails or the request is malformed
	 */
	public NetHttpRequest(DataInputStream in) throws IOException
	{
		String line = NetHttpResponse.readLine(in);
		String[] parts = line.split(" ");
		if (parts.length != 3)
			throw new IOException("Malformed HTTP request line: " + line);
		method = -1;
		for (int i = 0; i < METHODS.length; i++)
			if (METHODS[i].equals(parts[0]))
				method = i;
		path = parts[1];
		if (path.startsWith("http://"))
		{
			int slash = path.indexOf('/', 7);
			path = slash < 0 ? "/" : path.substring(slash);
		}
		httpVer = NetHttpResponse.parseVersion(parts[2]);
		NetHttpResponse.readHeaders(in, headers);

		if (path.startsWith(TUNNEL_PATH))
		{
			String[] fields = path.substring(TUNNEL_PATH.length()).split("/");
			try
			{
				request = Integer.parseInt(fields[0]);
				session = Integer.parseInt(fields[1]);
				Integer.parseInt(fields[2]); // the sequence number, checked by the session
				done = fields.length > 3 && fields[3].equals("done");
			}
			catch (RuntimeException ex)
			{
				throw new IOException("Malformed tunnel request: " + path);
			}
		}
	}

	/**
	 * Writes the request line and headers.
	 *
	 * @param out the stream
	 * @throws IOException if writing fails
	 */
	public void send(DataOutputStream out) throws IOException
	{
		String target = method == 3 ? path : "http://" + host + ":" + port + path;
		NetHttpResponse.writeHead(out, METHODS[method] + " " + target + " "
			+ NetHttpResponse.versionName(httpVer), headers);
	}

	/**
	 * @param name the header name
	 * @param value its value, replacing any other
	 */
	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	/**
	 * @param name the header name, in any case
	 * @return its value, or null
	 */
	public String getHeader(String name)
	{
		return headers.get(name);
	}

	/** @return the path (for CONNECT, "host:port") */
	public String getPath()
	{
		return path;
	}

	/** @return the method number (0 POST, 3 CONNECT), -1 for another method */
	public int getMethod()
	{
		return method;
	}

	/** @return 10 for HTTP/1.0, 11 for HTTP/1.1 */
	public int getHttpVersion()
	{
		return httpVer;
	}

	/** @return the Content-Length, 0 if there is none */
	public int getLength()
	{
		return NetHttpResponse.contentLength(headers);
	}

	/** @return the tunnel request type, -1 if this is not a tunnel request */
	public int getRequest()
	{
		return request;
	}

	/** @return the tunnel session id, -1 if this is not a tunnel request */
	public int getSession()
	{
		return session;
	}

	/** @return true if this is the last tunnel request of its kind */
	public boolean isDone()
	{
		return done;
	}

	@Override
	public String toString()
	{
		return (method >= 0 ? METHODS[method] : "?") + " " + path + " " + NetHttpResponse.versionName(httpVer);
	}
}
