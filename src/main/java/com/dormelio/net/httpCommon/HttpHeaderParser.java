package com.dormelio.net.httpCommon;

import com.dormelio.net.NetDebug;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * This class provides a means of parsing complex headers from an HTTP
 * result header.
 *
 */
public class HttpHeaderParser
{
	/**
	 * Delimiters come back as one-character tokens. Every other token is a run of characters that
	 * contains none of these.
	 */
	private static final String AUTH_DELIMS = " \t,=\"\\";

	//	HTTP value parse states.
	private static final byte ST_SCHEME = 1;
	private static final byte ST_PARAM_NAME = 2;
	private static final byte ST_EQUALS = 3;
	private static final byte ST_PARAM_VALUE = 4;
	private static final byte ST_NEXT_PARAM = 5;
	private static final byte ST_AMBIG_NAME = 6;
	private static final byte ST_AMBIG_SEP = 7;
	private static final byte ST_COMMA = 8;

	private static I18n i18n = I18n.create(HttpHeaderParser.class);

	private HttpHeaderParser() { }

	/**
	 * Parse the HTTP response or reply to determine what authentication
	 * schemes are supported by the server, passing each discovered scheme
	 * to the {@code handler} provided.
	 *
	 * @param	resp		the response or reply to parse
	 * @param	handler	the handler for scheme args
	 * @throws	IOException if the header is missing or malformed
	 */
	public static void parseAuth(NetHttpResponse resp,
		AuthenticateHandler handler) throws IOException
	{
		String auth = resp.getHeader("Proxy-Authenticate");

		if (auth == null)
			throw new IOException(i18n.getString(
				StringsProperties.PROXYAUTHENTICATEPARSER_NOAUTHHEADER,
				resp.toString()));

		if (NetDebug.HTTP_AUTH_PARSE.show())
			LogSupport.message(HttpHeaderParser.class, "parseAuth",
				"parsing '" + auth + "'");

		StringTokenizer parser =
			new StringTokenizer(auth, AUTH_DELIMS, true);

		byte state = ST_SCHEME;
		boolean isDelimiter = false;
		// One exception instance is built up front and thrown from any state that meets an
		// unexpected token.
		IOException ex = new IOException("Authorization parse error");
		String scheme = null;
		String argName = null;
		String argValue = null;
		String ambiguous = null;
		HashMap args = null;
		boolean escaped = false;
		boolean quoted = false;

		while (parser.hasMoreTokens())
		{
			String token = parser.nextToken();

			if (NetDebug.HTTP_AUTH_PARSE.show())
				LogSupport.message(HttpHeaderParser.class, "parseAuth",
					"token='" + token + "', state=" + state);

			// A word token holds no delimiter character, so only a one-character delimiter token
			// can match here.
			isDelimiter = (AUTH_DELIMS.indexOf(token) >= 0);

			switch (state)
			{
				case ST_SCHEME: //	Parsing auth scheme name
					if (isDelimiter)
					{
						if (!token.equals(" ") && !token.equals("\t"))
							throw ex;

						break;
					}

					// Scheme names are lower-cased with a fixed locale, so handlers can match them
					// whatever the header's case or the default locale.
					scheme = token.toLowerCase(Locale.ENGLISH);
					args = new HashMap();
					state = ST_PARAM_NAME;

					break;

				case ST_PARAM_NAME: //	Parsing params - NAME
					if (isDelimiter)
					{
						//	Name separator
						if (token.equals(","))
						{
							// A comma straight after the scheme name means a scheme with no
							// parameters, and the handler gets an empty map. A false return from
							// the handler ends parsing at once.
							if (!handler.scheme(scheme, args))
								return;

							state = ST_SCHEME;
							break;
						}

						//	Leading whitespace (ignore)
						else if (token.equals(" ") || token.equals("\t"))
							break;

						//	Anything else according to state
						throw ex;
					}

					//	Just have the name
					argName = token;
					state = ST_EQUALS;

					break;

				case ST_EQUALS: //	Parsing param - '='
					//	Next state (value part)
					if (token.equals("="))
					{
						argValue = "";
						state = ST_PARAM_VALUE;

						break;
					}

					//	Parameter set terminator
					if (token.equals(","))
					{
						// A single word followed by a comma is a bare token, stored under the
						// empty key. For example, "NTLM abc," gives {"" = "abc"}.
						args.put("", argName);

						if (!handler.scheme(scheme, args))
							return;

						state = ST_SCHEME;
						break;
					}

					//	Anything else according to state
					throw ex;

				case ST_PARAM_VALUE: //	Parsing params - VALUE
					//	Escape
					if (escaped)
					{
						// The whole token after a backslash is appended, even a multi-character
						// word. For example, "a\"b" yields a"b.
						argValue += token;
						escaped = false;
					}

					/*
					or	Quoted string section of value
					*/
					else if (quoted)
					{
						//	Terminator - next state
						if (token.equals("\""))
						{
							// Until the closing quote, spaces, commas and '=' are kept as value
							// text. Only a quote or a backslash is special.
							quoted = false;
							state = ST_NEXT_PARAM;
						}

						//	Escape is next char
						else if (token.equals("\\"))
							escaped = true;

						//	Literal character - add to value
						else
							argValue += token;
					}

					/*
					or	Unquoted string or single quote char
					*/
					else
					{
						//	String quoter
						if (token.equals("\""))
							quoted = true;

						//	Assignment token, timewarp to next state
						else if (token.equals("="))
						{
							//	Must have nothing put delims to this point
							if (!args.isEmpty())
								throw ex;

							// A second '=' right after "name=" rebuilds a padded bare token, so
							// "abc==" gives {"" = "abc=="}. This is accepted only as the scheme's
							// first item, and only a comma may follow it.
							args.put("", argName + "==");

							if (!handler.scheme(scheme, args))
								return;

							state = ST_COMMA;
						}

						//	Parmeter set end, timewarp to next scheme state
						else if (token.equals(","))
						{
							//	Must have nothing put delims to this point
							if (!args.isEmpty())
								throw ex;

							// "abc=," is a bare token with single padding and gives {"" = "abc="}.
							// This too is accepted only as the first item.
							args.put("", argName + "=");

							if (!handler.scheme(scheme, args))
								return;

							state = ST_SCHEME;
						}

						//	Other delim characters, throw
						else if (isDelimiter)
							throw ex;

						//	It's a lovely value
						else
						{
							argValue = token;
							//	Next state (lookahead)
							state = ST_NEXT_PARAM;
						}
					}

					break;

				case ST_NEXT_PARAM: //	Determine next parsing state (lookahead)
					// Parameter names are lower-cased when stored, and the value is kept as read.
					// Only a comma may follow a value, so whitespace before that comma throws.
					args.put(argName.toLowerCase(Locale.ENGLISH), argValue);
					//	Reset parameter fields
					argName = null;
					argValue = null;

					//	Subset of (',')
					if (token.equals(","))
						state = ST_AMBIG_NAME;
					else
						throw ex;

					break;

				// After a comma, the next word may be another parameter name or a new scheme. It
				// is held in ambiguous until the following token decides.
				case ST_AMBIG_NAME: //	Determining whether we've got another param pair
					//	Eventual "name" is a string
					if (!isDelimiter)
					{
						ambiguous = token;
						state = ST_AMBIG_SEP;

						break;
					}

					//	Leading whitespace (ignore)
					if (token.equals(" ") || token.equals("\t"))
						break;

					//	Anything else according to state
					throw ex;

				case ST_AMBIG_SEP: //	Separator decides whether ambiguous is a name or a scheme
					//	Equal sign completes pair
					if (token.equals("="))
					{
						//	Restore ambiguous, set up next pair
						argName = ambiguous;
						argValue = "";
						ambiguous = null;
						state = ST_PARAM_VALUE;

						break;
					}

					/*
					No equal sign, so the ambiguous token names a new scheme.
					Whitespace means the new scheme may have parameters;
					a comma means it has none.
					*/
					if (token.equals(" ") || token.equals("\t"))
					{
						//	Complete the last scheme
						if (!handler.scheme(scheme, args))
							return;

						//	Continue with an empty set of args
						scheme = ambiguous.toLowerCase(Locale.ENGLISH);
						ambiguous = null;
						args = new HashMap();
						state = ST_PARAM_NAME;
					}

					else if (token.equals(","))
					{
						//	Handle the first arg list
						if (!handler.scheme(scheme, args))
							return;

						//	Handle the ambiguous as a scheme
						scheme = ambiguous.toLowerCase(Locale.ENGLISH);
						ambiguous = null;
						args = new HashMap();

						// The new scheme gets its empty map here, because the state returns to
						// ST_SCHEME and nothing else would complete it.
						if (!handler.scheme(scheme, args))
							return;

						state = ST_SCHEME;
					}

					else
						throw ex;

					break;

				case ST_COMMA: //	Timewarped from VALUE, must see comma
					if (!token.equals(","))
						throw ex;

					state = ST_SCHEME;

					break;
			}
		}

		/*
		Last state determines completion and actions.
		*/
		switch (state)
		{
			case ST_EQUALS: //	Got a name, no more invocation arguments
				//	Can still terminate scheme
				args.put("", argName);

				break;

			// A trailing "name=" is a padded bare token only when no parameter came before it.
			case ST_PARAM_VALUE: //	Parsing param value
				//	Complete last value
				if (args.isEmpty())
					args.put("", argName + "=");
				else
					throw ex;

				break;

			case ST_NEXT_PARAM: //	Got a name=value, scheme may terminate
				args.put(argName.toLowerCase(Locale.ENGLISH), argValue);

				break;

			case ST_PARAM_NAME: //	Scheme with no further arguments
				break;

			// The handler already received this scheme when the second '=' was read, so it is not
			// called again.
			case ST_COMMA: //	Value already handed to the handler
				return;

			case ST_AMBIG_SEP: //	The ambiguous token is a last scheme, without arguments
				if (!handler.scheme(scheme, args))
					return;

				// The held word becomes the last scheme and is handed over with empty args by the
				// final call below.
				scheme = ambiguous.toLowerCase(Locale.ENGLISH);
				args = new HashMap();

				break;

			// ST_SCHEME and ST_AMBIG_NAME end here, so an empty header, or one ending in a comma,
			// throws even after earlier schemes were handed over.
			default: //	Other states require more tokens
				throw ex;
		}

		//	Invoke scheme handler
		handler.scheme(scheme, args);
	}

	/**
	 * Parse the value passed as an arg list.  Results are returned in a map
	 * of strings, indexed by lower-cased argument name.
	 *
	 * @param value		the value of the arg list
	 * @return the hash map containing the parameters in the list
	 * @throws IOException If a parsing error occurs
	 */
	public static HashMap parseArgList(String value) throws IOException
	{
		// This uses the same tokenizing as parseAuth, but with no scheme name and no bare tokens.
		// Every item must be name=value, and items are separated by commas.
		StringTokenizer parser =
			new StringTokenizer(value, AUTH_DELIMS, true);

		HashMap args = new HashMap();
		byte state = ST_PARAM_NAME;
		boolean isDelimiter = false;
		String argName = null;
		String argValue = null;
		boolean escaped = false;
		boolean quoted = false;
		IOException ex = new IOException("Header parse error");

		while (parser.hasMoreTokens())
		{
			String token = parser.nextToken();

			isDelimiter = (AUTH_DELIMS.indexOf(token) >= 0);

			switch (state)
			{
				case ST_PARAM_NAME: //	Parsing params - NAME
					if (isDelimiter)
					{
						//	Leading whitespace (ignore)
						if (token.equals(" ") || token.equals("\t"))
							break;

						//	Anything else according to state
						throw ex;
					}

					//	Just have the name
					argName = token.toLowerCase(Locale.ENGLISH);
					state = ST_EQUALS;

					break;

				case ST_EQUALS: //	Parsing param - '='
					//	Next state (value part)
					if (token.equals("="))
					{
						// The value starts empty, so a="" yields an empty value.
						argValue = "";
						state = ST_PARAM_VALUE;
					}

					//	Anything else according to state
					else
						throw ex;

					break;

				case ST_PARAM_VALUE: //	Parsing params - VALUE
					//	Escape
					if (escaped)
					{
						argValue += token;
						escaped = false;
					}

					/*
					or	Quoted string section of value
					*/
					else if (quoted)
					{
						//	Terminator - next state
						if (token.equals("\""))
						{
							quoted = false;
							state = ST_NEXT_PARAM;
						}

						//	Escape is next char
						else if (token.equals("\\"))
							escaped = true;

						//	Literal character - add to value
						else
							argValue += token;
					}

					/*
					or	Unquoted string or single char
					*/
					else
					{
						//	String quoter
						if (token.equals("\""))
							quoted = true;

						//	Other delim characters, throw
						else if (isDelimiter)
							throw ex;

						//	It's a lovely value
						else
						{
							argValue = token;
							//	Next state (lookahead)
							state = ST_NEXT_PARAM;
						}
					}

					break;

				case ST_NEXT_PARAM: //	Determine next parsing state (lookahead)
					args.put(argName, argValue);
					//	Reset parameter fields
					argName = null;
					argValue = null;

					//	Subset of (',')
					if (token.equals(","))
						state = ST_PARAM_NAME;
					else
						throw ex;

					break;
			}
		}

		//	Need at least one full param pair
		if (state != ST_NEXT_PARAM)
			throw ex;
		// ST_NEXT_PARAM stores a pair only when the next token arrives, so the last pair is stored
		// here. Empty input, a trailing comma or a trailing "name=" never reach this line.
		args.put(argName, argValue);

		return args;
	}
}
