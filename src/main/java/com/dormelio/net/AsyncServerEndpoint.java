package com.dormelio.net;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;

/**
 * A server that accepts asynchronous connections and hands each to its protocol's
 * {@link AsyncConnectionHandler}, which gives it to the {@link AsyncServerListener}.
 */
public abstract class AsyncServerEndpoint {
    /** The address to bind, or null for all. */
    protected InetAddress bindAddr = null;

    /** The port asked for (0 for any), then the port bound. */
    protected int port = 0;

    /** The length of the queue of connections not yet accepted. */
    protected int backlog = 50;

    /** Told of the accepted connections, errors and close. */
    protected AsyncServerListener listener = null;

    /**
     * Creates a server for a list of protocols on a port.
     *
     * @param protocols the protocols, comma-separated (e.g. "direct")
     * @param port the port, 0 for any
     * @param listener told of the accepted connections
     * @return the server, listening
     * @throws IOException if it cannot listen
     */
    public static AsyncServerEndpoint getInstance(String protocols, int port, AsyncServerListener listener)
            throws IOException {
        return getInstance(protocols, port, 50, null, listener);
    }

    /**
     * Creates a server for a list of protocols on a port, with a backlog.
     *
     * @see #getInstance(String, int, int, InetAddress, AsyncServerListener)
     */
    public static AsyncServerEndpoint getInstance(String protocols, int port, int backlog,
            AsyncServerListener listener) throws IOException {
        return getInstance(protocols, port, backlog, null, listener);
    }

    /**
     * Creates a server for a list of protocols on a port of an address.
     *
     * @param protocols the protocols, comma-separated (e.g. "direct")
     * @param port the port, 0 for any
     * @param backlog the length of the queue of connections not yet accepted
     * @param bindAddr the address, or null for all
     * @param listener told of the accepted connections
     * @return the server, listening
     * @throws IOException if it cannot listen, or a protocol is not supported
     */
    public static AsyncServerEndpoint getInstance(String protocols, int port, int backlog, InetAddress bindAddr,
            AsyncServerListener listener) throws IOException {
        AsyncServerEndpoint sep;
        try {
            sep = (AsyncServerEndpoint) Class.forName("com.dormelio.net.nio.SelectorAsyncServerEndpoint")
                .getConstructor().newInstance();
        } catch (InvocationTargetException ex) {
            throw ex.getCause() instanceof IOException ? (IOException) ex.getCause()
                : new EndpointException(String.valueOf(ex.getCause()));
        } catch (ReflectiveOperationException ex) {
            throw new EndpointException("Asynchronous server endpoints are not available.");
        }
        sep.port = port;
        sep.backlog = backlog;
        sep.bindAddr = bindAddr;
        sep.listener = listener;
        sep.parseProtocols(protocols);
        return sep;
    }

    /**
     * @return the port the server listens on
     */
    public int getLocalPort() {
        return port;
    }

    /**
     * Sets up the handlers of the protocols and starts listening.
     *
     * @param protocols the protocols, comma-separated
     * @throws IOException if a protocol is not supported or the port cannot be bound
     */
    public abstract void parseProtocols(String protocols) throws IOException;

    /**
     * Stops listening; the listener's asyncClose follows.
     */
    public abstract void beginClose();
}
