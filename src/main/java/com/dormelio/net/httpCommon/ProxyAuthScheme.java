package com.dormelio.net.httpCommon;

import java.io.IOException;
import java.util.HashMap;

/**
 * One proxy authentication scheme. {@link ProxyAuthenticator} loads the scheme named "x" by name, as
 * com.dormelio.net.httpCommon.XProxyAuthScheme.
 */
public interface ProxyAuthScheme
{
	/**
	 * Takes the arguments the proxy gave for the scheme.
	 *
	 * @param args the arguments
	 * @return true if the scheme can be used
	 */
	boolean setArgs(HashMap args);

	/**
	 * @return the strength of the scheme; the strongest one offered is used
	 */
	int getStrength();

	/**
	 * Looks at the proxy's response to the last request.
	 *
	 * @param resp the response
	 * @return true while authentication goes on, false once done
	 * @throws IOException if the proxy refused
	 */
	boolean checkResponse(NetHttpResponse resp) throws IOException;

	/**
	 * Adds the scheme's credentials to a request.
	 *
	 * @param req the request
	 * @throws IOException if no credentials can be had
	 */
	void authenticate(NetHttpRequest req) throws IOException;

	/**
	 * @return true if the next request must go on a new connection
	 */
	boolean disconnectRequired();
}
