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

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof ProxyAuthDomain) && name.equals(((ProxyAuthDomain) o).name);
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
