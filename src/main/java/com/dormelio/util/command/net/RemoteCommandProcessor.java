package com.dormelio.util.command.net;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointListener;
import com.dormelio.net.EndpointSecurity;
import com.dormelio.util.Debug;
import com.dormelio.util.command.CommandProcessor;
import com.dormelio.util.log.LogSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A remote command processor has access to a command processor object and allows a remote computer to connect to it to operate the command processor remotely. This
 * is a very minimalist (LOW-LEVEL) remote management tool as this allows client computers access to an input stream as if they were standard-in and standard out for the
 * executing server program. At any rate, this should never be handed out to end users but will
 * provide a mechanism by which a given server program can be operated by a remote management computer. Of course, you can provide the CommandProcessor with any number
 * of other commands that you'd like.
 * 
 * 
 */
public class RemoteCommandProcessor
{
	/** The command processor we use to do our work */
	private CommandProcessor cp = null;

	/** The output stream to print anything to */
	private PrintStream out = null;

	/** The error stream to print anything to */
	private PrintStream err = null;

	/** The console reader used for the remote */
	private BufferedReader console = null;

	/** The endpoint currently attached */
	private Endpoint endpoint = null;

	/** The location of the keystore containing the attach verification certificate */
	private File keyFile = null;

	/** The password for the attach verification certificate entry in the keystore */
	private char[] keyPass = null;

	/** The location of the truststore containing the trusted certificates */
	private File trustFile = null;

	/** The password for the truststore */
	private char[] trustPass = null;

	/**
	 * Create a new RemoteCommandProcessor.
	 * 
	 * @param cp
	 *              The command processor used to run the remote commands.
	 */
	public RemoteCommandProcessor(CommandProcessor cp)
	{
		// The processor is altered in place: "bye" is registered bound to this instance, and the
		// prompt is cleared so remote clients see only command output.
		this.cp = cp;

		// Add our commands to it
		cp.addCommand("bye", new HangupCmd(this));

		// Disable the prompt
		cp.setPrompt("");
	}

	/**
	 * Return the local state of this RCP.
	 * 
	 * @return true if the RCP is already bound to an endpoint, false otherwise.
	 */
	public boolean isAttached()
	{
		// endpoint stays set until attach has put the local streams back, so this reports true
		// through the whole session and its teardown.
		return endpoint != null;
	}

	/**
	 * Attach to the given Endpoint.
	 * 
	 * @param s
	 *              The endpoint to run through the console processor.
	 * @return False if the command processor finished normally, true if an I/O error occurred.
	 * @throws IllegalStateException
	 *               if we are already attached to an endpoint.
	 */
	public boolean attach(Endpoint s) throws IllegalStateException
	{
		boolean running = true;

		// Claiming endpoint under the lock allows one session at a time. A second attach throws
		// before any stream is touched.
		Debug.lockEnter(this, "attach", null, this);
		synchronized(this)
		{
			if(endpoint != null)
				throw new IllegalStateException("AlreadyAttached");

			endpoint = s;
		}
		// The lock is released before cp.run so that hangup, called by the "bye" command from
		// inside that run, can take it.
		Debug.lockLeave(this, "attach", null, this);

		// Save off what we need
		PrintStream saveErr = cp.getErrorStream();
		// These are saved so the local console gets its earlier streams back once the session
		// ends.
		PrintStream saveOut = cp.getOutputStream();
		BufferedReader saveIn = cp.getReader();

		try
		{
			// Swap over to the socket
			InputStream rawIn = s.getInputStream();
			OutputStream rawOut = s.getOutputStream();
			console = new BufferedReader(new InputStreamReader(rawIn));
			out = new PrintStream(rawOut);
			// Output and errors share one stream over the endpoint.
			err = out;

			cp.setErrorStream(err);
			cp.setOutputStream(out);
			cp.setReader(console);

			// Process away
			cp.run();
			// Reached only when cp.run returns. An I/O error returns true instead, and listen then
			// accepts the next connection.
			running = false;
		}
		catch(IOException ex)
		{
			// Assume the socket closed when we got an error
			running = true;
			s.closeForce();
		}

		// Restore connection
		cp.setErrorStream(saveErr);
		// Restoring happens after both the normal path and the IOException path.
		cp.setOutputStream(saveOut);
		cp.setReader(saveIn);

		// Disconnect the other endpoint
		Debug.lockEnter(this, "attach", null, this);
		synchronized(this)
		{
			// Cleared only after the restore, so a new attach cannot swap streams while the old
			// ones are still being put back.
			endpoint = null;
		}
		Debug.lockLeave(this, "attach", null, this);

		return running;
	}

	/**
	 * Hang up the remote command processor.
	 */
	public void hangup()
	{
		// This uses the same lock as attach, so the endpoint cannot be set or cleared mid-close.
		// It does nothing when no session is attached.
		Debug.lockEnter(this, "hangup", null, this);
		synchronized(this)
		{
			if(endpoint != null)
				endpoint.closeForce();
		}
		Debug.lockLeave(this, "hangup", null, this);
	}

	/**
	 * Set key verification information.
	 * 
	 * @param store
	 *              The filename of the keystore containing certificates and keys.
	 * @param pass
	 *              The password used to access the key entry for verification. <code>store</code> may be null to turn off key verification.
	 */
	public void setKeyInfo(String store, char[] pass)
	{
		// A null store clears both the file and the password, and pass is then ignored.
		if(store == null)
		{
			keyFile = null;
			keyPass = null;
		}
		else
		{
			keyFile = new File(store);
			keyPass = pass;
		}
	}

	/**
	 * Set host verification information.
	 * 
	 * @param store
	 *              The filename of the truststore containing trusted certificates. <code>store</code> may be null to turn off host verification.
	 */
	public void setTrustInfo(String store, char[] pass)
	{
		// As in setKeyInfo, a null store clears both fields and pass is ignored.
		if(store == null)
		{
			trustFile = null;
			trustPass = null;
		}
		else
		{
			trustFile = new File(store);
			trustPass = pass;
		}
	}

	/**
	 * Listen for command connections from the given port.
	 * 
	 * @param port
	 *              The port to listen on.
	 * @param timeout
	 *              Not used.
	 */
	public void listen(int port, int timeout)
	{
		EndpointListener l = null;
		Endpoint ep = null;

		// Create the initial listener
		try
		{
			// If the listener cannot be created, the error is logged and listen returns without
			// serving anything.
			l = new EndpointListener("direct", port);
		}
		catch(IOException ex)
		{
			LogSupport.exception(this, "listen", ex, true);
			return;
		}

		// Run until this server dies
		while(true)
		{
			try
			{
				// Sessions that end in an I/O error loop back to accept. The first session whose
				// cp.run returns normally ends this loop.
				do
				{
					// Wait for a connection
					ep = l.accept();

					// Server authentication
					ep = EndpointSecurity.secureServer(ep, keyFile, keyPass,
						trustFile, trustPass, true);
				} while(attach(ep));

				// Close the channel
				ep.closeForce();
				// After a normal session, the listener is closed too and listen returns.
				break;
			}
			catch(Exception ex)
			{
				// Log it
				LogSupport.exception(this, "listen", ex, false);

				// Close everything
				if(ep != null)
				{
					// An exception from accept, secureServer or attach closes the endpoint last
					// held, and the outer loop starts again with a fresh accept.
					ep.closeForce();
				}
			}
		}

		l.closeForce();
	}
}
