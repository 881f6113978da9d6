package com.dormelio.util.command;

import com.dormelio.util.QuotedStringTokenizer;

import java.io.BufferedReader;
import java.io.PrintStream;

/**
 * A CommandProcessor assigns the reader and streams when a command is added. During
 * CommandProcessor.execute(String) it temporarily replaces the output and error streams while
 * holding the command's monitor. A command that keeps its own copy of a stream would write past
 * the capture.
 */
public interface Command extends CmdResponses {

    /**
     * the input reader for this command. This is set by the command
     * processor when the command is added to that processor.
     */
    void setReader(BufferedReader reader);

    /** get the reader for this command. */
    BufferedReader getReader();

    /**
     * set the output stream for this command. This is set by the command
     * processor when the command is added to that processor.
     */
    void setOutputStream(PrintStream out);

    /** get the output stream for this command. */
    PrintStream getOutputStream();

    /**
     * set the error stream for this command. This is set by the command
     * processor when the command is added to that processor.
     */
    void setErrorStream (PrintStream err);

    /** get the error stream for this command. */
    PrintStream getErrorStream();

    /**
     * the method executed to process the command.
     *
     * @param cp  the command processor executing this command.
     * @param cmd the command string entered.
     * @param args the command argument tokenizer.
     */
    void execute(CommandProcessor cp, String cmd, QuotedStringTokenizer args);

    /** get the description of this command. */
    String getDescription();

    /** get the usage of this command. */
    String getUsage(String name);

};
