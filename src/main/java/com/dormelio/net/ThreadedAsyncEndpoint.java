package com.dormelio.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asynchronous I/O over a blocking {@link Endpoint}, by worker threads: one that connects and writes, one that
 * reads, so that each direction keeps its order. The connection is direct, or a tunnel of the given method made
 * with {@link EndpointCaller#tunnel}.
 */
public class ThreadedAsyncEndpoint extends AbstractAsyncEndpoint {
    /** The blocking connection (replaced by its secure layer when secured). */
    Endpoint ep = null;

    /** True once secured by {@link AsyncEndpointSecurity}. */
    boolean secure = false;

    private final String method;
    private final String proxyHost;
    private final int proxyPort;
    private int linger = -1;
    private boolean noDelay = false;
    private ExecutorService writer = null;
    private ExecutorService reader = null;

    /**
     * Creates an endpoint that connects directly.
     */
    public ThreadedAsyncEndpoint() {
        this(null, null, 0);
    }

    /**
     * Creates an endpoint that connects through a tunnel.
     *
     * @param method the tunnelling method, or null for a direct connection
     * @param proxyHost the proxy
     * @param proxyPort its port
     */
    public ThreadedAsyncEndpoint(String method, String proxyHost, int proxyPort) {
        this.method = method;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    private static ExecutorService worker(String name) {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    /** Runs a request on a worker thread and returns it to its pool once done. */
    private void submit(ExecutorService worker, AsyncIORequestImpl req) {
        worker.execute(() -> {
            req.execute();
            req.dispose();
        });
    }

    @Override
    public synchronized void beginConnect(InetAddress address, int port, AsyncIOListener lst) {
        setCalled(address, port);
        state.set(ST_CONNECTING);
        writer = worker("ThreadedAsyncEndpoint-write");
        reader = worker("ThreadedAsyncEndpoint-read");
        submit(writer, AsyncIORequestImpl.getConnectReq(this, address, port, handler, lst));
    }

    @Override
    protected boolean actualConnect(AsyncIORequestImpl req, InetAddress address, int port) throws IOException {
        try {
            ep = method == null ? EndpointCaller.direct(address, port)
                : EndpointCaller.tunnel(getCalledName(), port, proxyHost, proxyPort, method);
            if (linger >= 0) {
                ep.setSoLinger(true, linger);
            }
            if (getTimeout() > 0) {
                ep.setSoTimeout(getTimeout());
            }
            if (noDelay && ep.getSocket() != null) {
                ep.getSocket().setTcpNoDelay(true);
            }
        } catch (IOException ex) {
            state.set(ST_DISCONNECTED);
            throw ex;
        }
        state.set(ST_CONNECTED);
        return true;
    }

    @Override
    protected int beginReadImpl(byte[] buffer, int off, int len, AsyncIOListener listener) throws IOException {
        InputStream in = ep.getInputStream();
        int avail = in.available();
        if (avail > 0) {
            return read(in, buffer, off, Math.min(len, avail));
        }
        submit(reader, AsyncIORequestImpl.getReadReq(this, buffer, off, len, handler, listener));
        return 0;
    }

    private static int read(InputStream in, byte[] buffer, int off, int len) throws IOException {
        int n = in.read(buffer, off, len);
        if (n < 0) {
            throw new EOFException("End of stream");
        }
        return n;
    }

    @Override
    protected int actualRead(AsyncIORequestImpl req, byte[] buf, int offset, int length) throws IOException {
        return read(ep.getInputStream(), buf, offset, length);
    }

    @Override
    public int beginWrite(byte[] buf, int off, int len, AsyncIOListener lst) throws IOException {
        submit(writer, AsyncIORequestImpl.getWriteReq(this, buf, off, len, handler, lst));
        return 0;
    }

    @Override
    protected int actualWrite(AsyncIORequestImpl req, byte[] buf, int offset, int length) throws IOException {
        ep.getOutputStream().write(buf, offset, length);
        return length;
    }

    @Override
    protected synchronized boolean actualClose(AsyncIORequestImpl req) throws IOException {
        state.set(ST_DISCONNECTED);
        if (writer != null) {
            writer.shutdown();
            reader.shutdown();
        }
        if (ep != null) {
            ep.close();
        }
        return true;
    }

    @Override
    protected void setTimeoutHook() {
        try {
            if (ep != null) {
                ep.setSoTimeout(getTimeout());
            }
        } catch (SocketException ex) {
            // applies on the next connection
        }
    }

    @Override
    public int getLinger() {
        return linger;
    }

    @Override
    public void setLinger(int secs) throws SocketException {
        linger = secs;
        if (ep != null) {
            ep.setSoLinger(secs >= 0, Math.max(secs, 0));
        }
    }

    public boolean getTcpNoDelay() throws SocketException {
        Socket s = ep == null ? null : ep.getSocket();
        return s == null ? noDelay : s.getTcpNoDelay();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        noDelay = on;
        Socket s = ep == null ? null : ep.getSocket();
        if (s != null) {
            s.setTcpNoDelay(on);
        }
    }

    @Override
    public InetAddress getInetAddress() {
        return ep == null ? null : ep.getInetAddress();
    }

    @Override
    public int getPort() {
        return ep == null ? -1 : ep.getPort();
    }

    @Override
    public InetAddress getLocalAddress() {
        Socket s = ep == null ? null : ep.getSocket();
        return s == null ? null : s.getLocalAddress();
    }

    @Override
    public int getLocalPort() {
        return ep == null ? -1 : ep.getLocalPort();
    }

    @Override
    public boolean isSecure() {
        return secure;
    }

    @Override
    public boolean isFullDuplex() {
        return ep == null || ep.isFullDuplex();
    }

    @Override
    public String getTunnelingMethod() {
        return method == null ? super.getTunnelingMethod() : method;
    }

    @Override
    public String getCipher() {
        return secure ? EndpointSecurity.getCipher(ep) : null;
    }
}
