package com.dormelio.net;

import com.dormelio.util.DebugFlag;

/**
 * This class contains DebugFlag instances to be used by classes found in the
 * com.dormelio.net package.
 * 
 * @see DebugFlag
 */
public class NetDebug {

  // This is a helper class that only has constants in it... it should never
  // be instantiated.

    private NetDebug() {
    }

	// Controlling flag for the asynchronous input stream machinery.
	public static final DebugFlag ASYNC = DebugFlag.get("net.async");

	// Flag to disable use of NIO for async handlers.
	public static final DebugFlag ASYNC_NO_NIO = DebugFlag.get("net.async.nio.disable");

	// Flag to disable use of threads for async handlers.
	public static final DebugFlag ASYNC_NO_THREAD = DebugFlag.get("net.async.thread.disable");

  /** Show connection activity. */
  public static final DebugFlag CONNECTIONS = DebugFlag.get("net.connections");

  /** Show DOSWatchdog activity. */
  public static final DebugFlag DOS_WATCHDOG = DebugFlag.get("net.DOSWatchdog");
  
  /** Show HTTP summary information. */
  public static final DebugFlag HTTP = DebugFlag.get("net.http");
  
  /** Show HTTP header protocol data. */
  public static final DebugFlag HTTP_HDR = DebugFlag.get("net.http.hdr");
  
  /** Show HTTP authentication protocol data. */
  public static final DebugFlag HTTP_AUTH = DebugFlag.get("net.http.auth");
  
  /** Show HTTP authentication parsing. */
  public static final DebugFlag HTTP_AUTH_PARSE = DebugFlag.get("net.http.authParse");
  
  /** Show HTTP state machine. */
  public static final DebugFlag HTTP_STATE = DebugFlag.get("net.http.state");
  
  /** Show HTTP data cues. */
  public static final DebugFlag HTTP_DATA = DebugFlag.get("net.http.data");

  /** Show NTLM data cues. */
  public static final DebugFlag NTLM = DebugFlag.get("net.ntlm");

  /** Show some SSL data cues. */
  public static final DebugFlag SSL = DebugFlag.get("net.ssl");

  /** Show SSL client handshake initiation details. */
  public static final DebugFlag SSL_HANDSHAKE = DebugFlag.get("net.ssl.handshake");

  /** Show SSL caller detection. */
  public static final DebugFlag SSL_CALLER = DebugFlag.get("net.ssl.caller");

}
