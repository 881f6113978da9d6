package com.dormelio.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * A blocking connection to a peer, however it was made: directly, through a proxy or through a tunnel.
 */
public abstract class Endpoint {
    /**
     * Gets the stream of bytes from the peer.
     *
     * @return the input stream
     * @throws IOException if the connection is closed
     */
    public abstract InputStream getInputStream() throws IOException;

    /**
     * Gets the stream of bytes to the peer; it is not buffered, so callers need not flush it.
     *
     * @return the output stream
     * @throws IOException if the connection is closed
     */
    public abstract OutputStream getOutputStream() throws IOException;

    /**
     * @return the read time-out in milliseconds, 0 for none
     * @throws SocketException if the connection is broken
     */
    public abstract int getSoTimeout() throws SocketException;

    /**
     * @param timeout the read time-out in milliseconds, 0 for none
     * @throws SocketException if the connection is broken
     */
    public abstract void setSoTimeout(int timeout) throws SocketException;

    /**
     * @param on true to linger on close
     * @param linger the linger time in seconds
     * @throws SocketException if the connection is broken
     */
    public abstract void setSoLinger(boolean on, int linger) throws SocketException;

    /**
     * @return the address of the peer
     */
    public abstract InetAddress getInetAddress();

    /**
     * @return the port of the peer
     */
    public abstract int getPort();

    /**
     * @return the local port
     */
    public abstract int getLocalPort();

    /**
     * Closes the connection.
     *
     * @throws IOException if closing fails
     */
    public abstract void close() throws IOException;

    /**
     * Closes the connection, ignoring any failure.
     */
    public void closeForce() {
        try {
            close();
        } catch (Throwable t) {
            // Drop it
        }
    }

    /**
     * @return the socket the connection runs over, or null if it has none of its own
     */
    public Socket getSocket() {
        return null;
    }

    /**
     * @return the address of the proxy the connection goes through, or null
     */
    public InetAddress getProxyAddress() {
        return null;
    }

    /**
     * @return the port of the proxy the connection goes through, or 0
     */
    public int getProxyPort() {
        return 0;
    }

    /**
     * @return true if both directions can carry data at the same time
     */
    public boolean isFullDuplex() {
        return true;
    }
}
