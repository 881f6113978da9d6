package com.dormelio.net.nio;

import com.dormelio.net.AsyncConnectionHandler;
import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncServerEndpoint;
import com.dormelio.util.log.LogSupport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Server side communication endpoint for asynchronous comm.  This implements
 * the high-level behavior only.
 * 
 */
public class SelectorAsyncServerEndpoint extends AsyncServerEndpoint
{
    /** The I/O state for the server socket channel. */
    private class ServerIOState extends AsyncIOState
    {
        public ServerIOState (ServerSocketChannel chnl) throws IOException
        {
            super (chnl);
        }
        
        /**
         * Exposes the endpoint's accept task through the server socket's I/O state.
         */
        public Runnable getAcceptProc ()
        {
            return acceptProc;
        }
    }
    
    /** The accept task for this server socket. */
    private Runnable        acceptProc;

    private ServerSocketChannel chnl;
    
    /** The head of the protocol handler list for this server endpoint. */
    private AsyncConnectionHandler handlerHead = null;

    /** The tail of the protocol handler list for this server endpoint. */
    private AsyncConnectionHandler handlerTail = null;
    
    private AsyncIOState        ioState = null;

    /**
     * Class constructor.
     *
     * @throws  IOException thrown if no AsyncIO manager is available
     */
    public SelectorAsyncServerEndpoint () throws IOException
    {
        if (!AsyncIOManager.isAvailable()) {
            throw new IOException ("no AsyncIO manager available.");
        }

        acceptProc = new Runnable() {
                public void run ()
                {
                    doAccept();
                }
            };
    }
    
    /**
     * Parse a list of supported protocols and create the connection handler
     * list.
     *
     * @param   protocols   a comma-separated list of supported protocol names
     *
     * @throws  IOException thrown if protocol parse error occurs
     */
    public void parseProtocols (String protocols) throws IOException
    {
        StringTokenizer         parser = new StringTokenizer (protocols, ",");
        AsyncConnectionHandler  handler;
        AsyncConnectionHandler  universal = null;
        String                  token;

        // The handler list is rebuilt on each call, and earlier handlers are dropped.
        handlerTail = handlerHead = null;
        
        /* Fill the link-by-link list. */
        while (parser.hasMoreTokens()) {
            token   = parser.nextToken();
            handler = getConnectionHandler (token);
            
            if (handler == null) {
                throw new IOException ("Unsupported protocol '" + token + "'");
            }
            
            // Only one universal handler is allowed. It is held back and appended last, so "a,u,b"
            // gives the chain a, b, u.
            if (handler.isUniversal()) {
                if (universal != null) {
                    throw new IOException ("Multiple universal protocols " +
                                "specified - " + token);
                }
                
                universal = handler;
            } else {
                if (handlerTail != null) {
                    handlerTail.setNext (handler);
                } else {
                    handlerHead = handler;
                }
                handlerTail = handler;
            }
        }
        
        /* Place the universal protocol at the end of the list. */
        if (universal != null) {
            if (handlerTail != null) {
                handlerTail.setNext (universal);
            } else {
                handlerHead = universal;
            }
            
            handlerTail = universal;
        }
        // An empty string, or one made only of commas, yields no tokens.
        if (handlerHead == null) {
            throw new IOException ("No protocol in '" + protocols + "'");
        }
        
        InetSocketAddress isa;

        // bindAddr, port and backlog come from the base class. With port 0 the system picks a
        // port, which is read back below.
        if (bindAddr != null) {
            isa = new InetSocketAddress (bindAddr, port);
        } else {
            isa = new InetSocketAddress (port);
        }

        chnl = ServerSocketChannel.open();
        try {
            chnl.socket().bind (isa, backlog);
        } catch (IOException iox) {
            // The channel is closed on bind failure so that it is not leaked.
            chnl.close();
            throw iox;
        }
        port = chnl.socket().getLocalPort();
        // Must be non-blocking before it is used with a selector. It also makes accept() return
        // null when nothing is pending.
        chnl.configureBlocking (false);
        
        ioState = new ServerIOState (chnl);
        ioState.addOp (SelectionKey.OP_ACCEPT);
    }
    
    /**
     * Initiate a close.  When close is complete, the endpoint listener's
     * asyncClose method will be invoked.
     */
    public void beginClose ()
    {
        // Closing runs on its own daemon thread, and this call returns at once.
        new AsyncCloser (this).start();
    }
    
    /**
     * Accept connection attempt.
     */
    private void doAccept ()
    {
        try {
            SocketChannel           c;
            
            // Takes every pending connection. In non-blocking mode, accept() returns null once
            // none are left.
            while ((c = chnl.accept()) != null) {
                ioState.run (new AsyncConnector (c));
            }
            
            // Accept interest is added again after each drain so later connections are picked up.
            ioState.addOp (SelectionKey.OP_ACCEPT);
        } catch (ClosedChannelException ccx) {
            // ignore
        } catch (IOException iox) {
            try {
                listener.asyncException (this, iox);
            } catch (Throwable t) {
                LogSupport.exception (this, "doAccept", t, true);
            }
        }
    }

    /**
     * Create an AsyncConnectionHandler based on the specified method name.
     */
    private AsyncConnectionHandler getConnectionHandler (String method)
    {
        AsyncConnectionHandler  handler = null;
        
        try {
            // Normalises the token, so "HTTP" maps to
            // com.dormelio.net.http.HttpAsyncConnectionHandler. Surrounding spaces are not
            // trimmed, so " http" finds no class.
            String  name = method.substring(0, 1).toUpperCase(Locale.ENGLISH)
                        + method.substring(1).toLowerCase(Locale.ENGLISH);
            Class   cls = Class.forName ("com.dormelio.net." +
                        name.toLowerCase(Locale.ENGLISH) + "." + name + 
                        "AsyncConnectionHandler");
            
            // Any failure gives null, which parseProtocols reports as an unsupported protocol.
            handler = (AsyncConnectionHandler) cls.newInstance();
        } catch (Throwable t) {
            /* ignore (handler == null) */
        }
        
        return handler;
    }

    /**
     * Asynchronous close operation.  This is run in a separate thread.
     */
    private class AsyncCloser extends Thread
    {
        SelectorAsyncServerEndpoint     sep;
        
        public AsyncCloser (SelectorAsyncServerEndpoint sep)
        {
            super ("AsyncCloser-" + sep.getLocalPort());
            this.sep = sep;
            // Daemon, so a pending close does not keep the JVM alive.
            setDaemon (true);
        }
        
        public void run ()
        {
            try {
                // The channel is closed first. asyncClose is sent only if both closes succeed;
                // otherwise the listener gets asyncException.
                sep.chnl.close();
                sep.ioState.close();
                if (sep.listener == null)
                    return;
                
                try {
                    sep.listener.asyncClose (sep);
                } catch (Throwable t) { 
                    LogSupport.exception (this, "run", t, true);
                }
            } catch (IOException iox) {
                if (sep.listener == null)
                    return;
                
                try {
                    sep.listener.asyncException (sep, iox);
                } catch (Throwable t) { 
                    LogSupport.exception (this, "run", t, true);
                }
            }
        }
    }

    /**
     * Asynchronous connect work.  Sets up an endpoint for an accepted
     * channel and hands it to the protocol handler list.
     */
    private class AsyncConnector implements Runnable
    {
        SocketChannel chnl;
        
        public AsyncConnector (SocketChannel c)
        {
            chnl = c;
        }
        
        public void run ()
        {
            try {
                // Each accepted channel gets its own endpoint and is passed to the head of the
                // handler chain. If setup fails, the channel is closed here.
                AsyncEndpoint   aep = new SelectorAsyncEndpoint (chnl);

                handlerHead.process (aep, listener);
            } catch (IOException iox) {
                LogSupport.error (this, "run", "I/O Exception setting " +
                            "up endpoint " + iox);
                try {
                    chnl.close();
                } catch (IOException closing) {
                    // already gone
                }
            }
        }
    }

}
