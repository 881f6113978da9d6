package com.dormelio.net.nio;

import com.dormelio.net.AbstractAsyncEndpoint;
import com.dormelio.net.AsyncIOListener;
import com.dormelio.net.AsyncIORequestImpl;
import com.dormelio.net.RequestQueue;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Asynchronous I/O over a non-blocking {@link SocketChannel}, driven by the selector thread of the
 * {@link AsyncIOManager}. Reads and writes are tried at once; what cannot be done now waits in a queue for the
 * channel's readiness. The channel's bytes pass through {@link PooledByteBuffer}s.
 */
public class SelectorAsyncEndpoint extends AbstractAsyncEndpoint
{
    private final RequestQueue readQueue = new RequestQueue();
    private final RequestQueue writeQueue = new RequestQueue();
    private SocketChannel channel = null;
    private ChannelState ioState = null;
    private AsyncIORequestImpl connectReq = null;
    private int linger = -1;
    private boolean noDelay = false;

    /** The channel's registration, with the endpoint's procedures. */
    private class ChannelState extends AsyncIOState
    {
        private final Runnable connectProc = () -> finishConnect();
        private final Runnable readProc = () -> service (readQueue, SelectionKey.OP_READ);
        private final Runnable writeProc = () -> service (writeQueue, SelectionKey.OP_WRITE);

        ChannelState (SocketChannel c) throws IOException
        {
            super (c);
        }

        public Runnable getConnectProc ()
        {
            return connectProc;
        }

        public Runnable getReadProc ()
        {
            return readProc;
        }

        public Runnable getWriteProc ()
        {
            return writeProc;
        }

        protected void checkTimeouts (long now)
        {
            expire (readQueue, now);
            expire (writeQueue, now);
        }
    }

    /**
     * Creates an unconnected endpoint.
     *
     * @throws IOException if NIO asynchronous I/O is not available
     */
    public SelectorAsyncEndpoint () throws IOException
    {
        if (!AsyncIOManager.isAvailable()) {
            throw new IOException ("no AsyncIO manager available.");
        }
    }

    /**
     * Creates an endpoint over an accepted channel, which is put in non-blocking mode.
     *
     * @param c the channel
     * @throws IOException if the channel cannot be set up
     */
    public SelectorAsyncEndpoint (SocketChannel c) throws IOException
    {
        this();
        attach (c);
        setCalled (c.socket().getInetAddress(), c.socket().getPort());
        state.set (ST_CONNECTED);
    }

    private void attach (SocketChannel c) throws IOException
    {
        c.configureBlocking (false);
        channel = c;
        ioState = new ChannelState (c);
    }

    /**
     * Runs a task off the selector thread.
     *
     * @param task the task
     */
    public void run (Runnable task)
    {
        AsyncIOManager.getInstance().dispatch (task);
    }

    public void beginConnect (InetAddress address, int port, AsyncIOListener lst)
    {
        setCalled (address, port);
        state.set (ST_CONNECTING);
        AsyncIORequestImpl req = AsyncIORequestImpl.getConnectReq (this, address, port, handler, lst);
        run (() -> {
            if (req.execute()) {
                req.dispose();
            }
        });
    }

    protected boolean actualConnect (AsyncIORequestImpl req, InetAddress address, int port) throws IOException
    {
        try {
            attach (SocketChannel.open());
            if (channel.connect (new InetSocketAddress (address, port))) {
                connected();
                return true;
            }
        } catch (IOException iox) {
            disconnected();
            throw iox;
        }
        connectReq = req;
        ioState.addOp (SelectionKey.OP_CONNECT);
        return false;
    }

    private void finishConnect ()
    {
        AsyncIORequestImpl req = connectReq;
        connectReq = null;
        if (req == null) {
            return;
        }
        try {
            channel.finishConnect();
            connected();
            req.complete (0);
        } catch (IOException iox) {
            disconnected();
            req.fail (iox);
        }
        req.dispose();
    }

    private void connected () throws IOException
    {
        if (linger >= 0) {
            channel.socket().setSoLinger (true, linger);
        }
        channel.socket().setTcpNoDelay (noDelay);
        state.set (ST_CONNECTED);
    }

    private void disconnected ()
    {
        state.set (ST_DISCONNECTED);
        if (channel != null) {
            ioState.close();
            try {
                channel.close();
            } catch (IOException iox) {
                // already gone
            }
        }
    }

    protected int beginReadImpl (byte[] buf, int off, int len, AsyncIOListener lst) throws IOException
    {
        return begin (readQueue, SelectionKey.OP_READ,
            AsyncIORequestImpl.getReadReq (this, buf, off, len, getTimeout(), handler, lst));
    }

    public int beginWrite (byte[] buf, int off, int len, AsyncIOListener lst) throws IOException
    {
        rangeCheck (buf.length, off, len);
        return begin (writeQueue, SelectionKey.OP_WRITE,
            AsyncIORequestImpl.getWriteReq (this, buf, off, len, handler, lst));
    }

    /** Does the request now if nothing waits before it, else queues it for the channel's readiness. */
    private int begin (RequestQueue queue, int op, AsyncIORequestImpl req) throws IOException
    {
        if (channel == null) {
            req.dispose();
            throw new IOException ("Not connected.");
        }
        synchronized (queue) {
            if (queue.isEmpty()) {
                int n;
                try {
                    n = transfer (op, req);
                } catch (IOException iox) {
                    req.dispose();
                    throw iox;
                }
                if (n > 0) {
                    req.dispose();
                    return n;
                }
            }
            if (queue.add (req)) {
                ioState.addOp (op);
            }
        }
        return 0;
    }

    /** Reads or writes what is left of a request, as far as the channel takes it now. */
    private int transfer (int op, AsyncIORequestImpl req) throws IOException
    {
        return op == SelectionKey.OP_READ
            ? actualRead (req, req.getBuffer(), req.getCursor(), req.getRemaining())
            : actualWrite (req, req.getBuffer(), req.getCursor(), req.getRemaining());
    }

    /**
     * On readiness: carries out the head request; once done, it leaves the queue before its listener hears of it,
     * and the next one waits for the next readiness. A time-out or a close waits until the transfer is over.
     */
    private void service (RequestQueue queue, int op)
    {
        AsyncIORequestImpl req;
        int n = 0;
        IOException failure = null;
        boolean more;
        synchronized (queue) {
            req = (AsyncIORequestImpl) queue.getHead();
            if (req == null) {
                return;
            }
            try {
                n = transfer (op, req);
            } catch (IOException iox) {
                failure = iox;
            }
            if (n == 0 && failure == null) {
                ioState.addOp (op);
                return;
            }
            more = queue.remove();
        }
        if (failure != null) {
            req.fail (failure);
        } else {
            req.complete (n);
        }
        req.dispose();
        if (more) {
            ioState.addOp (op);
        }
    }

    /** Fails the head request of a queue if its time is up. */
    private void expire (RequestQueue queue, long now)
    {
        AsyncIORequestImpl req;
        synchronized (queue) {
            req = (AsyncIORequestImpl) queue.getHead();
            if (req == null || req.getTimeout() <= 0 || req.getTimeout() > now) {
                return;
            }
            if (queue.remove()) {
                ioState.addOp (req.isReadRequest() ? SelectionKey.OP_READ : SelectionKey.OP_WRITE);
            }
        }
        run (() -> {
            req.fail (new SocketTimeoutException ("Asynchronous I/O timed out"));
            req.dispose();
        });
    }

    protected int actualRead (AsyncIORequestImpl req, byte[] buf, int offset, int length) throws IOException
    {
        PooledByteBuffer pooled = PooledByteBuffer.getInstance();
        try {
            ByteBuffer bb = pooled.getBuffer();
            bb.limit (Math.min (length, bb.capacity()));
            int n = channel.read (bb);
            if (n < 0) {
                throw new EOFException ("End of stream");
            }
            bb.flip();
            bb.get (buf, offset, n);
            return n;
        } finally {
            pooled.dispose();
        }
    }

    protected int actualWrite (AsyncIORequestImpl req, byte[] buf, int offset, int length) throws IOException
    {
        PooledByteBuffer pooled = PooledByteBuffer.getInstance();
        try {
            ByteBuffer bb = pooled.getBuffer();
            bb.put (buf, offset, Math.min (length, bb.capacity()));
            bb.flip();
            return channel.write (bb);
        } finally {
            pooled.dispose();
        }
    }

    /** Closes the channel; requests still waiting complete with an error. */
    protected boolean actualClose (AsyncIORequestImpl req) throws IOException
    {
        disconnected();
        AsyncIORequestImpl connecting = connectReq;
        connectReq = null;
        if (connecting != null) {
            connecting.fail (new EOFException ("Endpoint closed"));
            connecting.dispose();
        }
        for (RequestQueue queue : new RequestQueue[] {readQueue, writeQueue}) {
            AsyncIORequestImpl waiting;
            while (true) {
                synchronized (queue) {
                    waiting = (AsyncIORequestImpl) queue.getHead();
                    if (waiting == null) {
                        break;
                    }
                    queue.remove();
                }
                waiting.fail (new EOFException ("Endpoint closed"));
                waiting.dispose();
            }
        }
        return true;
    }

    public int getLinger () throws SocketException
    {
        return channel == null ? linger : channel.socket().getSoLinger();
    }

    public void setLinger (int secs) throws SocketException
    {
        linger = secs;
        if (channel != null) {
            channel.socket().setSoLinger (secs >= 0, Math.max (secs, 0));
        }
    }

    public boolean getTcpNoDelay () throws SocketException
    {
        return channel == null ? noDelay : channel.socket().getTcpNoDelay();
    }

    public void setTcpNoDelay (boolean on) throws SocketException
    {
        noDelay = on;
        if (channel != null) {
            channel.socket().setTcpNoDelay (on);
        }
    }

    public InetAddress getInetAddress ()
    {
        return channel == null ? null : channel.socket().getInetAddress();
    }

    public int getPort ()
    {
        return channel == null ? -1 : channel.socket().getPort();
    }

    public InetAddress getLocalAddress ()
    {
        return channel == null ? null : channel.socket().getLocalAddress();
    }

    public int getLocalPort ()
    {
        return channel == null ? -1 : channel.socket().getLocalPort();
    }
}
