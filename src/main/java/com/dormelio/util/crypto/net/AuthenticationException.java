package com.dormelio.util.crypto.net;

/**
 * An exception that is thrown when there is a problem authenticating a message from an otherwise trusted sender.
 * 
 * 
 */
public class AuthenticationException extends Exception
{
	/** Unknown problem with a message's authentication */
	public static final int REASON_UNKNOWN = 0;

	/** A data-carrying packet was "not signed" */
	public static final int REASON_NOT_SIGNED = 1;

	/**
	 * A data-carrying packet decoded to something other than a signed packet
	 */
	public static final int REASON_SYNTAX_ERROR = 2;

	/** The sequence number of the packet is too old */
	public static final int REASON_SEQUENCE_STALE = 3;

	/** The sequence number of the packet has been used previously */
	public static final int REASON_SEQUENCE_REUSED = 4;

	/** Message from an "unknown server" */
	public static final int REASON_UNKNOWN_SERVER = 5;

	/** Message uses an unknown algorithm */
	public static final int REASON_UNKNOWN_ALGORITHM = 6;

	/** Message has been tampered with */
	public static final int REASON_TAMPERED = 7;

	/** The reason for the exception */
	private int reason;

	/**
	 * Construct an authentication exception.
	 * 
	 * @param message
	 *            the exception message.
	 * @param reason
	 *            The reason for the exception using any standard
	 *            <code>REASON_</code> constants for this class.
	 */
	public AuthenticationException(String message, int reason)
	{
		// Callers tell failures apart by this code. For example, SequenceManager uses 3 for stale
		// numbers and 4 for reused ones.
		super(message);

		// Stored as given. Values outside the REASON_ constants are not rejected.
		this.reason = reason;
	}

	/**
	 * Return the reason for the exception.
	 * 
	 * @return the exception reason.
	 */
	public int getReason()
	{
		return reason;
	}
}
