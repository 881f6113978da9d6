package com.dormelio.net;

import com.dormelio.util.log.LogSupport;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Common base class for asynchronous endpoints. Typically nio-like endpoints
 * will be the super-class, so action methods like beginRead() will actually do
 * a fixed amount of work (processing data available at call time), while derived
 * classes that do system-scheduled async I/O via the standard SocketImplFactory
 * (like probably SSL) will have action methods that initiate I/O operations and
 * produce the defined notification when complete (see uses of notifications in
 * derived classes for details).
 *
 */
public abstract class AbstractAsyncEndpoint implements AsyncEndpoint {
   /** An unconnected state. */
   protected static final int ST_DISCONNECTED = 0;
   /** An intermediate state at which a TCP connection is being made. */
   protected static final int ST_CONNECTING = 1;
   /** A connection is in place, but additional configuration steps like
    * handshaking are still required. Read and write operations aren't possible
    * at this point--unless specifically required to complete negotiations.
    */
   protected static final int ST_FINISHING_CONNECTION = 2;
   /** Normal operational state. All I/O operations are possible. */
   protected static final int ST_CONNECTED = 3;
   /** An intermediate state during a close/disconnect. */
   protected static final int ST_DISCONNECTING = 4;
   /*--Member Variables---------------------------------------------------*/
   /** The current stage in the connection process. */
   protected AtomicInteger state = new AtomicInteger(ST_DISCONNECTED);

   /** The desired timeout for control operations, in milliseconds. */
   private int timeout = 0;
   /** String showing the endpoint id of this endpoint. */
   private String epid = null;
   /** The host name by which this endpoint was connected. */
   private String calledName = null;
   /** The port number by which this endpoint was connected. */
   private int calledPort = -1;
   /** Delegate for actual implementation of asynchronous I/O. */
   protected AsyncIOHandler handler = null;
   /** An adapter for full-buffer I/O. */
   private CompleteIO complete;

   /*--Member Classes-----------------------------------------------------*/
   /**
    *  Describes a pending request while keeping track of the actual bytes
    * transferred (for reads and writes) and the position in the buffer, since
    * the buffer has to be repeatedly offered to the socket until it is
    * exhausted.
    */
   private class CompleteIO extends AsyncIOAdapter {
      private AsyncIORequestImpl rReq;
      private AsyncIORequestImpl wReq;
      private Object lock = new Object();

      /**
       *  Constructs a full-buffer I/O adapter.
       */
      public CompleteIO() {
      }

      /**
       * Begins an asynchronous read operation. A suitable read request is
       * queued for the socket. The handler will be invoked once at completion.
       */
      public boolean read(byte[] buf, int off, int len, AsyncIOListener lst)
            throws IOException {
         // An empty request completes at once. No request object is created and the listener is
         // not notified.
         if (len == 0) {
            return true;
         }
         int n = 0;
         AsyncIORequestImpl r;
         boolean done;
         synchronized (lock) {
            // Only one full-buffer read may be pending per endpoint. Reads and writes use separate
            // slots, so one of each can run at the same time.
            if (rReq != null) {
               throw new IllegalStateException(
                     "Begin complete read while one is already in progress!");
            }
            rReq = AsyncIORequestImpl.getReadReq(
                  AbstractAsyncEndpoint.this, buf, off, len, null, lst);
            rReq.setTransferEntireBuffer(true);
            r = rReq;
            done = false;
         }
         try {
            do {
               int subOff = r.getCursor();
               int subLen = r.getRemaining();
               // Passes this adapter as the listener, so a zero-byte result is resumed later
               // through readComplete rather than through the caller's listener.
               n = beginRead(r.getBuffer(), subOff, subLen, this);
               r.addHistory(AsyncIORequestImpl.HIST_READ, 0, subOff, subLen, n);
               // A negative count from beginRead means end of stream. It is turned into an
               // exception so the request slot is freed and the caller sees the failure.
               if (n < 0) {
                  throw new EOFException("End of stream");
               }
               if (n > 0) {
                  done = r.adjustBytesTransferred(n, 0);
               }
            } while (!done && (n > 0));
         } catch (IOException iox) {
            // The slot is cleared before the exception is rethrown, so a failed full read does not
            // block the next one.
            synchronized (lock) {
               rReq = null;
            }
            r.dispose();
            throw iox;
         }
         if (done) {
            synchronized (lock) {
               rReq = null;
            }
            r.dispose();
            return true;
         }
         // False means the buffer is not yet full. rReq stays registered, and the caller's
         // listener is notified from readComplete when the rest arrives.
         return false;
      }

      /**
       * Begins an asynchronous write operation. A suitable write request is
       * queued for the socket. The handler will be invoked once at completion.
       */
      public boolean write(byte[] buf, int off, int len, AsyncIOListener lst)
            throws IOException {
         if (len == 0) {
            return true;
         }
         int n = 0;
         AsyncIORequestImpl w;
         boolean done;
         synchronized (lock) {
            // Only one full-buffer write may be pending at a time. A second begin before
            // completion throws.
            if (wReq != null) {
               throw new IllegalStateException(
                     "Begin complete write while one is already in progress!");
            }
            wReq = AsyncIORequestImpl.getWriteReq(
                  AbstractAsyncEndpoint.this, buf, off, len, null, lst);
            wReq.setTransferEntireBuffer(true);
            w = wReq;
            done = false;
         }
         try {
            do {
               int subOff = w.getCursor();
               int subLen = w.getRemaining();
               // This adapter is the listener, so a partial write is continued in writeComplete.
               n = beginWrite(w.getBuffer(), subOff, subLen, this);
               w.addHistory(AsyncIORequestImpl.HIST_WRITE, 0, subOff, subLen, n);
               if (n > 0) {
                  done = w.adjustBytesTransferred(n, 0);
               }
            } while (!done && (n > 0));
         } catch (IOException iox) {
            synchronized (lock) {
               wReq = null;
            }
            w.dispose();
            throw iox;
         }
         if (done) {
            synchronized (lock) {
               wReq = null;
            }
            w.dispose();
            return true;
         }
         // False means data remains unwritten, and wReq stays registered until writeComplete
         // finishes it.
         return false;
      }

      @Override
      public void readComplete(AsyncIORequest req) {
         boolean done = false;
         long id = ((AsyncIORequestImpl) req).getRequestId();
         AsyncIORequestImpl r;
         synchronized (lock) {
            r = rReq;
         }
         // A mismatch is only logged. Processing continues against the registered request.
         if (r.getBuffer() != req.getBuffer() ||
             r.getCursor() != req.getOffset() ||
             r.getRemaining() != req.getLength()) {
            LogSupport.error(this, "readComplete",
                  "Completed read state does not match issuing request: \n  " +
                  "Received " + req + "\n  against " + r);
         }
         try {
            // Only the first adjustment carries the completed request's id. Follow-on synchronous
            // reads below are recorded with id 0.
            int n = ((AsyncIORequestImpl) req).finishRequest(id);
            do {
               try {
                  done = r.adjustBytesTransferred(n, id);
               } catch (RuntimeException rtx) {
                  LogSupport.error(this, "readComplete",
                        "Exception while processing request: " + req + "\n  " +
                        rtx.getMessage());
                  throw rtx;
               }
               // Keeps reading synchronously while data is available. A zero count waits for the
               // next readComplete, and end of stream fails the request.
               if (!done) {
                  int subOff = r.getCursor();
                  int subLen = r.getRemaining();

                  n = beginRead(r.getBuffer(), subOff, subLen, this);
                  id = 0;
                  r.addHistory(AsyncIORequestImpl.HIST_READ, id, subOff, subLen, n);
                  if (n < 0) {
                     throw new EOFException("End of stream");
                  }
               }
            } while (!done && n > 0);
         } catch (IOException iox) {
            // The slot is cleared before fail(), so anything the failure notification triggers can
            // begin another full read.
            synchronized (lock) {
               rReq = null;
            }
            r.fail(iox);
            r.dispose();
            return;
         }
         if (done) {
            // The slot is cleared before dispatch for the same reason: a listener may start the
            // next full read from its callback without hitting the in-progress check.
            synchronized (lock) {
               rReq = null;
            }
            r.dispatch();
            r.dispose();
         }
      }

      @Override
      public void writeComplete(AsyncIORequest req) {
         boolean done = false;
         long id = ((AsyncIORequestImpl) req).getRequestId();
         AsyncIORequestImpl w;
         synchronized (lock) {
            w = wReq;
         }
         if (w.getBuffer() != req.getBuffer() ||
             w.getCursor() != req.getOffset() ||
             w.getRemaining() != req.getLength()) {
            LogSupport.error(this, "writeComplete",
                  "Completed write state does not match issuing request: \n  " +
                  "Received " + req + "\n  against " + w);
         }
         try {
            // Mirrors readComplete: the first adjustment uses the completed id, later synchronous
            // writes use 0, and the request stays registered until the whole buffer is written.
            int n = ((AsyncIORequestImpl) req).finishRequest(id);
            do {
               try {
                  done = w.adjustBytesTransferred(n, id);
               } catch (RuntimeException rtx) {
                  LogSupport.error(this, "writeComplete",
                        "Exception while processing request: " + req + "\n  " +
                        rtx.getMessage());
                  throw rtx;
               }
               if (!done) {
                  int subOff = w.getCursor();
                  int subLen = w.getRemaining();
                  n = beginWrite(w.getBuffer(), subOff, subLen, this);
                  id = 0;
                  w.addHistory(AsyncIORequestImpl.HIST_WRITE, id, subOff, subLen, n);
               }
            } while (!done && n > 0);
         } catch (IOException iox) {
            synchronized (lock) {
               wReq = null;
            }
            w.fail(iox);
            w.dispose();
            return;
         }
         if (done) {
            synchronized (lock) {
               wReq = null;
            }
            w.dispatch();
            w.dispose();
         }
      }
   }

   /**
    * Implements a background thread to execute the close operation.
    */
   private class AsyncCloser extends Thread {
      /** The close request to execute.    */
      AsyncIORequestImpl req;

      /**
       * Constructs an AsyncCloser thread
       *
       * @param req the close request to execute
       */
      public AsyncCloser(AsyncIORequestImpl req) {
         // The name uses epid, which is only set once toString has run while connected. Otherwise
         // the name ends in "null".
         super("AsyncCloser-" + epid);
         this.req = req;
         // Daemon, so a close still in progress does not keep the JVM alive.
         setDaemon(true);
      }

      /**
       * Executes the close request
       */
      @Override
      public void run() {
         req.execute();
      }
   }

   private static class Pushback {
      /** For maintaining an efficient list. */
      Pushback next;
      /** Pushed back data. */
      byte[] buffer;
      /** Offset to the next pushed back byte. */
      int offset;
      /** Number of pushed back bytes not yet consumed. */
      int length;

      /**
       * Creates a store for pushing back unprocessed bytes, to be read as if
       * they had just arrived from the underlying socket implementation.
       */
      public Pushback(byte[] buf, int off, int len) {
         // The bytes are copied, so the caller may reuse or change its buffer right after unread
         // returns.
         buffer = new byte[len];
         offset = 0;
         length = len;
         System.arraycopy(buf, off, buffer, offset, len);
      }

      /**
       * Indicates if all of the pushed back data has been consumed.
       * @return true if no pushback data remains unconsumed
       */
      public boolean isEmpty() {
         // An entry stays on the stack until its count reaches zero. Partial reads leave it at the
         // head.
         return length == 0;
      }

      /**
       * Pulls the pushed-back bytes into the given buffer, reducing the
       * amount of pushback data remaining by the amount consumed.
       *
       * @param buf the common buffer
       * @param off the offset within which to fill the buffer
       * @param len the max number of bytes to drain
       * @return the number of bytes actually consumed for the buffer
       */
      public int read(byte[] buf, int off, int len) {
         // Never copies more than remains. With 5 bytes left and len 3, it returns 3 and leaves 2
         // for the next read.
         int n = Math.min(len, length);
         System.arraycopy(buffer, offset, buf, off, n);
         offset += n;
         length -= n;
         return n;
      }
   }
   private Object pushbackLock = new Object();
   private volatile Pushback pushback = null;

   /*--Member Functions---------------------------------------------------*/
   /**
    *  Initializes the I/O state fields.
    */
   protected AbstractAsyncEndpoint() {
      // The request machinery reaches the protected actual* operations through this handler.
      // Subclasses implement those methods rather than the handler.
      handler = new AsyncIOHandler() {

         public boolean actualConnect(AsyncIORequestImpl req,
                                      InetAddress address, int port)
               throws IOException {
            return AbstractAsyncEndpoint.this.actualConnect(req, address, port);
         }

         public boolean actualClose(AsyncIORequestImpl req) throws IOException {
            return AbstractAsyncEndpoint.this.actualClose(req);
         }

         public int actualRead(AsyncIORequestImpl req,
                               byte[] buf, int off, int len) throws IOException {
            return AbstractAsyncEndpoint.this.actualRead(req, buf, off, len);
         }

         public int actualWrite(AsyncIORequestImpl req,
                                byte[] buf, int off, int len) throws IOException {
            return AbstractAsyncEndpoint.this.actualWrite(req, buf, off, len);
         }
      };
      // Created after the handler because its requests are bound to this endpoint and issue I/O
      // through it.
      complete = new CompleteIO();
   }

   /**
    * Provides the network address of the remote host, or null if the socket
    * is not connected.
    */
   public abstract InetAddress getInetAddress();

   /**
    * Provides the remote port to which the socket is connected, or zero if the
    * endpoint is not connected.
    */
   public abstract int getPort();

   /**
    * Provides the local address to which the socket is bound, or null if the
    * socket is not bound.
    */
   public abstract InetAddress getLocalAddress();

   /**
    * Provides the local port to which the socket is bound, or zero if the
    * socket is not bound.
    */
   public abstract int getLocalPort();

   /**
    * Indicates whether the endpoint is in a state where I/O can take place,
    * whether blocking or non-blocking operations.
    * <p/>
    *
    * @return true if the endpoint is connected
    */
   public boolean isConnected() {
      // Only the fully connected state counts. ST_FINISHING_CONNECTION, for example during a
      // handshake, reports false.
      return state.get() == ST_CONNECTED;
   }

   /**
    * Indicates whether an endpoint is encrypted. The base implementation
    * returns false.
    *
    * @return true if socket implementation provides some degree of safety or
    *         trust
    */
   public boolean isSecure() {
      return false;
   }

   /**
    * Indicates whether an endpoint provides full-duplex (independent) streams
    * for reading data into the host computer from the remote end and writing
    * data to the remote hosts from the local computer.
    * <p/>
    * This causes problems for servers because to determine if a connection
    * needs to be closed we call read (instead of write to keep a write task
    * from writing too fast). However, stream objects cache so if the endpoint
    * is half-duplex then the read may fill up the cache and then the
    * application's write will just use cached data and never realize when the
    * connection is closed. We need the endpoint to tell us how it actually is
    * performing IO.
    * @return true if socket implementation provides independent stream
    *         handling
    */
   public boolean isFullDuplex() {
      return true;
   }

   /**
    * Provides the means by which a client was connected to a server, to allow
    * for SocketPerform and other connection statistics to reflect the workings
    * of the transport implementation. Nominal return types are 'direct',
    * 'proxy', and 'tunnel'
    *
    * @return the tunnel connection method employed
    */
   public String getTunnelingMethod() {
      return "direct";
   }

   /**
    * Provides the white-space delimited list of cipher algorithms used by an
    * encrypted socket implementation--ignored for non-encrypted endpoints, as
    * determined by the #isSecure method.
    *
    * @return cipher(s) designated by any encryption layer
    */
   public String getCipher() {
      return null;
   }

   /**
    * Begins an asynchronous connection operation. If the connection cannot be
    * made immediately the connection attempt will take place in the background.
    * The handler will be invoked when the connection has been made using the
    * two-arg <code>connectComplete</code> method.
    * <p/>
    * Depending on the nature of the connection process and whether it is
    * successful, a disconnection may happen immediately after connection. Thus
    * no assumptions can be made about the endpoint's state in any completion
    * method.
    */
   public void beginConnect(String host, int port, AsyncIOListener lst)
         throws UnknownHostException {
      // The caller's host name is recorded before resolution, so it is kept even if getByName
      // throws. The InetAddress overload then won't overwrite it.
      setCalled(host, port);
      beginConnect(InetAddress.getByName(host), port, lst);
   }

   /**
    * Begins an asynchronous connection operation. If the connection cannot be
    * made immediately the connection attempt will take place in the background.
    * The handler will be invoked when the connection has been made using the
    * two-arg <code>connectComplete</code> method.
    * <p/>
    * Depending on the nature of the connection process and whether it is
    * successful, a disconnection may happen immediately after connection. Thus
    * no assumptions can be made about the endpoint's state in any completion
    * method.
    */
   public abstract void beginConnect(InetAddress address, int port,
                                     AsyncIOListener lst);

   /**
    * Issues a write request, synchronously transferring any available free
    * buffer space in the socket (and possibly more, when the endpoint is being
    * layered on another buffered implementation). Buffers sent to the socket
    * implementation are copied, so the caller may reuse the buffer immediately.
    * <p/>
    * It is possible that the buffer will be exhausted without all data having
    * been accepted. If the caller expects that all data must be written for
    * correctness it should be informed that no further data can be written at
    * the moment (presumably by queuing further write requests until the
    * required listener handler is called back.
    * @param buf the bytes to send to the socket implementation
    * @param off the starting point from which to consume bytes
    * @param len the number of bytes that must be provided
    * @return the number of bytes accepted by the socket implementation
    */
   public abstract int beginWrite(byte[] buf, int off, int len,
                                  AsyncIOListener lst)
         throws IOException;

   /**
    * Issues a read request, synchronously pulling as much as is available
    * on the endpoint, up to the requested amount. Buffers are copied from
    * the socket implementation, so the caller may reuse the buffer immediately.
    * <p/>
    * Read amounts are not guaranteed.
    * @param buffer the location to fill
    * @param off the starting point from which to fill
    * @param len the number of bytes to fill at most
    * @return the amount actually read (zero if no further data is available at
    *         the moment)
    */
   public final int beginRead(byte[] buffer, int off, int len,
                               AsyncIOListener listener)
         throws IOException {
      // Bounds are checked before any pushback is consumed, so a bad range never removes buffered
      // bytes.
      rangeCheck(buffer.length, off, len);
      synchronized (pushbackLock) {
         // Pushed-back bytes are served before the implementation is asked for new data. If they
         // yield nothing (len 0 or only empty entries), the call falls through to beginReadImpl.
         // The pushback field is re-checked under the lock even though it is volatile, so the
         // check and the drain stay atomic against unread.
         if (pushback != null) {
            int nBytes = reread(buffer, off, len);
            if (nBytes > 0) {
               return nBytes;
            }
         }
      }
      return beginReadImpl(buffer, off, len, listener);
   }

   /**
    * Issues a read request which must be satisfied by using the entire remaining
    * capacity of the buffer. A single read call will be issued when the full
    * buffer is available, or an error occurs along the way.
    *
    * @param buffer   where to place bytes read
    * @param listener for notification when complete or error occurs
    * @return true if the buffer was filled by this invocation
    * @throws IOException if a problem occurs before the first request is
    *                     issued
    */
   public boolean beginReadFully(byte[] buffer, AsyncIOListener listener)
         throws IOException {
      // Covers the whole array. An empty array completes at once with true and no callback.
      return complete.read(buffer, 0, buffer.length, listener);
   }

   /**
    * Issues a read request which must be satisfied by using the entire remaining
    * capacity of the buffer. A single read call will be issued when the full
    * buffer is available, or an error occurs along the way.
    *
    * @param buffer   where to place bytes read
    * @param listener for notification when complete or error occurs
    * @param off the offset at which to start the attempted read
    * @param len the number of bytes to read
    * @return true if the buffer was filled by this invocation
    * @throws IOException if a problem occurs before the first request is
    *                     issued
    */
   public boolean beginReadFully(byte[] buffer, int off, int len,
                                 AsyncIOListener listener)
         throws IOException {
      // Validated here because CompleteIO.read does not check the range itself.
      rangeCheck(buffer.length, off, len);
      return complete.read(buffer, off, len, listener);
   }

   /**
    * Issues a write request which must be satisfied by emptying the entire
    * buffer onto the socket.
    *
    * @param buffer   source of bytes to write
    * @param listener for notification when complete or error occurs
    * @return true if the buffer was filled by this invocation
    * @throws IOException if a problem occurs before the first request is
    *                     issued
    */
   public boolean beginWriteFully(byte[] buffer, AsyncIOListener listener)
         throws IOException {
      return complete.write(buffer, 0, buffer.length, listener);
   }

   /**
    * Issues a write request which must be satisfied by emptying the entire
    * buffer onto the socket.
    *
    * @param buffer   source of bytes to write
    * @param listener for notification when complete or error occurs
    * @param off the offset at which to start the attempted write
    * @param len the number of bytes to write
    * @return true if the buffer was filled by this invocation
    * @throws IOException if a problem occurs before the first request is
    *                     issued
    */
   public boolean beginWriteFully(byte[] buffer, int off, int len,
                                  AsyncIOListener listener)
         throws IOException {
      // Validated here because CompleteIO.write does not check the range itself.
      rangeCheck(buffer.length, off, len);
      return complete.write(buffer, off, len, listener);
   }

   /**
    * Implements the reading of bytes synchronously pulling as much as is
    * available on the endpoint, up to the requested amount. Buffers are copied
    * from the socket implementation, so the caller may reuse the buffer
    * immediately.
    * <p/>
    * Read amounts are not guaranteed.
    *
    * @param buffer   the location to fill
    * @param off      the starting point from which to fill
    * @param len      the number of bytes to fill at most
    * @param listener for follow-on information when the return value is zero
    * @return the amount actually read (zero if no further data is available at
    *         the moment, and will be available later. A value of -1 indicates
    *         that the end of stream condition has been reached.
    * @throws IOException      if a connection problem occurs
    */
   protected abstract int beginReadImpl(byte[] buffer, int off, int len,
                                        AsyncIOListener listener)
         throws IOException;

   /**
    * Enqueues data which must be re-offered to the underlying implementation
    * prior to its accepting new data from its reading input stream.
    * <p/>
    * The data are reflect unprocessed bytes coming from the implementation's
    * reading stream. This method is invoked by any derived class that needs
    * to hold some bytes for later delivery to its processing (usually the
    * base class, especially in implementations like cleartext sockets which
    * may buffer data pulled from a readable channel).
    * @param buffer bytes to put back into the input queue
    * @param off the offset within <code>buffer</code> at which to find bytes
    * @param len the number of bytes available
    */
   public void unread(byte[] buffer, int off, int len) {
      // Checked before copying, so a bad range leaves the pushback stack unchanged.
      rangeCheck(buffer.length, off, len);
      synchronized (pushbackLock) {
         Pushback push = new Pushback(buffer, off, len);
         // Pushbacks form a stack: the most recent unread is delivered first. Code that unreads
         // several pieces must push them in reverse order to have them read back in their original
         // order.
         push.next = pushback;
         pushback = push;
      }
   }

   /**
    * Accomplishes a close in as safe and clean a manner as possible, given the
    * available relationship between the endpoint state and the nature of
    * scheduled and in-progress I/O. Generally all outstanding requests are
    * terminated in the background and the completion handler is invoked. In
    * some cases this might result in an IOException handler invocation, which
    * is permissible. In all cases the socket is closed once the close
    * request is initiated.
    *
    * @param listener for notification when all requests have been completed
    *                 (including all being in an error state) and resources
    *                 have been released
    */
   public void beginClose(AsyncIOListener listener) {
      // Closing runs on its own thread because actualClose may block, so beginClose returns
      // immediately. The listener hears about completion from that thread.
      AsyncCloser closer = new AsyncCloser(
            AsyncIORequestImpl.getCloseReq(this, handler, listener));
      closer.start();
   }

   /**
    * Provides the timeout value intended for blocking control operations
    * (connect and read).
    *
    * @return <i>if 0 the socket is blocking (may wait indefinitely)</i>
    */
   public int getTimeout() {
      return timeout;
   }

   /**
    * Designates the timeout value intended for blocking control operations
    * (connect and read).
    *
    * For asynchronous I/O this has no effect, since control of the calling
    * thread is immediately returned to the caller so no blocking takes place.
    * @param to <i>in ms, 0 is infinite</i>
    */
   public void setTimeout(int to) {
      // The value is stored before the hook runs, so a subclass reading getTimeout() from
      // setTimeoutHook sees the new value. 0 means no limit.
      timeout = to;
      setTimeoutHook();
   }

   /**
    * When a non-blocking socket is concerned, operations plainly have no
    * timeout. Derived classes that implement blocking operations can receive
    * control following an attempt to set the timeout.
    */
   protected void setTimeoutHook() {
   }

   /**
    * Provides the current linger time, in seconds, or -1 if lingering is
    * disabled.
    *
    * @return <i>current linger time</i>
    */
   public abstract int getLinger() throws SocketException;

   /**
    * Provides a linger time option that determines whether the endpoint will
    * hang around with unsent data following a close call,
    * and if so for how many seconds.
    *
    * For asynchronous I/O this has no effect. The socket is already disconnected
    * upon return from the close/end method.
    *
    * @param linger the number of seconds to wait for flushing the socket before
    *               closing it
    */
   public abstract void setLinger(int linger) throws SocketException;

   /**
    * Performs an actual read on the socket implementation, at the time it is
    * called. If a request is active it is provided, for the sake of any
    * specialized interaction between an implementation and a given request's
    * accounting and processing requirements.
    *
    * @param req    the active request in progress, if any
    * @param buf    the buffer to fill
    * @param offset the starting index from which to fill the buffer
    * @param length the number of bytes to fill at most
    * @return the number of bytes placed in the buffer by the socket
    *         implementation (zero if nothing currently available, negative if
    *         end-of-stream condition has been reached)
    * @throws IOException if any socket-related issue occurs during the read
    *                     operation
    */
   protected abstract int actualRead(AsyncIORequestImpl req,
                                     byte[] buf, int offset, int length)
         throws IOException;

   /**
    * Performs an actual write on the socket implementation at the time it is
    * called so that the implementation can update its own internal
    * accounting if any (buffered streams, over-writing a socket where
    * a security layer provides a defined maximum message length, etc). The
    * actual number of bytes stored by the backing implementation is returned
    * so that it can readily be added to the request bookkeeping.
    *
    * @param req    the active request in progress
    * @param buf    the buffer to read
    * @param offset the starting index from which to fill the buffer
    * @param length the number of bytes to fill at most
    * @return the number of bytes placed in the buffer by the socket
    *         implementation (zero if nothing currently available)
    * @throws IOException if any socket-related issue occurs during the read
    *                     operation
    */
   protected abstract int actualWrite(AsyncIORequestImpl req,
                                      byte[] buf, int offset, int length)
         throws IOException;

   /**
    * Performs the actual connect to the remote system. If likely to block,
    * this operation is performed in the background.
    *
    * @param req     the active request in progress
    * @param address the address at which the system is to be found
    * @param port    the port number at which the remote component is to be
    *                contacted
    * @return true if connected, false if operation is continuing in background
    * @throws IOException if any socket-related issue occurs
    */
   protected abstract boolean actualConnect(AsyncIORequestImpl req,
                                            InetAddress address,
                                            int port)
         throws IOException;

   /**
    * Provides detailed knowledge of how the socket implementation is being
    * addressed by the client, for the purpose of alerting any secure socket
    * implementation if need be to enable trust.
    *
    * @param name the host name specified during socket creation
    * @param port the host's inbound port number
    */
   protected void setCalled(String name, int port) {
      calledName = name;
      calledPort = port;
   }

   /**
    * Detects how the socket implementation is being addressed by the client,
    * which precludes any detailed knowledge the client has of the system's
    * name in any given domain.
    *
    * @param addr the address being addressed
    * @param port the host's inbound port number
    */
   protected void setCalled(InetAddress addr, int port) {
      // A name already set, for example by beginConnect(String, ...), wins over the resolved
      // address. In that case calledPort is also left as it was.
      if (calledName != null) {
         return;
      }
      String str = addr.toString();
      int slash = str.indexOf('/');
      if (slash < 0) {
         calledName = str;
      } else {
         String host = str.substring(0, slash);
         // The text after the slash is the address literal and is used only when no host name
         // precedes it.
         String ip = str.substring(slash + 1);
         if (host.length() > 0) {
            calledName = host;
         } else {
            calledName = ip;
         }
      }
      calledPort = port;
   }

   /**
    * Provides the host name used to establish a connection.
    *
    * @return the host name by which the socket implementation was constructed
    */
   public String getCalledName() {
      return calledName;
   }

   /**
    * Provides the host port used to establish a connection.
    *
    * @return the host port by which the socket implementation was constructed
    */
   public int getCalledPort() {
      return calledPort;
   }

   /**
    * Closes the socket implementation and performs all cleanup actions. This
    * is extremely likely to block, so it is normally called in the background.
    *
    * @param req the active request in progress
    * @return true when closure is complete, false if closure will complete in
    * the background
    * @throws IOException if any socket-related issue occurs
    */
   protected abstract boolean actualClose(AsyncIORequestImpl req)
         throws IOException;

   /**
    * Pulls in pushback data as if it had just arrived from the socket. This
    * is separated out from the primary read method to accommodate derived
    * classes that perform decoding on top of what a raw socket does, since
    * such implementations will want to share pushback/flush processing done
    * in the base class. 
    * @param buf the common buffer
    * @param off the offset within which to fill the buffer
    * @param len the max number of bytes to drain
    * @return the number of bytes actually consumed for the buffer
    */
   private int reread(byte[] buf, int off, int len) {
      int nRead = 0;
      synchronized (pushbackLock) {
         // Drains across several pushback entries in one call until the caller's space or the
         // stack runs out. Each exhausted entry is unlinked.
         while (len > 0 && pushback != null) {
            int n = pushback.read(buf, off, len);
            nRead += n;
            off += n;
            len -= n;
            if (pushback.isEmpty()) {
               pushback = pushback.next;
            }
         }
      }
      return nRead;
   }

   /**
    * Indicates if an endpoint is connected, and if so, what the endpoints are!
    *
    * @return a human-readable version of the endpoint's state and addressing
    */
   @Override
   public String toString() {
      // The description is cached only once connected, because the addresses are known only then.
      // Before that, an identity-based name is built on each call, and it changes to the address
      // form after connection.
      if (epid != null) {
         return epid;
      }
      if (!isConnected()) {
         return "AsyncEndpoint(" + System.identityHashCode(this) + ")";
      }
      epid = "AsyncEndpoint(" +
             getLocalAddress() + ":" + getLocalPort() + "/" +
             getInetAddress() + ":" + getPort() + ")";
      return epid;
   }

   /**
    * Ensures that the indicated part of an array can legitimately be dealt
    * with.
    *
    * @param size the size of the array
    * @param off  the start index--in correct range?
    * @param len  the size of the segment to be checked
    */
   protected void rangeCheck(int size, int off, int len) {
      // Any negative among off, len, off+len or the room left after the segment sets the sign bit
      // of the OR, so one test covers all four. Overflow is caught too: off = Integer.MAX_VALUE
      // with len = 1 wraps off+len negative. With size 10, off 4, len 8, the room left is 10 - 12
      // = -2, so it throws.
      if (((off | len | (off + len) | (size - (off + len))) < 0)) {
         throw new ArrayIndexOutOfBoundsException("Offset " + off +
                                                  ", length " + len + ", size " + size);
      }
   }
}
