package com.dormelio.util;

import java.util.NoSuchElementException;

/**
 * Splits a string into tokens separated by white space; a double-quoted token stays one token, without its
 * quotes.
 */
public class QuotedStringTokenizer
{
	private final String str;
	private int pos = 0;

	/**
	 * Creates a tokenizer for a string.
	 * 
	 * @param str the string to split
	 */
	public QuotedStringTokenizer(String str)
	{
		this.str = str;
	}

	/**
	 * Tests for another token.
	 * 
	 * @return true if another token remains
	 */
	public boolean hasMoreTokens()
	{
		while (pos < str.length() && Character.isWhitespace(str.charAt(pos)))
			pos++;
		return pos < str.length();
	}

	/**
	 * Gets the next token.
	 * 
	 * @return the token
	 * @throws java.util.NoSuchElementException if there are no more tokens
	 */
	public String nextToken()
	{
		if (!hasMoreTokens())
			throw new NoSuchElementException();

		int start = pos;
		if (str.charAt(pos) == '"')
		{
			int end = str.indexOf('"', start + 1);
			if (end < 0)
				end = str.length();
			pos = Math.min(end + 1, str.length());
			return str.substring(start + 1, end);
		}
		while (pos < str.length() && !Character.isWhitespace(str.charAt(pos)))
			pos++;
		return str.substring(start, pos);
	}
}
