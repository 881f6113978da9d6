package com.dormelio.util;

/**
 * A read-only message: the class whose resources hold it, its key and its parameters.
 */
public class I18nMessage
{
	private final String context;
	private final String key;
	private final String[] params;

	/**
	 * Creates a message without parameters.
	 * 
	 * @param context the name of the class whose resources hold the message
	 * @param key the message key
	 */
	public I18nMessage(String context, String key)
	{
		this(context, key, new String[0]);
	}

	/**
	 * Creates a message with parameters.
	 * 
	 * @param context the name of the class whose resources hold the message
	 * @param key the message key
	 * @param params the message parameters
	 */
	public I18nMessage(String context, String key, String[] params)
	{
		this.context = context;
		this.key = key;
		this.params = params.clone();
	}

	/**
	 * Gets the class whose resources hold the message.
	 * 
	 * @return the class, or null if it cannot be loaded
	 */
	public Class getContext()
	{
		try
		{
			return Class.forName(context);
		}
		catch (ClassNotFoundException ex)
		{
			return null;
		}
	}

	/**
	 * Gets the message key.
	 * 
	 * @return the key
	 */
	public String getMessageName()
	{
		return key;
	}

	/**
	 * Gets the message text, formatted with its parameters.
	 */
	@Override
	public String toString()
	{
		Class cls = getContext();
		return cls == null ? key : I18n.create(cls, false).getFormattedString(key, params);
	}
}
