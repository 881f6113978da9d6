package com.dormelio.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * An {@link Endpoint} over a socket. Its input stream is a {@link PushbackInputStream}, so that the first bytes
 * can be looked at and pushed back; {@link #getSocket()} gives a socket whose input stream is that same stream,
 * so that a layer put over the socket (such as SSL) still reads the pushed-back bytes.
 */
public class ProxyEndpoint extends Endpoint {
    /** Room for the bytes pushed back after looking at the start of the stream. */
    private static final int PUSHBACK_SIZE = 64;

    private Socket socket;
    private PushbackInputStream in = null;
    private Socket layer = null;
    private InetAddress proxyAddr = null;
    private int proxyPort = 0;
    private boolean fullDuplex = true;
    private String cipher = null;

    /**
     * Creates an endpoint over a connected socket.
     *
     * @param s the socket
     */
    public ProxyEndpoint(Socket s) {
        setSocket(s);
    }

    /**
     * Replaces the socket, dropping the streams of the old one.
     *
     * @param s the new socket
     */
    protected synchronized void setSocket(Socket s) {
        socket = s;
        in = null;
        layer = null;
    }

    /**
     * @return the socket itself
     */
    public Socket getRealSocket() {
        return socket;
    }

    /**
     * @return a socket over the real one whose input stream is this endpoint's input stream
     */
    @Override
    public synchronized Socket getSocket() {
        if (layer == null) {
            layer = new LayerSocket();
        }
        return layer;
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        if (in == null) {
            in = new PushbackInputStream(socket.getInputStream(), PUSHBACK_SIZE);
        }
        return in;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        socket.setSoLinger(on, linger);
    }

    @Override
    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    @Override
    public int getPort() {
        return socket.getPort();
    }

    @Override
    public int getLocalPort() {
        return socket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /**
     * Records the proxy the connection goes through.
     *
     * @param addr the proxy address
     * @param port the proxy port
     */
    public void setProxy(InetAddress addr, int port) {
        proxyAddr = addr;
        proxyPort = port;
    }

    @Override
    public InetAddress getProxyAddress() {
        return proxyAddr;
    }

    @Override
    public int getProxyPort() {
        return proxyPort;
    }

    /**
     * @param duplex true if both directions can carry data at the same time
     */
    public void setFullDuplex(boolean duplex) {
        fullDuplex = duplex;
    }

    @Override
    public boolean isFullDuplex() {
        return fullDuplex;
    }

    /**
     * Records the cipher suite that secures the connection.
     *
     * @param cipher the cipher suite, or null
     */
    public void setCipher(String cipher) {
        this.cipher = cipher;
    }

    @Override
    public String toString() {
        return "ProxyEndpoint(" + socket + (cipher != null ? ", " + cipher : "") + ")";
    }

    /** The real socket, read through this endpoint's input stream. */
    private class LayerSocket extends Socket {
        @Override
        public InputStream getInputStream() throws IOException {
            return ProxyEndpoint.this.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        @Override
        public boolean isConnected() {
            return socket.isConnected();
        }

        @Override
        public boolean isBound() {
            return socket.isBound();
        }

        @Override
        public boolean isClosed() {
            return socket.isClosed();
        }

        @Override
        public synchronized void close() throws IOException {
            socket.close();
        }

        @Override
        public void shutdownInput() throws IOException {
            socket.shutdownInput();
        }

        @Override
        public void shutdownOutput() throws IOException {
            socket.shutdownOutput();
        }

        @Override
        public boolean isInputShutdown() {
            return socket.isInputShutdown();
        }

        @Override
        public boolean isOutputShutdown() {
            return socket.isOutputShutdown();
        }

        @Override
        public InetAddress getInetAddress() {
            return socket.getInetAddress();
        }

        @Override
        public InetAddress getLocalAddress() {
            return socket.getLocalAddress();
        }

        @Override
        public int getPort() {
            return socket.getPort();
        }

        @Override
        public int getLocalPort() {
            return socket.getLocalPort();
        }

        @Override
        public SocketAddress getRemoteSocketAddress() {
            return socket.getRemoteSocketAddress();
        }

        @Override
        public SocketAddress getLocalSocketAddress() {
            return socket.getLocalSocketAddress();
        }

        @Override
        public synchronized int getSoTimeout() throws SocketException {
            return socket.getSoTimeout();
        }

        @Override
        public synchronized void setSoTimeout(int timeout) throws SocketException {
            socket.setSoTimeout(timeout);
        }

        @Override
        public void setSoLinger(boolean on, int linger) throws SocketException {
            socket.setSoLinger(on, linger);
        }

        @Override
        public int getSoLinger() throws SocketException {
            return socket.getSoLinger();
        }

        @Override
        public void setTcpNoDelay(boolean on) throws SocketException {
            socket.setTcpNoDelay(on);
        }

        @Override
        public boolean getTcpNoDelay() throws SocketException {
            return socket.getTcpNoDelay();
        }

        @Override
        public String toString() {
            return socket.toString();
        }
    }
}
