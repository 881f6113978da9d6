/*
 * Console command that reports memory status and can request garbage collection first; it accepts
 * either no argument or exactly the word gc.
 */
package com.dormelio.util.command;

import com.dormelio.platform.Platform;
import com.dormelio.util.QuotedStringTokenizer;

public class MemoryCmd extends CommandAdapter implements CmdResponses {

    public
    MemoryCmd() {
        setDescription("show memory usage and optionally force garbage collection.");
        setUsage("@ [gc]");
    }

    public
    void execute(CommandProcessor cp, String cmd, QuotedStringTokenizer args) {
        if (args.hasMoreTokens()) {
            String arg = args.nextToken();
            // The match ignores case, so GC works; any other word, or anything after gc, gets the
            // usage text.
            if (arg.equalsIgnoreCase("gc")) {
                if (args.hasMoreTokens()) {
                    sendResponse(RESP_SYNTAX_ERROR, getUsage(cmd));
                    return;
                }
                System.gc();
            } else {
                sendResponse(RESP_SYNTAX_ERROR, getUsage(cmd));
                return;
            }
        }
        // A status text with line breaks goes out as 210, followed by a lone period line.
        String mem = Platform.getMemoryStatus();
        sendResponse(RESP_OK, mem);
    }

};
