package com.dormelio.net.httpCommon;

import com.dormelio.net.ProxyAuthData;

import java.io.IOException;

/**
 * NTLM through Windows' security support provider interface (SSPI), with the logged-in user's credentials. SSPI
 * is reached through the native library "NtlmSspi", which only Windows hosts have; where it is absent the
 * constructor refuses, and {@link NtlmProxyAuthScheme} uses {@link NtlmGenericMsgProvider}.
 */
public class NtlmNativeMsgProvider implements NtlmMsgProvider
{
	private static final boolean AVAILABLE = load();

	private long context = 0;

	private static boolean load()
	{
		try
		{
			System.loadLibrary("NtlmSspi");
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	/**
	 * @throws UnsupportedOperationException where SSPI is absent
	 */
	public NtlmNativeMsgProvider()
	{
		if (!AVAILABLE)
			throw new UnsupportedOperationException("SSPI is not available on this host.");
	}

	public boolean needCredentials()
	{
		return false;
	}

	public void setCredentials(ProxyAuthData data)
	{
	}

	public String getType1() throws IOException
	{
		reset();
		context = openContext();
		return nextMessage(context, null);
	}

	public String getType3(String type2) throws IOException
	{
		return nextMessage(context, type2);
	}

	public void reset()
	{
		if (context != 0)
			closeContext(context);
		context = 0;
	}

	private static native long openContext() throws IOException;

	private static native String nextMessage(long context, String input) throws IOException;

	private static native void closeContext(long context);
}
