package com.dormelio.net.nio.ssl;

import com.dormelio.net.AbstractAsyncEndpoint;
import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOAdapter;
import com.dormelio.net.AsyncIOListener;
import com.dormelio.net.AsyncIORequest;
import com.dormelio.net.AsyncIORequestImpl;
import com.dormelio.net.AsyncSecureRequest;
import com.dormelio.net.AsyncSecurityListener;
import com.dormelio.net.EndpointSecurityException;
import com.dormelio.net.NetDebug;
import com.dormelio.net.RequestQueue;
import com.dormelio.net.nio.SelectorAsyncEndpoint;
import com.dormelio.util.PooledObject;
import com.dormelio.util.SimpleObjectPool;
import com.dormelio.util.log.LogSupport;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import java.security.cert.X509Certificate;

/**
 * Asynchronous secure endpoint implementation
 */
public class AsyncSSLEndpoint extends AbstractAsyncEndpoint {

    /** Idle receive state */
    private static final byte RST_IDLE = 0;

    /** Buffered receive state */
    private static final byte RST_BUFFERED = 1;

    /** Pending receive state */
    private static final byte RST_PENDING = 2;

    /** Reading receive state */
    private static final byte RST_READING = 3;

    /** No receive action */
    private static final byte R_ACT_NONE = 0;

    /** Process receive action */
    private static final byte R_ACT_PROCESS = 1;

    /** Read receive action */
    private static final byte R_ACT_READ = 2;

    /**
     * Pooled receive buffer that can be used in a recycled RequestQueue.
     */
    public static class Buf extends PooledObject
            implements AsyncIOListener, RequestQueue.Queueable {

        /** This buffers owner */
        AsyncSSLEndpoint owner = null;

        /** The buffer */
        ByteBuffer buffer;

        /** The completion request */
        AsyncIORequestImpl request = null;

        /** Previous bytes written to the buffer */
        int nBytes = 0;

        /** The draining state of the buffer */
        boolean draining;

        /** Debug flag */
        boolean debug = false;

        public Buf () {
            // bufferSize is static and is set in init before the pool is created. Buffers made by
            // the pool are therefore always sized from the first engine's session.
            buffer = ByteBuffer.allocate(bufferSize);
        }

        /**
         * @see com.dormelio.net.RequestQueue.Queueable#getNext()
         */
        public RequestQueue.Queueable getNext() {
            return ((Buf)poNext);
        }

        /**
         * @see com.dormelio.net.RequestQueue.Queueable#setNext(com.dormelio.net.RequestQueue.Queueable)
         */
        public void setNext(RequestQueue.Queueable next) {
            poNext = (Buf)next;
        }

        /**
         * @see com.dormelio.util.PooledObject#poInit()
         */
        public void poInit() {
            draining = false;
        }

        /**
         * @see com.dormelio.util.PooledObject#poCleanup()
         */
        public void poCleanup() {
            owner = null;
            request = null;
            nBytes = 0;
            buffer.clear();
        }

        /**
         * Set the request for this buffer
         *
         * @param req the request
         */
        public void setRequest(AsyncIORequestImpl req) {
            request = req;
        }

        /**
         * Get the request for this buffer
         *
         * @return the request
         */
        public AsyncIORequestImpl getRequest() {
            return (request);
        }

        /**
         * Set the previous bytes written status
         *
         * @param n the number of bytes
         */
        public void setNBytes(int n) {
            nBytes = n;
        }

        /**
         * Get the previous bytes written status
         *
         * @return the number of bytes
         */
        public int getNBytes() {
            return (nBytes);
        }

        /**
         * Get the remaining space in the buffer
         *
         * @return the remaining space
         */
        public int remaining() {
            return (buffer.remaining());
        }

        /**
         * Get the current buffer position.
         *
         * @return the position
         */
        public int position() {
            return (buffer.position());
        }

        /**
         * Get the number of bytes available to drain from the buffer
         *
         * @return the number of readable bytes
         */
        public int size() {
            // The draining flag records which mode the buffer is in: filling (false) or draining
            // after flip (true). Every accessor switches mode only when needed, so a flip or
            // compact is never applied twice.
            if (!draining) { buffer.flip();  draining = true;  }
            return (buffer.remaining());
        }

        /**
         * Get the state of the buffer
         *
         * @return true if the buffer is empty
         */
        public boolean isEmpty() {
            return (!buffer.hasRemaining());
        }

        /**
         * Get a read buffer
         *
         * @return a read buffer positioned ready to read
         */
        public ByteBuffer getReadBuffer() {
            if (!draining) { buffer.flip();  draining = true; }
            return (buffer);
        }

        /**
         * Get a write buffer
         *
         * @return a write buffer positioned ready to write
         */
        public ByteBuffer getWriteBuffer() {
            // compact keeps the undrained bytes and moves them to the front, so no received or
            // queued data is lost when switching back to filling.
            if (draining) { buffer.compact(); draining = false; }
            return (buffer);
        }

        /**
         * Get bytes from the buffer
         *
         * @param buf destination byte array
         * @param off offset within the byte array
         * @param len number of bytes to get
         * @return the actual number of bytes returned
         */
        public int getBytes(byte[] buf, int off, int len) {
            if (!draining) { buffer.flip();  draining = true; }
            int n = Math.min(len, buffer.remaining());
            buffer.get(buf, off, n);
            return (n);
        }

        /**
         * Put bytes into the buffer
         *
         * @param buf the byte array
         * @param off offset within the array
         * @param len number of bytes to put
         * @return the number of bytes put into the buffer
         */
        public int putBytes(byte[] buf, int off, int len) {
            if (draining) { buffer.compact(); draining = false; }
            int n = Math.min(len, buffer.remaining());
            buffer.put(buf, off, n);
            return (n);
        }

        /**
         * Read the next bytes into the buffer
         *
         * @param owner the endpoint to read from
         * @return true if the bytes were read
         * @throws IOException if an I/O error occurs
         */
        public boolean read(AsyncSSLEndpoint owner) throws IOException {
            // Compacting first keeps any unconsumed partial record at the start. The new bytes are
            // then appended after it, so the engine sees one contiguous record.
            if (draining) { buffer.compact(); draining = false; }
            byte[] array = buffer.array();
            int off = buffer.position();
            int len = buffer.remaining();
            this.owner = owner;
            // The real endpoint fills the backing array directly, so the buffer position has to be
            // advanced by hand. A positive count means the read finished synchronously. Otherwise
            // readComplete is called later with this buffer as listener.
            int n = owner.real.beginRead(array, off, len, this);
            if (n > 0) {
                if (debug) LogSupport.message(this, "read", owner + ": Read " + n + " bytes");
                off += n;
                len -= n;
                buffer.position(off);
                return (true);
            } else {
                if (debug) LogSupport.message(this, "read", owner + ": Read started...");
                return (false);
            }
        }

        /**
         * Write out the buffer contents
         *
         * @param owner the endpoint to write to
         * @return true if the bytes were written
         * @throws IOException if an I/O error occurs
         */
        public boolean write(AsyncSSLEndpoint owner) throws IOException {
            this.owner = owner;
            int nWritten;
            if (!draining) { buffer.flip(); draining = true; }
            byte[] array = buffer.array();
            // Writing starts at index 0 and runs up to the limit of the flipped buffer. The
            // position records progress so that writeComplete can resume where the real endpoint
            // stopped.
            int off = 0;
            int len = buffer.limit();
            while ((nWritten = owner.real.beginWrite(array, off, len, this)) > 0) {
                if (debug) LogSupport.message(this, "write", owner + ": Wrote " + nWritten + " bytes");
                off += nWritten;
                len -= nWritten;
                // Example: limit 100, first write of 60 bytes. Position becomes 60 and len 40, and
                // writeComplete later resumes from 60 with 40 bytes remaining.
                buffer.position(off);
                if (len == 0) return (true);
            }
            if (debug) LogSupport.message(this, "write", owner + ": Write started...");
            return (false);
        }

        /**
         * Called when a write request completes
         *
         * @param req the request which has completed
         * @see com.dormelio.net.AsyncIOListener#writeComplete(AsyncIORequest)
         */
        public void writeComplete(AsyncIORequest req) {
            int nWritten = 0;
            // Position and remaining describe the unsent tail left by write(). Writing continues
            // synchronously while the real endpoint accepts bytes, and onWriteComplete runs only
            // after the last byte is sent.
            int off = buffer.position();
            int len = buffer.remaining();
            byte[] array = buffer.array();
            boolean first = true;
            try {
                nWritten = req.finishRequest();
                do {
                    if (debug) {
                        if (first) {
                            LogSupport.message(this, "writeComplete", owner + ": ... write of " + nWritten + " bytes completed.");
                        } else {
                            LogSupport.message(this, "writeComplete", owner + ": Wrote " + nWritten + " bytes");
                        }
                        first = false;
                    }
                    off += nWritten;
                    len -= nWritten;
                    buffer.position(off);
                    if (len == 0) {
                        owner.onWriteComplete(this);
                        return;
                    }
                } while ((nWritten = owner.real.beginWrite(array, off, len, this)) > 0);
                    if (debug) LogSupport.message(this, "writeComplete", owner + ": Write started...");
            } catch (IOException iox) {
                    owner.writeException(iox);
            }
        }

        /**
         * Called when a read request completes
         *
         * @param req the request which has completed
         * @see com.dormelio.net.AsyncIOListener#readComplete(AsyncIORequest)
         */
        public void readComplete(AsyncIORequest req) {
            int nRead = 0;
            try {
                nRead = req.finishRequest();
                if (debug) LogSupport.message(this, "readComplete", owner + ": ... read of " + nRead + " bytes completed.");
                // The async read wrote straight into the backing array. For example, with 20
                // leftover bytes at position 20, a 300-byte read moves the position to 320.
                buffer.position(buffer.position() + nRead);
                owner.onReadComplete(this);
            } catch (IOException iox) {
                owner.readException(iox);
            }
        }

        /**
         * Called when an endpoint connect request completes
         *
         * @param req the request which has completed
         * @see com.dormelio.net.AsyncIOListener#connectComplete(AsyncIORequest)
         */
        public void connectComplete(AsyncIORequest req) {
            throw new RuntimeException("connectComplete called for AsyncSSLEndpoint!");
        }

        /**
         * Called when an endpoint close request completes
         *
         * @param req the request which has completed
         * @see com.dormelio.net.AsyncIOListener#closeComplete(AsyncIORequest)
         */
        public void closeComplete(AsyncIORequest req) {
            throw new RuntimeException("closeComplete called for AsyncSSLEndpoint!");
        }

    }

    /**
     * AsyncIOListener implementation to perform the delayed close of the
     * endpoint.
     */
    class Closer extends AsyncIOAdapter {

        /** the request to complete */
        AsyncIORequestImpl req = null;

        /**
         * Create a new Closer instance
         *
         * @param r the request to complete
         */
        public Closer (AsyncIORequestImpl r) {
            req = r;
        }

        /**
         * Handle the close completion
         *
         * @param r the async I/O request
         */
        public void closeComplete(AsyncIORequest r) {
            try {
                // The real endpoint's close is finished first. The user's close request is then
                // completed, or failed if the real close failed.
                r.finishRequest();
                req.dispatch();
            } catch (IOException iox) {
                req.fail(iox);
            }
        }

        /**
         * Close the underlying endpoint once the secure handshake is complete.
         */
        public void handshakeDone() {
            if (debug) LogSupport.message(this, "handshakeDone", AsyncSSLEndpoint.this + ": Closing real endpoint");
            real.beginClose(this);
        }

    }

    private class SSLTask implements Runnable {
        private AsyncEndpoint aep;
        private Runnable sub;
        public SSLTask(AsyncEndpoint ep, Runnable r) { aep = ep; sub = r; }
        public void run() {
            try {
                sub.run();
            } finally {
                if (debug) LogSupport.message(this, "run", aep + ": SSL Task complete.");
                // A delegated task can change what the engine needs next, such as a wrap or an
                // unwrap, so the handshake status is processed again even if the task throws.
                processStatus(engine.getHandshakeStatus());
            }
        }
    }

    /** Shared buffer size value */
    private static int bufferSize = 0;

    /** Empty buffer for handshaking */
    private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);

    /** Pool of buffers */
    private static SimpleObjectPool bufferPool = null;

    /** Mutex for buffer pool initialization */
    private static Object poolLock = new Object();

    /** The currently active read request */
    private AtomicReference<AsyncIORequestImpl> readReq = new AtomicReference<AsyncIORequestImpl>(null);

    /** The currently active write request */
    private AtomicReference<AsyncIORequestImpl> writeReq = new AtomicReference<AsyncIORequestImpl>(null);

    /** The currently active secure request */
    private AtomicReference<AsyncSecureRequest> secureReq = new AtomicReference<AsyncSecureRequest>(null);

    /** Real AEP implementation for I/O operations */
    private AsyncEndpoint real;

    /** Secure engine for the endpoint */
    private SSLEngine engine;

    /** Security listener */
    private AsyncSecurityListener listener;

    /** Transmit buffer queue */
    private RequestQueue xmitQueue = new RequestQueue();

    /** decoded receive buffer queue */
    private RequestQueue recvQueue = new RequestQueue();

    /** Pending write exception */
    private IOException writeX = null;

    /** Pending read exception */
    private IOException readX = null;

    /** Delayed closer */
    private Closer closer = null;

    /** Lock to synchronize writes */
    private Object writeLock = new Object();

    /** Lock to synchronize reads */
    private Object readLock = new Object();

    /** Secure receive buffer */
    private Buf readBuffer = null;

    /** Receive thread operation */
    private byte readState = RST_IDLE;

    /** Debugging output */
    private boolean debug = false;

    /** Handshake processing message */
    private boolean debug_hs = false;

    /**
     * Create a client-side secure endpoint
     *
     * @param real the real (non-secure) endpoint
     * @param engine the SSL engine
     * @param asl the security listener
     */
    public AsyncSSLEndpoint(AsyncEndpoint real, SSLEngine engine, AsyncSecurityListener asl) throws EndpointSecurityException {
        this.real = real;
        this.engine = engine;
        this.listener = asl;
        engine.setUseClientMode(true);
        init();
    }

    /**
     * Create a server-side secure endpoint
     *
     * @param real the real (non-secure) endpoint
     * @param engine the SSL engine
     * @param authClient enable client authentication (peer validation)
     * @param asl the security listener
     */
    public AsyncSSLEndpoint(AsyncEndpoint real, SSLEngine engine, boolean authClient, AsyncSecurityListener asl) throws EndpointSecurityException {
        this.real = real;
        this.engine = engine;
        this.listener = asl;
        engine.setUseClientMode(false);
        // Server mode only; when set, the handshake fails unless the client presents a
        // certificate.
        engine.setNeedClientAuth(authClient);
        init();
    }

    /**
     * Initialize the secure endpoint.
     *
     * @throws EndpointSecurityException if handshake startup fails
     */
    private void init() throws EndpointSecurityException {

        // get initial debugging flags
        debug = NetDebug.SSL.isEnabled();
        debug_hs = NetDebug.SSL_HANDSHAKE.isEnabled();

        synchronized (poolLock) {
            if (bufferPool == null) {
                SSLSession session = engine.getSession();
                int appSz = session.getApplicationBufferSize();
                int sslSz = session.getPacketBufferSize();

                // One size serves both plain and encrypted buffers, so any Buf can hold a full
                // record or its decoded contents. For example, application size 16384 and packet
                // size 16709 give 16709-byte buffers. Only the first endpoint's session sets this
                // value.
                bufferSize = Math.max(appSz, sslSz);
                if (debug) LogSupport.message(this+": Using " + bufferSize + " byte buffers.");
                bufferPool = new SimpleObjectPool(Buf.class);
            }
        }

        // The secure request must exist before the handshake starts, so that FINISHED or a read or
        // write exception can dispatch it.
        secureReq.set(new AsyncSecureRequest(this, listener));

        // The handshake needs a live connection for its first wrap or unwrap.
        if (!real.isConnected()) {
            throw new EndpointSecurityException("Cannot secure an endpoint that is not connected.");
        }

        try {
            // beginHandshake must come after setUseClientMode, which the engine does not accept
            // once handshaking has begun.
            engine.beginHandshake();
            processStatus(engine.getHandshakeStatus());
        } catch (SSLException sslx) {
            throw new EndpointSecurityException("Unable to begin SSL handshake: " + sslx);
        }

    }

    /**
     * @return whether the underlying endpoint is itself connected
     * @see com.dormelio.net.AsyncEndpoint#isConnected()
     */
    public boolean isConnected() {
        return (real.isConnected());
    }

    /**
     * @return true
     * @see com.dormelio.net.AsyncEndpoint#isSecure()
     */
    public boolean isSecure() {
		return (true);
    }

    /**
     * @return the cipher suite of the SSL session
     * @see com.dormelio.net.AsyncEndpoint#getCipher()
     */
    public String getCipher() {
        return (engine.getSession().getCipherSuite());
    }

    /**
     * @param secs
     * @throws SocketException
     * @see com.dormelio.net.AsyncEndpoint#setLinger(int)
     */
	public void setLinger(int secs) throws SocketException {
		real.setLinger(secs);
	}

    /**
     * @return
     * @throws SocketException
     * @see com.dormelio.net.AsyncEndpoint#getLinger()
     */
	public int getLinger() throws SocketException {
		return real.getLinger();
	}

    /**
     * @param on
     * @throws SocketException
     * @see com.dormelio.net.AsyncEndpoint#setTcpNoDelay(boolean)
     */
	public void setTcpNoDelay(boolean on) throws SocketException {
		real.setTcpNoDelay(on);
	}

    /**
     * @return
     * @throws SocketException
     * @see com.dormelio.net.AsyncEndpoint#getTcpNoDelay()
     */
	public boolean getTcpNoDelay() throws SocketException {
		return real.getTcpNoDelay();
	}

    /**
     * @return
     * @see com.dormelio.net.AsyncEndpoint#getInetAddress()
     */
	public InetAddress getInetAddress() {
		return real.getInetAddress();
	}

    /**
     * @return
     * @see com.dormelio.net.AsyncEndpoint#getPort()
     */
	public int getPort() {
		return real.getPort();
	}

    /**
     * @return
     * @see com.dormelio.net.AsyncEndpoint#getLocalAddress()
     */
	public InetAddress getLocalAddress() {
		return real.getLocalAddress();
	}

    /**
     * @return
     * @see com.dormelio.net.AsyncEndpoint#getLocalPort()
     */
	public int getLocalPort() {
		return real.getLocalPort();
	}

    /**
     * @param addr
     * @param port
     * @param lst
     * @see com.dormelio.net.AsyncEndpoint#beginConnect(InetAddress, int, AsyncIOListener)
     */
    public void beginConnect(InetAddress addr, int port, AsyncIOListener lst) {
        // A secure endpoint only wraps an endpoint that is already connected; init rejects one
        // that is not.
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.dormelio.net.AbstractAsyncEndpoint#actualConnect(com.dormelio.net.AsyncIORequestImpl, java.net.InetAddress, int)
     */
    protected boolean actualConnect(AsyncIORequestImpl req, InetAddress addr, int port) {
        throw new RuntimeException("Connect operation not supported by AsyncSSLEndpoint");
    }

    /**
     * (Re)Start a read from the endpoint. Secured bytes read from the real
     * endpoint are decrypted through the SSL engine.  Decrypted bytes are
     * then transfered to the request.  If the request is not immediately
     * satisfied it is queued.
     *
     * @see com.dormelio.net.AbstractAsyncEndpoint#beginReadImpl(byte[], int, int, com.dormelio.net.AsyncIOListener)
     */
    protected int beginReadImpl(byte[] buf, int off, int len, AsyncIOListener lst) throws IOException {

        int nRead = 0;
        AsyncIORequestImpl req = AsyncIORequestImpl.getReadReq(this, buf, off, len, handler, lst);

        if (debug) LogSupport.message(this, "beginReadImpl", this + ": Starting beginRead...");
        nRead = actualRead(req, buf, off, len);

        if (nRead == 0) {
            if (debug) LogSupport.message(this, "beginReadImpl", this + ": Queueing read...");
            // Only one read may be outstanding. The compare-and-set also makes the request visible
            // to onReadComplete before the receive starts.
            if (!readReq.compareAndSet(null, req)) {
                throw new IllegalStateException("Multiple concurrent asynchronous reads.");
            }
            receive(req);
            // bytes decoded meanwhile by another thread, which saw no read request yet
            if (!recvQueue.isEmpty() && readReq.compareAndSet(req, null)) req.execute();
        } else {
            if (debug) LogSupport.message(this, "beginReadImpl", this + ": Completed read - " + nRead + " bytes");
        }
        return (nRead);
    }

    /**
     * Perform an asynchronous read.  If there is enough data buffered in the
     * receive queue to complete the request, that occurs synchronously.
     * Otherwise receipt is initiated and the request queued until the
     * requisite bytes are available.
     *
     * @param req the request object to use - sent to the handler's finishRequest() method
     * @param buf the destination buffer
     * @param off the destination buffer offset
     * @param len the number of bytes to read
     * @return the actual number of bytes read
     */
    protected int actualRead(AsyncIORequestImpl req, byte[] buf, int off, int len) throws IOException {

        int nRead = 0;

        if (recvQueue.isEmpty()) {
            if (engine.isOutboundDone()) {
                throw new IOException("Async endpoint closed.");
            }
            if (debug) LogSupport.message(this, "actualRead", this + ": Queue empty - reading");
            // A stored read failure is rethrown on every later read, instead of starting new I/O
            // on a broken connection.
            if (readX != null) throw readX;
            receive(req);
        }

        synchronized (readLock) {
            // A partly drained head buffer stays queued. Only emptied buffers are removed, so
            // decoded bytes keep their order across reads.
            while (len > 0 && !recvQueue.isEmpty()) {
                Buf b = (Buf)recvQueue.getHead();
                int n = b.getBytes(buf, off, len);
                nRead += n;
                off += n;
                len -= n;
                if (b.isEmpty()) recvQueue.remove();
            }
        }

        return (nRead);

    }

    /**
     * Write a buffer synchronously. The number of bytes written is returned.
     *
     * <p>The underlying endpoint sink should be able to process the request
     * without blocking or after a period has elapsed the operation can be
     * initiated asynchronously with the async listener.</p>
     *
     * @param buf the source buffer
     * @param off the source buffer offset
     * @param len the number of bytes to write
     * @param lst the listener to notify on completion
     * @return the actual number of bytes written
     * @throws IOException if an I/O error occurs
     */
    public int beginWrite(byte[] buf, int off, int len, AsyncIOListener lst) throws IOException {

        int n = 0;

        if (engine.isOutboundDone()) {
            throw new IOException("Async endpoint closed.");
        }

        AsyncIORequestImpl req = AsyncIORequestImpl.getWriteReq(this, buf, off, len, handler, lst);
        synchronized (writeLock) {
            n = actualWrite(req, buf, off, len);
            if (n == 0) {
                // A return of 0 means the bytes are queued or still pending. The request then
                // becomes the single active write, completed by dispatchWrite or onWriteComplete.
                if (!writeReq.compareAndSet(null, req)) {
                    throw new IllegalStateException("Multiple simultaneous async writes.");
                }
            } else {
                // The request has already completed synchronously and is not kept.
                req.dispose();
            }
        }
        if (n == 0) retryWrite(); // the wrap may have ended the handshake before the request was set

        return (n);

    }

    /**
     * Wrap again the active write request if the handshake left it unconsumed
     * (no buffer carries it); it completes once its bytes are transmitted.
     */
    private void retryWrite() {
        AsyncIORequestImpl req;
        synchronized (writeLock) {
            req = writeReq.get();
            // A cursor that has moved means the bytes are already carried by a queued buffer.
            // Wrapping them again would send them twice.
            if (req == null || req.getCursor() != req.getOffset()) return;
            try {
                if (actualWrite(req, req.getBuffer(), req.getOffset(), req.getLength()) == 0) return;
            } catch (IOException iox) {
                writeException(iox);
                return;
            }
            // Another path may have completed or failed the request meanwhile. It is dispatched
            // only by whoever clears it.
            if (!writeReq.compareAndSet(req, null)) return;
        }
        req.dispatch();
    }

    /**
     * Perform an asynchronous write.  The source bytes are stored in a
     * secured buffer and transmitted. If there are already buffers that need
     * to be transmitted, the new buffer is queued.
     *
     * @param req the request object to use - sent to the handler's finishRequest() method
     * @param buf the source buffer
     * @param off the source buffer offset
     * @param len the number of bytes to write
     * @return the actual number of bytes written
     */
    protected int actualWrite(AsyncIORequestImpl req, byte[] buf, int off, int len) throws IOException {

        if (writeX != null) throw writeX;

        Buf plain = (Buf)bufferPool.alloc();
        Buf cipher = (Buf)bufferPool.alloc();
        int ret = 0;

        // At most bufferSize bytes are copied. A longer request is only partly consumed, and nC
        // reports how much.
        plain.putBytes(buf, off, len);
        SSLEngineResult result = engine.wrap(plain.getReadBuffer(), cipher.getWriteBuffer());
        int nC = result.bytesConsumed();
        int nP = result.bytesProduced();
        plain.dispose();

        if (nC > 0) {
            // The request travels with the cipher buffer, so whoever finishes transmitting that
            // buffer completes the request.
            cipher.setRequest(req);
            req.setBytesTransferred(nC);
        }
        // The consumed count is returned only when the record went out immediately. A return of 0
        // tells beginWrite to keep the request active until the queued buffer is sent.
        if (nP > 0 && transmit(cipher)) {
            cipher.debug = debug;
            ret = nC;
        } else if (nP == 0) {
            cipher.dispose();
        }

        processStatus(result.getHandshakeStatus());
        return (ret);

    }

    /**
     * Perform a asynchronous close of the endpoint.  If there are no queued
     * transmit buffers, the SSL engine shutdown is started immediately.
     * Otherwise it is delayed until the queued transmissions are completed.
     * The real endpoint is closed once the close handshake is done, or
     * immediately if a read or write error is pending.
     *
     * @param lst the listener to notify on completion
     */
    public void beginClose(AsyncIOListener lst) {

        AsyncIORequestImpl r = AsyncIORequestImpl.getCloseReq(this, handler, lst);

        if (debug) LogSupport.message(this, "beginClose", this + ": starting close.");
        // The closer is set before anything else, so that processStatus, processFinished and
        // finishClose all see that a close is pending.
        closer = new Closer(r);

        if (readX != null || writeX != null) {
            // If there is a pending exception, close the real endpoint
            // directly; the SSL close handshake is unlikely to succeed.
            if (debug_hs) LogSupport.message(this,"beginClose", this + ": closing connection after error");
            closer.handshakeDone();
            return;
        }

        if (xmitQueue.isEmpty()) {
            if (debug_hs) LogSupport.message(this, "beginClose", this + ": shutting down SSL engine");
            // closeOutbound makes the engine produce close_notify, which processStatus wraps and
            // queues. finishClose then closes the real endpoint once nothing remains queued.
            engine.closeOutbound();
            processStatus(engine.getHandshakeStatus());
            finishClose();
        }

        // Any pending requests will be handled in onWriteComplete.
    }

    /**
     * Secure endpoints do not actually implement this method.
     *
     * @see com.dormelio.net.AbstractAsyncEndpoint#actualClose(com.dormelio.net.AsyncIORequestImpl)
     */
    protected boolean actualClose(AsyncIORequestImpl req) {
        // Closing is handled entirely by beginClose, which wraps the real endpoint's close in the
        // close handshake.
        return (true);
    }

    /**
     * Get the peer certificate chain (from the SSL session)
     *
     * @return the certificate chain
     */
    public X509Certificate[] getPeerCertificateChain () {
        try {
            java.security.cert.Certificate[] peer = engine.getSession().getPeerCertificates();
            // Any failure, such as an unauthenticated peer or a certificate that is not X.509,
            // yields null rather than an exception.
            return Arrays.copyOf(peer, peer.length, X509Certificate[].class);
        } catch (Throwable t) {
            return (null);
        }
    }

    /**
     * Process the result of an SSL operation
     *
     * @param req the request to use for buffer underflow
     * @param result the SSL engine result
     * @return true if the connection has data available
     * @throws IOException if I/O error occurs
     */
    private boolean processResult(AsyncIORequestImpl req, SSLEngineResult result) throws IOException {
        if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
            if (debug) LogSupport.message(this, "processResult", this + ": Reading on underflow...");
            return (receive(req));
        } else {
            processStatus(result.getHandshakeStatus());
            return (!recvQueue.isEmpty());
        }
    }

    /**
     * Process a handshake status until no further handshake action is
     * needed immediately.
     *
     * @param hs the handshake status
     */
    private void processStatus(SSLEngineResult.HandshakeStatus hs) {

        SSLEngineResult result = null;

        while (hs != null) {
            SSLEngineResult.HandshakeStatus status = hs;
            hs = null;
            switch (status) {
            case NEED_TASK:
                if (debug) LogSupport.message(this, "processStatus", this + ": handshake status = NEED_TASK");
                // Delegated tasks run on the real endpoint's executor, so the real endpoint must
                // be a SelectorAsyncEndpoint here. The loop returns because each SSLTask resumes
                // handshake processing after its task has run.
                SelectorAsyncEndpoint sae = (SelectorAsyncEndpoint)real;
                Runnable r;
                while ((r = engine.getDelegatedTask()) != null) {
                    sae.run(new SSLTask(this, r));
                }
                return;
            case NEED_WRAP:
                if (debug) LogSupport.message(this, "processStatus", this + ": handshake status = NEED_WRAP");
                Buf buf = (Buf)bufferPool.alloc();
                buf.setRequest(null);
                buf.debug = debug;
                synchronized (writeLock) { // records are queued in the order they are wrapped
                    try {
                        EMPTY_BUFFER.clear();
                        // Handshake records are wrapped from an empty source. The resulting status
                        // is kept in hs, so the outer loop continues even when nothing was
                        // produced.
                        result = engine.wrap(EMPTY_BUFFER, buf.getWriteBuffer());
                        if (debug) LogSupport.message(this, "processStatus", this + ": Wrap - " + result.bytesConsumed() + " bytes -> " + result.bytesProduced() + " bytes");
                        hs = result.getHandshakeStatus();
                    } catch (SSLException sslx) {
                        writeException(sslx);
                        return;
                    }
                    if (result.bytesProduced() == 0) {
                        // nothing to send: a zero-length write would never complete
                        buf.dispose();
                        break;
                    }
                    try {
                        transmit(buf);
                    } catch (IOException iox) {
                        writeException(iox);
                    }
                }
                break;
            case NEED_UNWRAP:
                if (debug) LogSupport.message(this, "processStatus", this + ": handshake status = NEED_UNWRAP");
                try {
                    // The handshake only continues here if decoded bytes came back synchronously.
                    // Otherwise it resumes from onReadComplete when the socket read finishes.
                    if (receive(null)) {
                        hs = engine.getHandshakeStatus();
                    }
                } catch (IOException iox) {
                    readException(iox);
                }
                break;
            case FINISHED:
                processFinished();
                break;
            // NOT_HANDSHAKING leaves hs null and ends the loop.
            default:
            } // switch
        }
    }

    /**
     * Process the completion of a handshake operation
     */
    private void processFinished() {
        if (debug) LogSupport.message(this, "processFinished", this + ": handshake status = FINISHED");
        // A close requested while a handshake was in progress closes the real endpoint as soon as
        // the handshake ends.
        if (closer != null) closer.handshakeDone();
        AsyncSecureRequest sReq = secureReq.get();
        // The compare-and-set ensures the secure request is dispatched only once, even if FINISHED
        // is seen on several threads.
        if (secureReq.compareAndSet(sReq, null)) {
            if (sReq != null) {
                String cipher = engine.getSession().getCipherSuite();
                sReq.dispatch(cipher);
            }
        }
        // A write whose bytes the engine refused during the handshake is wrapped again now.
        retryWrite();
    }

    /**
     * Process the completion of the receipt of an encrypted buffer.
     * This operation will be called on the AEP request thread (not on the
     * SSL request/engine thread).
     *
     * @param buf the encrypted buffer
     */
    private void onReadComplete(Buf buf) {

        if (debug) LogSupport.message(this, "onReadComplete", this + ": Read complete...");
        try {
            if (!processReceived(buf)) {
                // An undecoded record means the active read is not yet satisfied, so the socket is
                // read again on its behalf.
                AsyncIORequestImpl r = readReq.get();
                if (r != null) {
                    if (debug) LogSupport.message(this, "onReadComplete", this + ": Restarting recieve because request not satisfied...");
                    receive(r);
                }
            }
        } catch (IOException iox) {
            readException(iox);
            return;
        }

        if (!recvQueue.isEmpty()) {
            AsyncIORequestImpl req = readReq.get();
            while (req != null && !readReq.compareAndSet(req, null)) req = readReq.get();
            if (req != null) {
                req.execute();
            }
        }

    }

    /**
     * Perform a synchronous or asynchronous receive operation
     *
     * @param req the request to use for the async read or underflow
     * @return true if there are decoded bytes available (non empty or synchronous reads only)
     * @throws IOException if I/O error occurs
     */
    private boolean receive(AsyncIORequestImpl req) throws IOException {
        boolean more = true;
        while (more) {
            // Receive loops until a read goes asynchronous, data is decoded, or another thread
            // already owns the receive (NONE).
            switch (getReadBuffer(req)) {
            case R_ACT_NONE:
                // Read already in progress
                return (!recvQueue.isEmpty());
            case R_ACT_PROCESS:
                more = !processReceived(readBuffer);
                break;
            case R_ACT_READ:
                more = readBuffer.read(this);
                // A synchronous read is unwrapped at once. Looping continues only while the engine
                // still needs more bytes.
                if (more) more = !processReceived(readBuffer);
                if (!more) return (!recvQueue.isEmpty());
            } // switch
        }
        return (!recvQueue.isEmpty());
    }

    /**
     * Receive state controller
     *
     * <pre>
     * Initial state: IDLE
     * State    Event           New State  R_ACT
     * -----------------------------------------
     * IDLE     receive         READING    READ
     * BUFFERED receive         READING    READ
     * PENDING  receive         READING    PROCESS
     * READING  receive         --         NONE
     * </pre>
     *
     * @param req the request to attach to the receive buffer, or null
     * @return the receive action to perform
     */
    private byte getReadBuffer(AsyncIORequestImpl req) {
        synchronized (readLock) {
            switch (readState) {
            case RST_IDLE:
                if (debug) LogSupport.message(this, "receive", this + ": Start receive (was IDLE)");
                readBuffer = (Buf)bufferPool.alloc();
                readBuffer.debug = debug;
                if (req != null) {
                    readBuffer.setRequest(req);
                }
                readState = RST_READING;
                return (R_ACT_READ);
            case RST_BUFFERED:
                if (debug) LogSupport.message(this, "receive", this + ": Start receive (was BUFFERED)");
                if (req != null) {
                    readBuffer.setRequest(req);
                }
                readState = RST_READING;
                return (R_ACT_READ);
            case RST_PENDING:
                if (debug) LogSupport.message(this, "receive", this + ": Start receive (was PENDING)");
                if (req != null) {
                    readBuffer.setRequest(req);
                }
                readState = RST_READING;
                return (R_ACT_PROCESS);
            case RST_READING:
                if (debug) LogSupport.message(this, "receive", this + ": Ignored receive (was READING)");
                break;
            } // switch
            return (R_ACT_NONE);
        }
    }

    /**
     * Update the receive state
     * @param result the SSL result for the last operation
     */
    private void updateReceiveState (SSLEngineResult result) {
        synchronized (readLock) {
            // Once the buffer is fully consumed, it goes back to the pool and the state machine
            // restarts from IDLE with a fresh buffer.
            if (readBuffer.isEmpty()) {
                if (debug) LogSupport.message(this, "updateReceiveState", this + ": Receive state changed to IDLE");
                readBuffer.dispose();
                readBuffer = null;
                readState = RST_IDLE;
            } else {
                // An underflow means the leftover bytes are an incomplete record, so the next
                // receive must read more from the socket (BUFFERED). Otherwise whole records
                // remain that can be unwrapped without reading (PENDING).
                if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    if (debug) LogSupport.message(this, "updateReceiveState", this + ": Receive state changed to BUFFERED");
                    readState = RST_BUFFERED;
                } else {
                    if (debug) LogSupport.message(this, "updateReceiveState", this + ": Receive state changed to PENDING");
                    readState = RST_PENDING;
                }
            }
        }
    }

    /**
     * Process a buffer of encrypted bytes received from the socket and unwrap
     * it using the SSL engine.
     *
     * @param buffer the buffer of encrypted bytes received from the socket
     * @return true if the connection has available bytes or false if more are needed by the SSL engine
     * @throws IOException if I/O error occurs
     */
    private boolean processReceived(Buf buffer) throws IOException {

        if (debug) LogSupport.message(this,"processReceived", this+": Read "+buffer.size() + " bytes");

        boolean more = true;
        SSLEngineResult result = null;

        while (more) {
            Buf out = (Buf)bufferPool.alloc();

            result = engine.unwrap(buffer.getReadBuffer(), out.getWriteBuffer());
            if (debug) LogSupport.message(this,"processReceived", this+": SSL Engine: " + result.bytesConsumed() + " in -> " + result.bytesProduced() + " out");
            if (result.bytesProduced() > 0) {
                recvQueue.add(out);
            } else {
                out.dispose();
            }

            // Unwrapping stops when the buffer is drained, or when the engine consumed nothing.
            // Consuming nothing means a partial record is left that needs more bytes from the
            // socket.
            more = !buffer.isEmpty() && result.bytesConsumed() > 0;
            if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED) { processFinished(); }

        }

        // The request is fetched before updateReceiveState, because that call may dispose an
        // emptied buffer and poCleanup clears its request. The request is then passed to
        // processResult so an underflow can read again on its behalf.
        AsyncIORequestImpl req = buffer.getRequest(); // an emptied buffer goes back to the pool
        updateReceiveState(result);
        // EOF is raised only once every decoded buffer has been taken. Data that arrived before
        // the peer's close is still handed to readers first.
        if (engine.isInboundDone() && recvQueue.isEmpty()) throw new EOFException("The peer closed the secure connection.");
        processResult(req, result);

        return (!recvQueue.isEmpty());

    }

    /**
     * Process the completion of the transmission of an encrypted buffer.
     * This operation will be called on the AEP request thread (not on the
     * SSL request/engine thread).
     *
     * @param buf the encrypted buffer
     */
    private void onWriteComplete(Buf buf) {

        if (debug) LogSupport.message(this, "onWriteComplete", this + ": Wrote " + buf.position() + " bytes");

        // The completed buffer is the queue head. Removing it exposes the next queued buffer, and
        // that buffer's request is dispatched if it is sent synchronously.
        boolean more = xmitQueue.remove();
        while (more) {
            Buf next = (Buf)xmitQueue.getHead();
            try {
                if (debug) LogSupport.message(this, "onWriteComplete", this + ": Writing " + next.size() + " bytes");
                if (next.write(this)) {
                    if (debug) LogSupport.message(this, "onWriteComplete", this + ": Wrote " + next.position() + " bytes");
                    more = xmitQueue.remove();
                    dispatchWrite(next.getRequest());
                    next.dispose();
                } else {
                    // Write continues asynchronously
                    more = false;
                }
            } catch (IOException iox) {
                writeException(iox);
                more = false;
            }

        }

        boolean dispatch = false;
        AsyncIORequestImpl req = buf.getRequest();
        buf.dispose();

        synchronized (writeLock) {
            if (req != null) {
                // A buffer carrying a request can only finish while that request is the active
                // write. Any other value means the write bookkeeping diverged.
                if (!writeReq.compareAndSet(req, null)) {
                    LogSupport.error(this, "onWriteComplete", "Write request conflict - head=" + writeReq.get() + ", completed=" + req);
                    throw new IllegalStateException("Write request conflict!");
                }
                dispatch = true;
            }
        }

        if (dispatch) req.dispatch();

        // If there is a pending close request, finish it.
        if (closer != null && !engine.isOutboundDone()) {
            engine.closeOutbound();
            processStatus(engine.getHandshakeStatus());
        }
        finishClose();
    }

    /**
     * Closes the real endpoint once the close_notify has gone out (the engine reports no FINISHED for it).
     */
    private synchronized void finishClose() {
        // Synchronized so the closer is taken and run only once. A pending write failure allows
        // closing with buffers still queued, because they will not be sent.
        if (closer != null && engine.isOutboundDone() && (xmitQueue.isEmpty() || writeX != null)) {
            Closer c = closer;
            closer = null;
            c.handshakeDone();
        }
    }

    /**
     * Dispatch the write request of a buffer transmitted after it was queued, once it is the
     * active write request (set by beginWrite under the write lock).
     *
     * @param req the buffer's request, or null
     */
    private void dispatchWrite(AsyncIORequestImpl req) {
        boolean dispatch;
        synchronized (writeLock) {
            // The compare-and-set under the write lock makes sure only one path dispatches a given
            // request.
            dispatch = req != null && writeReq.compareAndSet(req, null);
        }
        if (dispatch) req.dispatch();
    }

    /**
     * Transmit a buffer.
     * The real endpoint is used asynchronously.
     *
     * @param buf the buffered bytes to transmit
     * @return true if the buffer was transmitted immediately
     * @throws IOException if I/O error occurs
     */
    private boolean transmit(Buf buf) throws IOException {

        IOException x = writeX;
        if (x != null) throw (x);

        if (debug) LogSupport.message(this, "transmit", this + ": Transmitting " + buf.size() + " bytes");

        // The buffer is written only when add reports true. Otherwise it waits in the queue and is
        // sent from onWriteComplete in order.
        if (xmitQueue.add(buf) && buf.write(this)) {
            if (debug) LogSupport.message(this, "transmit", this + ": Transmit complete.");
            // After an immediate write, the queue is drained synchronously. The first buffer that
            // cannot be sent at once stops the loop, and its completion continues the drain.
            while (xmitQueue.remove()) {
                buf.dispose();
                buf = (Buf)xmitQueue.getHead();
                try {
                    if (buf.write(this)) {
                        dispatchWrite(buf.getRequest());
                    } else {
                        return (true);
                    }
                } catch (IOException iox) {
                    writeException(iox);
                }
            }
            buf.dispose();
            return (true);
        }
        return (false);
    }

    /**
     * Handle a real endpoint read exception
     *
     * @param iox the exception
     */
    private void readException(IOException iox) {
        // The exception is stored first, so later reads rethrow it. The compare-and-set loops
        // claim each request, so it is failed exactly once.
        readX = iox;
        AsyncSecureRequest sreq = secureReq.get();
        while (sreq != null && !secureReq.compareAndSet(sreq, null)) sreq = secureReq.get();
        if (sreq != null) {
            sreq.dispatch(iox);
        }
        AsyncIORequestImpl req = readReq.get();
        while (req != null && !readReq.compareAndSet(req, null)) req = readReq.get();
        if (req != null) {
            req.fail(iox);
            req.dispose();
        }
    }

    /**
     * Handle a real endpoint write exception
     *
     * @param iox the exception
     */
    private void writeException(IOException iox) {
        // Storing the exception makes later writes and transmits rethrow it, and beginClose close
        // the real endpoint directly.
        writeX = iox;
        AsyncSecureRequest sreq = secureReq.get();
        while (sreq != null && !secureReq.compareAndSet(sreq, null)) sreq = secureReq.get();
        if (sreq != null) {
            sreq.dispatch(iox);
        }
        AsyncIORequestImpl req = writeReq.get();
        while (req != null && !writeReq.compareAndSet(req, null)) req = writeReq.get();
        if (req != null) {
            req.fail(iox);
            req.dispose();
        }
    }

}
