package com.dormelio.net.httpCommon;

import com.dormelio.net.ProxyAuthData;

import java.io.IOException;

/**
 * Builds the messages of an NTLM exchange; messages are base64 text, without the "NTLM " prefix.
 */
public interface NtlmMsgProvider
{
	/**
	 * @return true if credentials must be given with {@link #setCredentials(ProxyAuthData)}
	 */
	boolean needCredentials();

	/**
	 * @param data the user, password and domain
	 */
	void setCredentials(ProxyAuthData data);

	/**
	 * @return the Type 1 (negotiate) message
	 * @throws IOException if it cannot be built
	 */
	String getType1() throws IOException;

	/**
	 * @param type2 the server's Type 2 (challenge) message
	 * @return the Type 3 (authenticate) message
	 * @throws IOException if the challenge cannot be read
	 */
	String getType3(String type2) throws IOException;

	/**
	 * Forgets the exchange and the credentials.
	 */
	void reset();
}
