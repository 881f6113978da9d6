package com.dormelio.net.httpCommon;

/**
 * The domain for which proxy credentials are asked.
 */
public class ProxyAuthDomain
{
	private final String name;

	/**
	 * @param name the domain name, may be empty
	 */
	public ProxyAuthDomain(String name)
	{
		this.name = name;
	}

	/**
	 * @return the domain name
	 */
	public String getName()
	{
		return name;
	}

}
