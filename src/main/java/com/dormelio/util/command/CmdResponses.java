package com.dormelio.util.command;

/**
 * Codes are grouped by hundreds: 1xx in progress, 2xx success, 3xx more to follow, 4xx and 5xx
 * failure. A multiline response adds RESP_DATA_FOLLOWS, so 200 becomes 210 and 400 becomes 410. A
 * new code must not collide with another code plus 10.
 */
public interface CmdResponses {

    // 1xx response codes indicate command execution is in progress.

    /**
     * Indicates some informative data is being returned as part of cmd
     * execution.
     */
    public static final int RESP_INFO          = 100;

    // 2xx response codes indicate command successful.

    /** Indicates the command completed successfully. */
    public static final int RESP_OK            = 200;

    /** Indicates command execution success and return version data. */
    public static final int RESP_VERSION       = 201;

    /** Command execution indicated success, but more data is to follow */
    public static final int RESP_MORE          = 300;

    // 4xx response codes indicate command failure.

    /** Indicated an error condition in cmd execution. */
    public static final int RESP_ERROR         = 400;

    /** Indicates command syntax error. */
    public static final int RESP_SYNTAX_ERROR  = 401;

    /** Indicates some fatal error occurred in cmd execution. */
    public static final int RESP_FATAL         = 500;

    /** Indicates command execution timed out and failed. */
    public static final int RESP_TIMEOUT       = 501;

    /** Increment by this to indicate multiline response. */
    public static final int RESP_DATA_FOLLOWS  = 10;

};
