package com.dormelio.util.command;

import com.dormelio.util.QuotedStringTokenizer;
import com.dormelio.util.ThreadUtils;

/**
 * Takes no arguments and reports deadlocked threads through ThreadUtils.
 */
public class DeadlocksCmd extends CommandAdapter {

    public
    DeadlocksCmd() {
        setDescription("Check for deadlocked threads.");
    }

    public void execute(CommandProcessor cp, String cmd,
                        QuotedStringTokenizer args) {
        // first make sure we don't have any args.
        if (args.hasMoreTokens()) {
            sendResponse(RESP_SYNTAX_ERROR, getUsage(cmd));
            return;
        }

        // make sure we have the deadlock detector.
        if (!ThreadUtils.isTrackingDeadlocksSupported()) {
            sendResponse(RESP_ERROR, "Deadlock detection not supported.");
            return;
        }

        // output a report about the deadlock status.
        String report = ThreadUtils.reportDeadlocks(null);
        // A null report means none were found. A report containing newlines is sent as a multiline
        // 210 response.
        if (report == null) {
            sendResponse(RESP_OK, "No deadlocks detected.");
        }
        else {
            sendResponse(RESP_OK, report);
        }
    }

};
