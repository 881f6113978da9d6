/*
 * Console command that shows a named tuning parameter, or sets it when a value token follows, and
 * replies name=value in both cases.
 */
package com.dormelio.util.command;

import com.dormelio.util.QuotedStringTokenizer;
import com.dormelio.util.TuningParam;
import com.dormelio.util.UnknownTuningParamException;

public class TuningCmd extends CommandAdapter implements CmdResponses {

    public
    TuningCmd() {
        setUsage("usage: @ <param name> {<new param value>}");
        setDescription("View or set tuning parameters for the server.");
    }

    public
    void execute(CommandProcessor cp, String cmd, QuotedStringTokenizer args) {
        // With no parameter name, the command answers with the usage text.
        if (!args.hasMoreTokens()) {
            sendResponse(RESP_SYNTAX_ERROR, getUsage(cmd));
            return;
        }

        String name = args.nextToken();
        TuningParam tp;
        try {
            tp = TuningParam.get(name);
        }
        catch (UnknownTuningParamException utpx) {
            sendResponse(RESP_ERROR, "Unknown tuning parameter '"+name+"'");
            return;
        }

        if (args.hasMoreTokens()) {
            try {
                // Only the token after the name is used, and any later tokens are ignored; the
                // echo reads the value back after setting it.
                tp.setValue(args.nextToken());
                sendResponse(RESP_OK, name + "=" + tp.getValue());
            }
            catch (IllegalArgumentException iax) {
                // The exception's message is sent as it stands.
                sendResponse(RESP_ERROR, iax.getMessage());
            }
            catch (Throwable t) {
                // This text always contains a line break, so the reply goes out as 410 and ends
                // with a lone period line.
                sendResponse(RESP_ERROR,
                                  "Error setting tuning parameter '" + name +
                                  "':\n" + t);
            }
        }
        else {
            sendResponse(RESP_OK, name + "=" + tp.getValue());
        }
    }

};
