package com.dormelio.net;

import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;
import com.dormelio.util.log.LogSupport;

import java.io.IOException;
import java.net.InetAddress;

/***************************************************************************
 * AsyncIORequestImpl holds the information about an asynchronous I/O
 * operation. This information is filled in when queuing the request and
 * then read out by the I/O thread when actually executing the request.
 * 
 * Most of the information held here is fixed at creation time. Mutable
 * access is synchronized.
 * 
 * Requests are allocated from an object pool.
 */
public class AsyncIORequestImpl
    extends PooledObject
    implements RequestQueue.Queueable, AsyncIORequest
{
    private final static boolean REQUEST_HISTORY = false;

    /** 
     * Expected values contained in kind.
     */
    
    private final static byte CLASS_MASK = 0x70;
    /**
     * A class value must fit inside CLASS_MASK, and an operation code sits in the low bits.
     */
    private final static byte CONNECTION_CLASS = 0x10;
    private final static byte IO_CLASS = 0x20;
    
    public final static byte CONNECT_REQUEST = CONNECTION_CLASS | 0x01;
    public final static byte CLOSE_REQUEST = CONNECTION_CLASS | 0x02;
    
    /**
     * Example: READ_REQUEST is 0x20 | 0x01 = 0x21, and 0x21 & 0x70 = 0x20, which is IO_CLASS.
     */
    public final static byte READ_REQUEST = IO_CLASS | 0x01;
    public final static byte WRITE_REQUEST = IO_CLASS | 0x02;
    
    /**
     * Operation codes for history.
     */
    private final static int HIST_INIT = 0;
    private final static int HIST_SET = 1;
    private final static int HIST_ADJUST = 2;
    /**
     * Public so that callers can pass these codes to addHistory.
     */
    public final static int HIST_READ = 3;
    public final static int HIST_WRITE = 4;
    private final static int HIST_FINISH = 5;

    /**
     * History record.
     */
    private static class HistoryEntry
    {
        private String thread;
        private long uid;
        private int op;
        private int delta;
        private int cursorBefore;
        private int cursorAfter;
        private int remainingBefore;
        private int remainingAfter;
        private int nBytesBefore;
        private int nBytesAfter;
        
        /**
         * Create new history record.
         */
        public HistoryEntry()
        {
        }
    
        /**
         * Init request with initial cursor and remaining.
         * @param cursor
         * @param remaining
         */
        public void init(int cursor, int remaining)
        {
            op = HIST_INIT;
            cursorBefore = cursor;
            remainingBefore = remaining;
            thread = Thread.currentThread().getName();
        }
        
        /**
         * Set values and record entry in sequence.
         * @param op operation
         * @param id caller's unique ID
         * @param n integer parameter depending on operation
         * @param cursor current transfer cursor
         * @param remaining remaining byte count
         * @param nBytes bytes transferred
         */
        public void before(int op, long id, int n, int cursor, int remaining, int nBytes)
        {
            this.op = op;
            this.uid = id;
            this.thread = Thread.currentThread().getName();
            this.delta = n;
            this.cursorBefore = cursor;
            this.remainingBefore = remaining;
            this.nBytesBefore = nBytes;
        }
        
        public void after(int cursor, int remaining, int nBytes)
        {
            cursorAfter = cursor;
            remainingAfter = remaining;
            nBytesAfter = nBytes;
        }
        
        public void clear()
        {
            thread = null;
        }
        
        public String toString()
        {
            StringBuffer buf = new StringBuffer();
            
            buf.append(getOp());
            buf.append("<");
            buf.append(thread);
            buf.append('/');
            buf.append(uid);
            buf.append(':');
            // An init entry has only its starting cursor and remaining count. Set and adjust
            // entries show before->after values.
            if (op == HIST_INIT)
            {
                buf.append(cursorBefore);
                buf.append(':');
                buf.append(remainingBefore);
            }
            else if (op == HIST_SET || op == HIST_ADJUST)
            {
                buf.append(delta);
                buf.append(':');
                buf.append(cursorBefore);
                buf.append("->");
                buf.append(cursorAfter);
                buf.append(":");
                buf.append(remainingBefore);
                buf.append("->");
                buf.append(remainingAfter);
                buf.append(":");
                buf.append(nBytesBefore);
                buf.append("->");
                buf.append(nBytesAfter);
            }
            else if (op == HIST_FINISH)
            {
                buf.append(delta);
            }
            else
            {
                buf.append(cursorBefore);
                buf.append(",");
                buf.append(remainingBefore);
                buf.append("=");
                buf.append(delta);
            }
            buf.append(">");
            
            return buf.toString();
        }       
        
        private String getOp()
        {
            switch(op)
            {
                case HIST_INIT:
                    return "init";
                case HIST_SET:
                    return "set";
                case HIST_ADJUST:
                    return "adjust";
                case HIST_READ:
                    return "read";
                case HIST_WRITE:
                    return "write";
                case HIST_FINISH:
                    return "finish";
                default:
                    return "UNKNOWN=" + op;
            }
        }
    };

    /**
     * Object resource pool for request objects.
     */
    static ObjectPool pool = ObjectPool.getInstance(AsyncIORequestImpl.class);
    
    /**
     * Lock for mutable portions of object.
     */
    protected Object lock = new Object();
    
    /**
     * Endpoint that owns this request.
     */
    protected AsyncEndpoint owner = null;
    
    /**
     * Handler used for actual IO code.
     */
    protected AsyncIOHandler handler = null;
    
    /**
     * Host name for connect requests.
     */
    protected String host = null;
    
    /**
     * Internet address for connect requests.
     */
    protected InetAddress addr = null;
    
    /**
     * Port value for connect requests.
     */
    protected int port = 0;
    
    /**
     * Buffer array for IO requests.
     */
    protected byte [] buffer = null;
    
    /**
     * Buffer offset for IO requests. This value will not change once
     * set.
     */
    protected volatile int offset = 0;
    
    /**
     * Buffer size for IO requests. This value will not change once
     * set.
     */
    protected volatile int length = 0;
    
    /**
     * Read/write cursor for IO requests. This value will be updated
     * as the request proceeds in order to handle partial reads or
     * writes.
     */
    protected volatile int cursor = 0;
    
    /**
     * Remaining bytes in buffer. This value will be updated as
     * the request proceeds in order to handle partial reads or
     * writes.
     */
    protected volatile int remaining = 0;
    
    /**
     * Listener for actual IO completion callback.
     */
    protected AsyncIOListener listener = null;
    
    /**
     * Kind of request this object is managing.
     */
    protected byte kind = 0;
    
    /**
     * The exception (if present) for this request.
     */ 
    protected IOException iox = null;

    /**
     * Count of bytes transferred for this request.
     */ 
    protected int nBytes = 0;

    /**
     * Deadline for partial read or write completion.
     */
    protected long deadline = -1;
    
    /**
     * Whether to invoke handler once or multiple times until the
     * entire buffer has been read or written.
     */
    protected boolean entireBuffer = false;

    /**
     * Unique identifier for request.
     */
    protected long seq;

    /**
     * History buffer (for debugging)
     */
    protected HistoryEntry [] historyBuf = new HistoryEntry[16];
    
    /**
     * Number of history entries;
     */
    protected int historyLen = 0;

    /**
     * Perform common setup of instance variables.
     * 
     * @param o owner endpoint
     * @param h bound unsecure IO handler
     * @param lst listener for completion callback
     */
    protected void setup(AsyncEndpoint o, AsyncIOHandler h, AsyncIOListener lst)
    {
        // Requests are recycled from the pool, so every per-use field is reset here. A stale iox
        // would otherwise fail the new request in setReady and finishRequest. A deadline of 0
        // means none.
        owner = o;
        handler = h;
        listener = lst;
        iox = null;
        nBytes = 0;
        deadline = 0;
        entireBuffer = false;
    }
    
    /**
     * Initialize common IO setup values.
     * 
     * @param buf
     * @param off
     * @param len
     */
    protected void initIO(byte [] buf, int off, int len)
    {
        // The cursor starts at the offset with the full length remaining. Example: off=4, len=10
        // gives cursor 4 and remaining 10, and a finished transfer leaves cursor 14 and remaining
        // 0.
        buffer = buf;
        offset = off;
        length = len;
        cursor = offset;
        remaining = length;
    }
    
    /**
     * 
     * @see com.dormelio.util.PooledObject#poCleanup()
     */
    public void poCleanup()
    {
        // References are dropped so that an idle pooled request does not keep buffers, endpoints
        // or listeners reachable.
        owner = null;
        buffer = null;
        listener = null;
        iox = null;
    }

    /**
     * Get owning socket.
     *
     * @return socket responsible for IO
     */
    public AsyncEndpoint getOwner()
    {
        return owner;
    }

    /**
     * Get IO buffer for request. Do not access this buffer if request
     * has neither completed nor been aborted.
     * 
     * @return array supplied for IO operation.
     */
    public byte [] getBuffer()
    {
        return buffer;
    }
    
    /**
     * Get IO buffer offset for request. This method does not need a lock
     * because the value cannot change without a complete rebind.
     * 
     * @return offset for start of buffer IO
     */
    public int getOffset()
    {
        return offset;
    }
    
    /**
     * Get IO buffer length for request. This method does not need a lock
     * because the value cannot change without a complete rebind.
     * 
     * @return length supplied for IO operation
     */
    public int getLength()
    {
        return length;
    }

    /**
     * Get the deadline for this request.
     * 
     * @return deadline in milliseconds, 0 if none
     */
    public long getTimeout()
    {
        // This is an absolute time from System.currentTimeMillis, not a duration.
        return deadline;
    }
    
    /**
     * 
     * @see com.dormelio.net.AsyncIORequest#getRemaining()
     */
    public int getRemaining()
    {
        return remaining;
    }

    /**
     * 
     * @see com.dormelio.net.AsyncIORequest#getCursor()
     */
    public int getCursor()
    {
        return cursor;
    }

    /**
     * Test if this request object is used for IO.
     * 
     * @return true if this request supports read/write operations
     */
    public boolean isIORequest()
    {
        // The class is taken from the masked bits, so this is true for both reads and writes.
        return (kind &CLASS_MASK) == IO_CLASS;
    }
    
    public boolean isConnectionRequest()
    {
        return (kind & CLASS_MASK) == CONNECTION_CLASS;
    }
    
    public boolean isConnectRequest()
    {
        return kind == CONNECT_REQUEST;
    }
    
    public boolean isCloseRequest()
    {
        return kind == CLOSE_REQUEST;
    }
    
    public boolean isReadRequest()
    {
        return kind == READ_REQUEST;
    }
    
    public boolean isWriteRequest()
    {
        return kind == WRITE_REQUEST;
    }

    public int finishRequest() throws IOException
    {
        return finishRequest(0);
    }

    /**
     * Retrieve the result of the IO request. If the request completed
     * normally, then this method will return the number of bytes
     * read or written.
     *
     * @param uid Caller's unique ID
     *
     * @return number of bytes in IO
     * 
     * @exception IOException if IO resulted in an error
     */
    public int finishRequest(long uid) throws IOException
    {
        // A recorded exception takes precedence over any byte count. The uid argument is not used.
        if (iox != null)
            throw iox;
        return nBytes;
    }
    
    /*
     * Support as a queueable object.
     */

    /**
     * Assign next request value.
     * 
     * @param q next queueable object in list
     */
    public void setNext(RequestQueue.Queueable q)
    {
        // The queue link is kept in the inherited poNext field.
        poNext = (AsyncIORequestImpl)q;
    }

    /**
     * Fetch next request value.
     * 
     * @return next queueable object in list
     */
    public RequestQueue.Queueable getNext()
    {
        return (AsyncIORequestImpl)poNext;
    }

    /**
     * Set state for complete IO operation. When this flag is true the
     * IO for the entire buffer will be performed. Otherwise just one
     * attempt will occur.
     * 
     * @param all whether to perform IO for all bytes
     */
    void setTransferEntireBuffer(boolean all)
    {
        synchronized (lock)
        {
            entireBuffer = all;
        }
    }
    
    /**
     * Get state for complete IO operation. When this flag is true the
     * IO for the entire buffer will be performed. Otherwise just one
     * attempt will occur.
     * 
     * @return whether to perform IO for all bytes
     */
    public boolean getTransferEntireBuffer()
    {
        return entireBuffer;
    }

    /**
     * Set this request to show that it is ready for action once
     * it has been queued.
     * 
     * @return True if the request has not failed
     */
    boolean setReady()
    {
        boolean cont = true;
        
        synchronized (lock)
        {
            // If an exception has been set then the request has failed
            // and there is no use in retrying it; a deadline stays set

            if (iox != null)
                cont = false;
        }
        
        return cont;
    }

    /**
     * Dispatch the appropriate callback for this request. If a listener
     * is registered then it is notified of success or failure
     * based on the current contents of <code>nBytes</code> and
     * <code>iox</code>.
     */
    public void dispatch()
    {
        // Without a listener the result can only be collected through finishRequest.
        if (listener == null)
            return;
        try
        {
            // A kind not listed here produces no callback.
            switch (kind)
            {
                case CONNECT_REQUEST:
                    listener.connectComplete(this);
                    break;

                case CLOSE_REQUEST:
                    listener.closeComplete(this);
                    break;

                case READ_REQUEST:
                    listener.readComplete(this);
                    break;

                case WRITE_REQUEST:
                    listener.writeComplete(this);
                    break;
            }
        }
        catch (Throwable t)
        {
            // Listener failures are logged here so they never reach the I/O thread or the caller
            // of execute.
            LogSupport.exception(this, "dispatch", t, true);
        }
    }

    /**
     * Execute this request by calling directly to the bound unsecure
     * handler methods. Completion callback is made on the callback
     * listener if the request was completed.
     * 
     * @return True if the request completed or encountered an exception
     */
    public boolean execute()
    {
        boolean done = false;
        int n = 0;
        
        try
        {
            switch (kind)
            {
                case CONNECT_REQUEST:
                    // A host name is resolved here, on the thread that executes the request. A
                    // lookup failure is an IOException, so it fails the request.
                    if (addr == null)
                        addr = InetAddress.getByName(host);
                    done = handler.actualConnect(this, addr, port);
                    break;
                    
                case CLOSE_REQUEST:
                    done = handler.actualClose(this);
                    break;
                    
                case READ_REQUEST:
                    n = handler.actualRead(this, buffer, cursor, remaining);
                    setBytesTransferred(n);
                    // A zero count leaves the request undone, so no callback is made and it can be
                    // executed again.
                    done = n > 0;
                    break;
                    
                case WRITE_REQUEST:
                    n = handler.actualWrite(this, buffer, cursor, remaining);
                    setBytesTransferred(n);
                    done = n > 0;
                    break;
            }
        }
        catch (IOException x)
        {
            // If the exception is thrown, then the request is done and the
            // exception causes the request to fail.

            synchronized (lock)
            {
                iox = x;
                // A thrown request counts as done, so the failure is dispatched to the listener.
                done = true;
            }
        }
        
        // The callback runs outside the lock.
        if (done)
            dispatch();
        
        return done;
    }

    /**
     * Adjust the total number of bytes transferred. This advances the
     * cursor and reduces the remaining byte count. If all remaining
     * bytes have been transferred or the transfer of the entire buffer
     * is not desired then the IO instance is considered complete.
     * 
     * @param n number of additional bytes transferred
     * @param uid unique ID (for tracing request cycle)
     * 
     * @return true if this request has completed
     */
    public boolean adjustBytesTransferred(int n, long uid)
    {
        boolean done;
        
        synchronized (lock)
        {
            // A transfer past the end of the buffer is rejected before any counter changes.
            if (n > remaining)
                throw new RuntimeException("Transfer " + n +
                    " bytes on a request with only " + remaining + " left: " + this);
            nBytes += n;
            cursor += n;
            remaining -= n;
            
            // Example: with remaining 10, a transfer of n=4 leaves 6. That is not done when
            // entireBuffer is set, but it is done otherwise, after any single transfer.
            done = remaining == 0 || !entireBuffer;
        }
        
        return done;
    }

    /**
     * Set total number of bytes transferred in this request. The
     * cursor and remaining count are recomputed from the offset
     * and length.
     *
     * @param n Total transfer count from offset
     */
    public void setBytesTransferred(int n)
    {
        synchronized (lock)
        {
            // n counts from the offset, not from the cursor.
            if (n > length)
                throw new RuntimeException("Transfer " + n + " bytes on a request of only " + length + ": " + this);
            // Example: offset 4, length 10 and n=3 give cursor 7, remaining 7 and nBytes 3.
            cursor = offset + n;
            remaining = length - n;
            nBytes = n;
        }
    }
    
    /**
     * Successfully complete the request. The provided transfer count is
     * inserted in nBytes for subsequent return on finishRequest and then
     * the success call back is issued.
     * 
     * @param n number of bytes transferred
     */
    public void complete(int n)
    {
        // A count above the length throws here, and then no callback is made.
        setBytesTransferred(n);

        dispatch();
    }

    /**
     * Fail request by supplying an exception.
     * 
     * @param iox exception thrown by attempted IO
     */
    public void fail(IOException iox)
    {
        synchronized (lock)
        {
            this.iox = iox;
        }

        // The callback runs outside the lock.
        dispatch();
    }
    
    /**
     * Get unique id for request.
     *
     * @return unique id for request
     */
    public long getRequestId()
    {
        return seq;
    }

    /**
     * Add historical operation to record. History recording is
     * disabled, so nothing is recorded.
     * 
     * @param op operation requested
     * @param uid Caller's unique ID
     * @param off offset parameter
     * @param len length parameter
     * @param n count parameter
     */
    public void addHistory(int op, long uid, int off, int len, int n)
    {
    }
    
    /**
     * Dump basic request contents.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        
        buf.append(getClass().getName());
        
        switch (kind)
        {
        case CONNECT_REQUEST:
            buf.append("[CONNECT] = ");
            break;
            
        case CLOSE_REQUEST:
            buf.append("[CLOSE] = ");
            break;
            
        case READ_REQUEST:
        case WRITE_REQUEST:
            if (kind == READ_REQUEST)
                buf.append("[READ:");
            else
                buf.append("[WRITE:");
            buf.append(seq);
            buf.append("(byte[");
            // Only read and write requests reach this line, and their factories always set the
            // buffer.
            buf.append(buffer.length);
            buf.append("],");
            buf.append(offset);
            buf.append(":");
            buf.append(cursor);
            buf.append(",");
            buf.append(length);
            buf.append(":");
            buf.append(remaining);
            buf.append(") = ");
            break;
            
        default:
            buf.append("[*UNKNOWN*]");
        }
        
        if (iox != null)
            buf.append(iox);
        else
            buf.append(nBytes);
        
        // addHistory records nothing, so historyLen stays 0 and this block is not printed.
        if (historyLen > 0)
        {
            buf.append("\n  [\n");
            for (int i = 0; i < historyLen; i++)
            {
                buf.append("    ");
                buf.append(historyBuf[i]);
                buf.append("\n");
            }
            buf.append("  ]");
        }
        
        return buf.toString();
    }
    
    /**
     * Factory access to read requests without a timeout.
     * 
     * @param owner target end point for socket
     * @param buf buffer for actual IO
     * @param off starting offset for the IO
     * @param len maximum number of bytes to be read
     * @param handler handler providing actual implementation of method
     * @param l event listener for completion
     * 
     * @return fully populated request ready for queueing
     */
    public static AsyncIORequestImpl getReadReq(AsyncEndpoint owner,
        byte [] buf, int off, int len, AsyncIOHandler handler, AsyncIOListener l)
    {
        return getReadReq(owner, buf, off, len, 0, handler, l);
    }
    
    /**
     * Factory access to read requests with a timeout specification.  If
     * a positive timeout value is provided, the request deadline is set
     * that number of milliseconds from now.
     * 
     * @param owner target end point for socket
     * @param buf buffer for actual IO
     * @param off starting offset for the IO
     * @param len maximum number of bytes to be read
     * @param timeout timeout in milliseconds (0 for none)
     * @param handler handler implementation of unsecured methods
     * @param l event listener for completion
     * 
     * @return fully populated request ready for queueing
     */
    public static AsyncIORequestImpl getReadReq(AsyncEndpoint owner,
        byte [] buf, int off, int len, int timeout, AsyncIOHandler handler, AsyncIOListener l)
    {
        AsyncIORequestImpl req = (AsyncIORequestImpl)pool.alloc();
        
        // Fields are filled under the request lock, so threads that later synchronize on it see a
        // complete request.
        synchronized (req.lock)
        {
            req.setup(owner, handler, l);
            req.initIO(buf, off, len);
            req.kind = READ_REQUEST;
            // A timeout of zero or less leaves the deadline at 0, which means none. Example: a
            // timeout of 2000 at time T gives a deadline of T+2000.
            if (timeout > 0)
                req.deadline = System.currentTimeMillis() + timeout;
        }
        
        return req;
    }
    
    /**
     * Factory access to write requests.
     * 
     * @param owner target end point for socket
     * @param buf buffer for actual IO
     * @param off starting offset for the IO
     * @param len maximum number of bytes to be written
     * @param handler handler providing actual implementation of method
     * @param l event listener for completion
     * 
     * @return fully populated request ready for queueing
     */
    public static AsyncIORequestImpl getWriteReq(AsyncEndpoint owner,
        byte [] buf, int off, int len, AsyncIOHandler handler, AsyncIOListener l)
    {
        AsyncIORequestImpl req = (AsyncIORequestImpl)pool.alloc();
        
        synchronized (req.lock)
        {
            req.setup(owner, handler, l);
            req.initIO(buf, off, len);
            // Write requests have no deadline of their own; setup leaves it at 0.
            req.kind = WRITE_REQUEST;
        }
        
        return req;
    }

    /**
     * Factory access to connect requests.
     * 
     * @param owner target end point for socket
     * @param addr destination address
     * @param port destination port number
     * @param handler handler providing actual implementation of method
     * @param l event listener for completion
     * 
     * @return fully populated request ready for queueing
     */
    public static AsyncIORequestImpl getConnectReq(AsyncEndpoint owner,
        InetAddress addr, int port, AsyncIOHandler handler, AsyncIOListener l)
    {
        AsyncIORequestImpl req = (AsyncIORequestImpl)pool.alloc();
        
        synchronized (req.lock)
        {
            req.setup(owner, handler, l);
            // A non-null address means execute never resolves a host.
            req.addr = addr;
            req.port = port;
            req.kind = CONNECT_REQUEST;
        }
        
        return req;
    }

    /**
     * Factory access to connect requests by host name. The name is
     * stored unresolved.
     * 
     * @param owner target end point for socket
     * @param host destination host name
     * @param port destination port number
     * @param handler handler providing actual implementation of method
     * @param l event listener for completion
     * 
     * @return fully populated request ready for queueing
     */
    public static AsyncIORequestImpl getConnectReq(AsyncEndpoint owner,
        String host, int port, AsyncIOHandler handler, AsyncIOListener l)
    {
        AsyncIORequestImpl req = (AsyncIORequestImpl)pool.alloc();
        
        synchronized (req.lock)
        {
            req.setup(owner, handler, l);
            req.host = host;
            // setup does not reset addr, so it is cleared here. Otherwise a recycled request would
            // keep an old address and skip resolving the host.
            req.addr = null;
            req.port = port;
            req.kind = CONNECT_REQUEST;
        }
        
        return req;
    }

    /**
     * Factory access to close requests.  There are no required arguments
     * other than the owner, handler and event listener.
     * 
     * @param owner target end point for socket
     * @param handler handler providing actual implementation of method
     * @param l event listener for completion
     * 
     * @return fully populated request ready for queueing
     */
    public static AsyncIORequestImpl getCloseReq(AsyncEndpoint owner, 
        AsyncIOHandler handler, AsyncIOListener l)
    {
        AsyncIORequestImpl req = (AsyncIORequestImpl)pool.alloc();
        
        synchronized (req.lock)
        {
            req.setup(owner, handler, l);
            // Close requests take no buffer or address. The buffer is left null by poCleanup.
            req.kind = CLOSE_REQUEST;
        }
        
        return req;
    }
}
