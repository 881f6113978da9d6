package com.dormelio.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * A connection whose operations complete asynchronously: each begin call either completes at once (a read or
 * write returns the bytes done) or later, through the given {@link AsyncIOListener}.
 */
public interface AsyncEndpoint {
    /** Connects to a host by name; the listener's connectComplete tells the outcome. */
    void beginConnect(String host, int port, AsyncIOListener lst) throws UnknownHostException;

    /** Connects to an address; the listener's connectComplete tells the outcome. */
    void beginConnect(InetAddress address, int port, AsyncIOListener lst);

    /** Reads some bytes: returns the number read now, or 0 when the read completes later through readComplete. */
    int beginRead(byte[] buf, int off, int len, AsyncIOListener lst) throws IOException;

    /** Writes some bytes: returns the number written now, or 0 when the write completes later through writeComplete. */
    int beginWrite(byte[] buf, int off, int len, AsyncIOListener lst) throws IOException;

    /** Fills the buffer: true if done now, else one readComplete follows. */
    boolean beginReadFully(byte[] buf, AsyncIOListener lst) throws IOException;

    /** Fills part of the buffer: true if done now, else one readComplete follows. */
    boolean beginReadFully(byte[] buf, int off, int len, AsyncIOListener lst) throws IOException;

    /** Writes the whole buffer: true if done now, else one writeComplete follows. */
    boolean beginWriteFully(byte[] buf, AsyncIOListener lst) throws IOException;

    /** Writes part of the buffer wholly: true if done now, else one writeComplete follows. */
    boolean beginWriteFully(byte[] buf, int off, int len, AsyncIOListener lst) throws IOException;

    /** Pushes bytes back, to be read again before what the peer sends next. */
    void unread(byte[] buf, int off, int len);

    /** Closes the connection; the listener's closeComplete tells when it is done. */
    void beginClose(AsyncIOListener lst);

    /** @return the I/O time-out in milliseconds, 0 for none */
    int getTimeout();

    /** @param to the I/O time-out in milliseconds, 0 for none */
    void setTimeout(int to);

    /** @return the linger time in seconds, -1 if off */
    int getLinger() throws SocketException;

    /** @param linger the linger time in seconds, -1 for off */
    void setLinger(int linger) throws SocketException;

    /** @return true if TCP no-delay is on */
    boolean getTcpNoDelay() throws SocketException;

    /** @param on true to turn TCP no-delay on */
    void setTcpNoDelay(boolean on) throws SocketException;

    /** @return the address of the peer */
    InetAddress getInetAddress();

    /** @return the port of the peer */
    int getPort();

    /** @return the local address */
    InetAddress getLocalAddress();

    /** @return the local port */
    int getLocalPort();

    /** @return the name that was called */
    String getCalledName();

    /** @return the port that was called */
    int getCalledPort();

    /** @return true once connected, until closed */
    boolean isConnected();

    /** @return true if the connection is secured */
    boolean isSecure();

    /** @return true if both directions can carry data at the same time */
    boolean isFullDuplex();

    /** @return the tunnelling method of the connection, or null for a direct one */
    String getTunnelingMethod();

    /** @return the cipher suite that secures the connection, or null */
    String getCipher();
}
