package com.dormelio.util.command;

import com.dormelio.util.QuotedStringTokenizer;
import com.dormelio.util.StringComparator;
import com.dormelio.util.log.LogSupport;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

/**
 * Reads lines, takes the first token as the command name and dispatches it. Commands are kept in a
 * TreeMap ordered by StringComparator, which sets both lookup equality and the order help lists
 * them in.
 */
public class CommandProcessor implements CmdResponses {

    /**
     * the prompt printed for interactive commands.
     *
     * @param prompt  the prompt text.
     */
    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    /** get the prompt printed for interactive commands. */
    public String getPrompt() {
        return prompt;
    }

    /**
     * set the reader for all the commands in this processor.
     *
     * @param in  the new reader for all existing and new commands.
     */
    public
    void setReader(BufferedReader in) {
        Iterator i = commands.values().iterator();

        // A null reader restores a fresh System.in reader. All commands share the same instance.
        if (in == null) {
            in = new BufferedReader(new InputStreamReader(System.in));
        }

        console = in;
        while (i.hasNext()) {
            Command cmd = (Command)i.next();
            cmd.setReader(console);
        }
        // The built-in commands are not in the map, so each one is updated separately.
        unknownCmd.setReader(console);
        helpCmd.setReader(console);
    }

    /** get the reader currently in use by this command processor. */
    public
    BufferedReader getReader() {
        return console;
    }

    /**
     * set the output stream for all the commands in this processor.
     *
     * @param out  the new output stream for all existing and new commands.
     */
    public
    void setOutputStream(PrintStream out) {
        Iterator i = commands.values().iterator();

        if (out == null) {
            out = LogSupport.getSystemOut();
        }

        this.out = out;
        while (i.hasNext()) {
            Command cmd = (Command)i.next();
            cmd.setOutputStream(out);
        }
        unknownCmd.setOutputStream(out);
        helpCmd.setOutputStream(out);
    }

    /** get the output stream currently in use by this command processor. */
    public
    PrintStream getOutputStream() {
        return out;
    }

    /**
     * set the error stream for all the commands in this processor.
     *
     * @param err  the new error stream for all existing and new commands.
     */
    public
    void setErrorStream(PrintStream err) {
        Iterator i = commands.values().iterator();

        if (err == null) {
            err = LogSupport.getSystemErr();
        }

        this.err = err;
        while (i.hasNext()) {
            Command cmd = (Command)i.next();
            cmd.setErrorStream(err);
        }
        unknownCmd.setErrorStream(err);
        helpCmd.setErrorStream(err);
    }

    /** get the error stream currently in use by this command processor. */
    public
    PrintStream getErrorStream() {
        return err;
    }

    /**
     * add a command to the processor..
     *
     * @param name the name of the command, may not be "help".
     * @param cmd  the implementation of the command.
     */
    public
    void addCommand(String name, Command cmd) {
        // The processor's current streams overwrite whatever the command had. Adding an existing
        // name replaces the earlier command.
        cmd.setReader(console);
        cmd.setOutputStream(out);
        cmd.setErrorStream(err);
        commands.put(name, cmd);
    }

    /**
     * remove a command from the processor.
     *
     * @param name the name of the command.
     *
     * @return the command that was just removed.
     */
    public
    Command removeCommand(String name) {
        return (Command)commands.remove(name);
    }

    /**
     * get the command for the specified name.
     *
     * @param name the command name to look for.
     *
     * @return the command that was found, or null.
     */
    public
    Command getCommand(String name) {
        return (Command)commands.get(name);
    }

    /**
     * get the command handler for the specified command name. If the name
     * is "help" the internal help command is returned. If the command is
     * not found the internal unknown command is returned.
     *
     * @param name the command name to look for.
     *
     * @return the command that was found, or the unknown command.
     */
    Command findCommand(String name) {
        Command cmd = getCommand(name);
        if (cmd != null) {
            return cmd;
        }

        // A registered command is found first, so one added as "help" hides the built-in. This
        // check is case-sensitive.
        if ("help".equals(name)) {
            return helpCmd;
        }
        else {
            return unknownCmd;
        }
    }

    /**
     * get an iterator over the set of command names available in this
     * command processor. This may be useful when building a CommandCompleter.
     */
    public
    Iterator iterator() {
        return commands.keySet().iterator();
    }

    /**
     * the command loop for handling user input and dispatching commands for
     * execution. This runs until stop is called, or the input reader hits
     * end of file.
     *
     * @throws IOException if i/o fails on the console.
     */
    public
    void run() throws IOException {
        // Resetting done lets a processor that was stopped be run again.
        done = false;
        printPrompt = true;

        // With no registered commands the loop never starts and run returns without a prompt, even
        // though help exists.
        while (!done && !commands.isEmpty()) {
            if (printPrompt) {
                out.print(prompt);
            }
            // readLine sits outside the try, so its IOException propagates, and end of input is
            // thrown as EOFException rather than returned.
            String line = console.readLine();

            if (line == null) {
               throw new EOFException();
            }
            // The prompt is re-enabled before the command runs, so suppressPrompt affects only the
            // next prompt.
            printPrompt = true;
            try {
               QuotedStringTokenizer   parser = new QuotedStringTokenizer(line);
               if(parser.hasMoreTokens()) {
                  String  name = parser.nextToken();
                  Command cmd  = findCommand(name);
                  // Locking the command serializes this call against execute(String), which swaps
                  // the same command's streams under the same lock.
                  synchronized(cmd) {
                     cmd.execute(this, name, parser);
                  }
               }
            } catch (Exception e) {
               // A failing command is printed and the loop carries on with the next line.
               e.printStackTrace(LogSupport.getSystemErr());
            }
        }
    }
    /**
     * run a command. This is runs one command immediately and returns the
     * response text the command produced, trimmed of surrounding whitespace.
     *
     * @param line the command line to be executed.
     */
    public synchronized
    String execute(String line) {
        // The method is synchronized because directBytes and directOut are shared. A blank line
        // returns "" without running anything.
        QuotedStringTokenizer   parser = new QuotedStringTokenizer(line);
        if(!parser.hasMoreTokens()) {
            return "";
        }

        String  name = parser.nextToken();
        Command cmd  = findCommand(name);
        String  response;
        synchronized(cmd) {
            // Both streams go to one buffer, so error text is part of the returned string.
            cmd.setOutputStream(directOut);
            cmd.setErrorStream(directOut);
            directBytes.reset(); // also what a command that threw left behind

            try {
                cmd.execute(this, name, parser);
            } finally {
                // The processor's streams are restored even when the command throws. The exception
                // then reaches the caller and the captured text is not returned.
                cmd.setOutputStream(out);
                cmd.setErrorStream(err);
            }
        }

        try {
            // Decoding uses the same charset as directOut, with the default charset as the
            // fallback in both places.
            response = directBytes.toString("UTF-8");
        } catch (UnsupportedEncodingException uex) {
            response = directBytes.toString();
        }

        // trim drops the newline that println leaves at the end, along with any other surrounding
        // whitespace.
        return response.trim();
    }

    /**
     * suppress the next prompt from being printed. This should be used after
     * an interactive command has exited. (e.g. end)
     */
    public void suppressPrompt() {
        printPrompt = false;
    }

    /**
     * stop this command processor. If a command is active it will continue
     * however the processor will exit normally after the command completes.
     */
    public
    void stop() {
        // done is volatile so a stop from another thread is seen. It is only checked at the top of
        // the loop, so the line being read or executed still completes.
        done = true;
    }

    /** the prompt for the command processor. */
    private  String      prompt = ">> ";

    /** the output stream for this processor. */
    protected PrintStream out = LogSupport.getSystemOut();
    /** the error stream for this processor. */
    protected PrintStream err = LogSupport.getSystemErr();

    /** the input reader for this processor. */
    private   BufferedReader console;

    /** the current set of known commands. */
    private   TreeMap        commands = new TreeMap(new StringComparator());

    /** flag for when this processor is exiting. */
    private volatile boolean   done = false;

    /** handler for unknown commands. */
    private   Command        unknownCmd = null;
    /** handler for built in help command. */
    private   Command        helpCmd    = null;

    /** flag to keep the prompt from being printed if false. */
    private   boolean        printPrompt = true;

    /** raw bytes output stream used for direct command output. */
    private   ByteArrayOutputStream  directBytes = new ByteArrayOutputStream();
    /** output stream used for direct command output. */
    private   PrintStream            directOut;

    public
    CommandProcessor() {
        InputStreamReader reader = new InputStreamReader(System.in);
        console = new BufferedReader(reader);
        // Produces "410 UnknownCommand - x", the hint line, then ".".
        unknownCmd = new CommandAdapter() {
            public void execute(CommandProcessor cp, String cmd,
                                QuotedStringTokenizer args) {
                beginResponse(RESP_ERROR, "UnknownCommand - "+cmd);
                appendResponse("Type 'help' for a list of commands.");
                endResponse();
            }
        };
        helpCmd = new CommandAdapter() {
            public void execute(CommandProcessor cp, String cmd,
                                QuotedStringTokenizer args) {
                if (args.hasMoreTokens()) {
                    String which = args.nextToken();
                    // The lookup uses only the map, so "help" itself and unregistered names get
                    // the 401 reply.
                    Command what = cp.getCommand(which);
                    if (what == null) {
                        beginResponse(RESP_SYNTAX_ERROR,
                                      "Unknown command - "+which);
                        appendResponse("Type 'help' for a list of commands.");
                        endResponse();
                    }
                    else {
                        sendResponse(RESP_OK, what.getUsage(which));
                    }
                }
                else {
                    Set      keys = commands.keySet();
                    Iterator i    = keys.iterator();

                    beginResponse(RESP_OK, "List of available commands:");
                    while (i.hasNext()) {
                        String which = (String)i.next();
                        Command what = (Command)commands.get(which);
                        StringBuffer msg = new StringBuffer("  ");
                        // Commands with a null description are left out of the list.
                        if (what.getDescription() != null) {
                            msg.append(which);
                            // Pads names to 22 columns so descriptions line up. A name of 22 or
                            // more characters gets no padding.
                            for (int w=0; w<22-which.length(); w++) {
                                msg.append(" ");
                            }
                            msg.append(what.getDescription());
                            appendResponse(msg.toString());
                        }
                    }
                    endResponse();
                }
            }
        };

        try {
            // Autoflush is on, and the charset must match the decoding in execute(String).
            directOut = new PrintStream(directBytes, true, "UTF-8");
        }
        catch (UnsupportedEncodingException uex) {
            directOut = new PrintStream(directBytes);
        }
    }
};
