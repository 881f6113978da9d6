package com.dormelio.util.command;

import com.dormelio.util.log.LogSupport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Default implementation of the Command interface. To implement a command,
 * you should just extend this adapter and implement the execute method.
 * <p/>
 * This implementation also provides a set of command response methods for
 * sending response data ala SMTP and HTTP. For straight up static responses
 * you can just use sendResponse. For responses with more... you can use
 * beginResponse, appendResponse and endResponse. For semi-smart responses, you
 * can just use appendResponse in place of sendResponse. It will take whatever
 * response code is set on the next line if there is more data to be sent,
 * otherwise it just sends the response code passed in.
 */
public abstract class CommandAdapter implements Command {

    /**
     * @see Command#setReader(BufferedReader)
     */
    public synchronized void setReader(BufferedReader in) {
        console = in;
    }

    /**
     * @see Command#getReader()
     */
    public BufferedReader getReader() {
        return console;
    }

    /**
     * @see Command#setOutputStream(PrintStream)
     */
    public synchronized void setOutputStream(PrintStream out) {
        this.out = out;
    }

    /**
     * @see Command#getOutputStream()
     */
    public PrintStream getOutputStream() {
        return out;
    }

    /**
     * @see Command#setErrorStream(PrintStream)
     */
    public synchronized void setErrorStream(PrintStream err) {
        this.err = err;
    }

    /**
     * @see Command#getErrorStream()
     */
    public PrintStream getErrorStream() {
        return err;
    }

    /**
     * set this command's description.
     *
     * @param desc  the new command description.
     */
    public synchronized void setDescription(String desc) {
        this.desc = desc;
    }

    /**
     * @see Command#getDescription()
     */
    public String getDescription() {
        return desc;
    }

    /**
     * set this command's usage template. The '@' character in the template will
     * be converted to the name used in the command processor for this command.
     *
     * @param usage this command's new usage template.
     */
    public synchronized void setUsage(String usage) {
        this.usage = usage;
    }

    /**
     * @see Command#getUsage(String)
     */
    public String getUsage(String name) {
        // Every '@' is replaced by the name, so "@ [gc]" for the name "mem" gives "mem [gc]". A
        // null usage throws NullPointerException here.
        StringBuffer usageText = new StringBuffer();
        for (int i = 0; i < usage.length(); i++) {
            char c = usage.charAt(i);
            if (c == '@') {
                usageText.append(name);
            }
            else {
                usageText.append(c);
            }
        }
        return usageText.toString();
    }

    /**
     * prepare and send a response text block.
     *
     * @param code the response code to set.
     * @param msg the response message lines to send.
     */
    protected void sendResponse(int code, String msg) {
        // Any embedded newline makes the message multiline: 10 is added to the code and a lone "."
        // line ends it unless the message already ends that way. For example, (200, "a\nb") prints
        // "210 a", "b", ".". A single-line message gets no terminator.
        if (msg.indexOf('\n') >= 0) {
            code += RESP_DATA_FOLLOWS;
            if (msg.endsWith("\n.")) {
                out.println(code + " " + msg);
            }
            else {
                out.println(code + " " + msg + "\n.");
            }
        }
        else {
            out.println(code + " " + msg);
        }
        out.flush();
    }

    /**
     * start a response message of several lines. The response code will
     * automatically be modified for a multiline response if needed. The default
     * lines are sent and ended with a period on it's own line.
     *
     * @param code the response code to set.
     * @param msg the response message lines to send.
     */
    protected void beginResponse(int code, String msg) {
        // Only the header is buffered here, because the code cannot yet know whether lines will
        // follow. An earlier unsent header is sent as a complete response. An open multiline
        // response is closed with ".".
        if (responseMsg != null) {
            sendResponse(responseCode, responseMsg);
        }
        else if (responseCode > 0) {
            out.println(".");
        }

        responseCode = code;
        responseMsg = msg;
    }

    /**
     * append a response line during a multiline response.
     *
     * @param msg the response message line to send.
     */
    protected void appendResponse(String msg) {
        // The first appended line turns the buffered header into a multiline response: its code
        // gets +10 and it is sent before the line.
        if (responseMsg != null) {
            responseCode += RESP_DATA_FOLLOWS;
            sendResponse(responseCode, responseMsg);
            responseMsg = null;
        }

        // A code of -1 means no response was begun, so appended lines are dropped.
        if (responseCode > 0) {
            out.println(msg);
        }
    }

    /**
     * finish a multiline response.
     */
    protected void endResponse() {
        // With nothing appended, the header goes out as a single line with its original code.
        // Otherwise the open block is closed with ".". The reset makes later appends drop until
        // the next beginResponse.
        if (responseMsg != null) {
            sendResponse(responseCode, responseMsg);
        }
        else if (responseCode > 0) {
            out.println(".");
        }
        out.flush();

        responseCode = -1;
        responseMsg = null;
    }

    /** The input reader for this command. */
    protected
    BufferedReader console = null;
    /** This command's output stream. */
    protected
    PrintStream out = LogSupport.getSystemOut();
    /** This command's error stream. */
    protected
    PrintStream err = LogSupport.getSystemErr();

    /** This command's description text. */
    protected
    String desc = "No description available.";
    /** This command's usage text. */
    protected
    String usage ="usage: @";

    /** The response code waiting to be sent. */
    private
    int responseCode = -1;

    /** The response message lines to be sent. */
    private
    String responseMsg = null;

    public
    CommandAdapter() {
        // This System.in reader is replaced by the processor's reader when the command is added.
        InputStreamReader reader = new InputStreamReader(System.in);
        console = new BufferedReader(reader);
    }

};
