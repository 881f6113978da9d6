package com.dormelio.util.command.net;

import com.dormelio.util.QuotedStringTokenizer;
import com.dormelio.util.command.CommandAdapter;
import com.dormelio.util.command.CommandProcessor;

/**
 * Hangup the remote processor connection.
 * 
 */
public class HangupCmd extends CommandAdapter
{
	/**
	 * The processor this command hangs up. It is set once by the constructor and may differ from
	 * the cp passed to execute.
	 */
	RemoteCommandProcessor rcp = null;

	/**
	 * Construct the hangup command.
	 * 
	 * @param cp
	 *              The remote command processor to hangup.
	 * 
	 */
	public HangupCmd(RemoteCommandProcessor cp)
	{
		setDescription("Hang up the remote management console connection.");
		setUsage("usage: @");
		this.rcp = cp;
	}

	/**
	 * Hangup the remote command processor.
	 * 
	 * @see com.dormelio.util.command.Command#execute
	 */
	@Override
	public void execute(CommandProcessor cp, String cmd,
		QuotedStringTokenizer args)
	{
		// If there are any extra arguments, show usage and quit
		if(args.hasMoreTokens())
		{
			// Any argument at all rejects the whole command, so "bye" followed by extra words
			// leaves the connection up.
			sendResponse(RESP_SYNTAX_ERROR, getUsage(cmd));
			return;
		}

		// Do it
		rcp.hangup();
	}
}
