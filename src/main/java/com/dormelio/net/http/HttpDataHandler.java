package com.dormelio.net.http;

/**
 * Moves the data of a tunnelled connection through the HTTP connections attached to it. An
 * {@link HttpConnection} attaches itself for each block of data a request carries or a response is to carry.
 */
public interface HttpDataHandler
{
	/**
	 * Reads the block of data the connection's request carries; returns when the block is read.
	 *
	 * @param conn the connection
	 */
	void readAttach(HttpConnection conn);

	/**
	 * @return the number of bytes waiting to be sent to the client
	 */
	int writeAvailable();

	/**
	 * Writes the block of data the connection's response is to carry; returns when the block is written.
	 *
	 * @param conn the connection
	 */
	void writeAttach(HttpConnection conn);

	/**
	 * The connection's read block is used up.
	 *
	 * @param conn the connection
	 * @param reason why
	 */
	void readDetach(HttpConnection conn, String reason);

	/**
	 * The connection's write block is complete.
	 *
	 * @param conn the connection
	 * @param reason why
	 */
	void writeDetach(HttpConnection conn, String reason);
}
