package com.dormelio.net.httpCommon;

import java.util.HashMap;

/**
 * Receives the authentication schemes that {@link HttpHeaderParser#parseAuth} finds in a Proxy-Authenticate
 * header.
 */
public interface AuthenticateHandler
{
	/**
	 * One scheme and its arguments; an argument without a name is keyed "".
	 *
	 * @param name the scheme, in lower case
	 * @param args its arguments
	 * @return true to go on with the next scheme, false to stop parsing
	 */
	boolean scheme(String name, HashMap args);
}
