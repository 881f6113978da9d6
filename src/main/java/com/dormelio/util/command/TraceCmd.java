/*
 * Console command that turns named debug flags on or off, or sends log output to the console or to
 * a file. Each call needs exactly two tokens, a mode word and an operand, and ends with one
 * response.
 */
package com.dormelio.util.command;

import com.dormelio.util.DebugFlag;
import com.dormelio.util.QuotedStringTokenizer;
import com.dormelio.util.log.LogSupport;

import java.io.File;

public class TraceCmd extends CommandAdapter {

    public
    TraceCmd() {
        setDescription("Select debugging output and redirection.");
        // The usage text contains a line break, so a syntax-error reply goes out as 411 and ends
        // with a lone period line.
        setUsage("usage: @ on|off <traceFlagName>\n           "+
                 "@ log console|<log file name");
    }

    public
    void execute(CommandProcessor cp, String cmd,
                 QuotedStringTokenizer args) {
        String    state = null;
        String    flag  = null;

        if (args.hasMoreTokens()) {
            state = args.nextToken();
        }
        if (args.hasMoreTokens()) {
            flag = args.nextToken();
        }
        // Too few or too many tokens are rejected, so both 'trace on' and 'trace on x y' get the
        // usage text.
        if ((state == null) || (flag == null) || args.hasMoreTokens()) {
            sendResponse(RESP_SYNTAX_ERROR, getUsage(cmd));
            return;
        }
        // For example, 'trace on net' enables the flag named net and answers '200 OK'.
        if (state.equalsIgnoreCase("on")) {
            DebugFlag f = DebugFlag.get(flag);
            f.setEnabled(true);
        }
        else if (state.equalsIgnoreCase("off")) {
            DebugFlag f = DebugFlag.get(flag);
            f.setEnabled(false);
        }
        else if (state.equalsIgnoreCase("log")) {
            if (flag.equalsIgnoreCase("console")) {
                LogSupport.setLoggingToConsole(true);
                LogSupport.setLoggingToFile(false);
            }
            else {
                try {
                    File f = new File(flag);
                    LogSupport.setLogFile(f);
                    LogSupport.setLoggingToConsole(false);
                }
                catch (Exception ex) {
                    LogSupport.setLoggingToConsole(true);
                    sendResponse(RESP_ERROR,
                        "Unable to set log file "+flag+" - "+ex);
                    return;
                }
            }
        }
        else {
            sendResponse(RESP_SYNTAX_ERROR, getUsage(cmd));
            return;
        }
        sendResponse(RESP_OK, "OK");
    }

};
