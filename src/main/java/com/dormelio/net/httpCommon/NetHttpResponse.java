package com.dormelio.net.httpCommon;

import com.dormelio.util.net.HttpResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HTTP response: its status line and headers (a body, if any, follows on the same stream).
 */
public class NetHttpResponse implements HttpResponse
{
	private int code;
	private String message;
	private int httpVer;
	private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Reads the status line and the headers, up to the blank line; nothing more is read.
	 *
	 * @param in the stream
	 * @throws IOException if the stream fails or the response is malformed
	 */
	public NetHttpResponse(DataInputStream in) throws IOException
	{
		String status = readLine(in);
		String[] parts = status.split(" ", 3);
		try
		{
			httpVer = parseVersion(parts[0]);
			code = Integer.parseInt(parts[1]);
		}
		catch (RuntimeException ex)
		{
			throw new IOException("Malformed HTTP status line: " + status);
		}
		message = parts.length > 2 ? parts[2] : "";
		readHeaders(in, headers);
	}

	/**
	 * Creates a response to send.
	 *
	 * @param code the status code
	 * @param msg the reason phrase
	 * @param contentLength the length of the body that follows
	 * @param close true to close the connection after the response
	 * @param httpVer 10 for HTTP/1.0, 11 for HTTP/1.1
	 */
	public NetHttpResponse(int code, String msg, int contentLength, boolean close, int httpVer)
	{
		this.code = code;
		this.message = msg;
		this.httpVer = httpVer;
		headers.put("Content-Length", Integer.toString(contentLength));
		headers.put("Connection", close ? "close" : "keep-alive");
	}

	/** @return the status code */
	public int getCode()
	{
		return code;
	}

	/** @return the class of the status code: 100, 200, 300, 400 or 500 */
	public int getCodeType()
	{
		return (code / 100) * 100;
	}

	/** @return the reason phrase */
	public String getMessage()
	{
		return message;
	}

	/**
	 * @param name the header name, in any case
	 * @return its value (repeated headers joined with ", "), or null
	 */
	public String getHeader(String name)
	{
		return headers.get(name);
	}

	/** @return the Content-Length, 0 if there is none */
	public int getLength()
	{
		return contentLength(headers);
	}

	/** @return 10 for HTTP/1.0, 11 for HTTP/1.1 */
	public int getHTTPVersion()
	{
		return httpVer;
	}

	public void send(DataOutputStream out) throws IOException
	{
		writeHead(out, versionName(httpVer) + " " + code + " " + message, headers);
	}

	@Override
	public String toString()
	{
		StringWriter buf = new StringWriter();
		buf.write(versionName(httpVer) + " " + code + " " + message);
		for (Map.Entry<String, String> h : headers.entrySet())
			buf.write("\n" + h.getKey() + ": " + h.getValue());
		return buf.toString();
	}

	// Helpers shared with NetHttpRequest

	/** Reads one line, without its CR LF. */
	static String readLine(DataInputStream in) throws IOException
	{
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n')
		{
			if (c < 0)
				throw new EOFException("End of stream in HTTP header");
			if (c != '\r')
				line.append((char) c);
		}
		return line.toString();
	}

	/** Reads header lines up to the blank line; repeated headers are joined with ", ". */
	static void readHeaders(DataInputStream in, Map<String, String> headers) throws IOException
	{
		for (String line = readLine(in); line.length() > 0; line = readLine(in))
		{
			int colon = line.indexOf(':');
			if (colon <= 0)
				throw new IOException("Malformed HTTP header: " + line);
			String name = line.substring(0, colon).trim();
			String value = line.substring(colon + 1).trim();
			headers.merge(name, value, (a, b) -> a + ", " + b);
		}
	}

	/** Writes a first line, the headers and the blank line. */
	static void writeHead(DataOutputStream out, String first, Map<String, String> headers) throws IOException
	{
		StringBuilder head = new StringBuilder(first).append("\r\n");
		for (Map.Entry<String, String> h : headers.entrySet())
			head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		head.append("\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	static int contentLength(Map<String, String> headers)
	{
		String len = headers.get("Content-Length");
		return len == null ? 0 : Integer.parseInt(len.trim());
	}

	static int parseVersion(String version) throws IOException
	{
		if (version.equals("HTTP/1.1"))
			return 11;
		if (version.equals("HTTP/1.0"))
			return 10;
		throw new IOException("Unsupported HTTP version: " + version);
	}

	static String versionName(int httpVer)
	{
		return httpVer == 10 ? "HTTP/1.0" : "HTTP/1.1";
	}
}
