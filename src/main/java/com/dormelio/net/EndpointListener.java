package com.dormelio.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * This class multiplexes a single listener socket to one or more protocol
 * handlers. As connections are accepted, the registered handlers are asked
 * whether they would like the connection, and are called to handle it if they
 * wish to do so.
 */

public class EndpointListener implements Runnable {
    private int port = 0;

    private InetAddress bindAddr = null;

    private int backlog = 50;

    private int soTimeout = 0;

    // This lock protects ALL state elements that we need to free resources.
    // To free those resources in the "queued" case, first null the object(s)
    // and then do whatever else is needed to wake up the queue thread.
    private Object lock = new Object();

    private ServerSocket socket = null;

    private LinkedList queue = null;

    private Thread thread = null;

    private LinkedList handlers = new LinkedList();

    /**
     * Constructs and binds a new listener. This version uses a backlog of 50,
     * binds to all interfaces, and uses no special security.
     * 
     * @param protocols
     *            A comma delimited list of handler protocols to enable.
     * @param port
     *            to bind to. Use port 0 to bind to any port the operating
     *            system chooses.
     * @exception IOException
     *                If there is a problem binding to the address or the
     *                specified protocols are not recognized.
     */
    public EndpointListener(String protocols, int port) throws IOException {
        this(protocols, port, 50, null);
    }

    /**
     * Constructs and binds a new listener. This version binds to all
     * interfaces, and uses no special security.
     * 
     * @param protocols
     *            A comma delimited list of handler protocols to enable.
     * @param port
     *            to bind to. Use port 0 to bind to any port the operating
     *            system chooses.
     * @param backlog
     *            to use for connections.
     * @exception IOException
     *                If there is a problem binding to the address or the
     *                specified protocols are not recognized.
     */
    public EndpointListener(String protocols, int port,
            int backlog) throws IOException {
        this(protocols, port, backlog, null);
    }

    /**
     * Constructs and binds a new listener. This version uses no special
     * security.
     * 
     * @param protocols
     *            A comma delimited list of handler protocols to enable.
     * @param port
     *            to bind to. Use port 0 to bind to any port the operating
     *            system chooses.
     * @param backlog
     *            to use for connections.
     * @param bindAddr
     *            interface to bind to (null to bind all).
     * @exception IOException
     *                If there is a problem binding to the address or the
     *                specified protocols are not recognized.
     */
	public EndpointListener(String protocols, int port, int backlog,
			InetAddress bindAddr) throws IOException {
        this.port = port;
        this.bindAddr = bindAddr;
        this.backlog = backlog;
        parseProtocols(protocols);
    }

    /**
     * Accepts a new connection to the Endpoint.
     * 
     * @return Endpoint that was connected to.
     * @exception IOException
     *                If there is a problem with the connection accept
     *                operation, an exception may be logged.
     */
    public Endpoint accept() throws IOException {
        ServerSocket serverSocket = socket;
        LinkedList queueRef = queue;
        if (queueRef != null) {
            Object obj = null;
            synchronized (queueRef) { // DO NOT move anything inside this
                                      // block... we could deadlock.
                long timeoutAt = -1;
                if (soTimeout <= 0) {
                    timeoutAt = -1;
                } else {
                    timeoutAt = System.currentTimeMillis()
                            + soTimeout;
                }
                while (queueRef.isEmpty()) {
                    if (timeoutAt > 0) {
                        long now = System.currentTimeMillis();
                        long delay = timeoutAt - now;
                        if (delay <= 0) {
                            throw new InterruptedIOException();
                        }
                        try {
                            queueRef.wait(delay);
                        } catch (InterruptedException ex) {
                            throw new InterruptedIOException();
                        }
                    } else {
                        try {
                            queueRef.wait();
                        } catch (InterruptedException ex) {
                            throw new InterruptedIOException();
                        }
                    }
                }
                obj = queueRef.removeFirst();
            } // end sync

            if (obj instanceof IOException) {
                throw (IOException) obj;
            } else if (obj instanceof Endpoint) {
                return (Endpoint) obj;
            }
            throw new IllegalStateException(
                    "Invalid object in EndpointListener queue.");
        } else if (serverSocket != null) {
            // No special magic here...
            Socket s = serverSocket.accept();
            return new ProxyEndpoint(s);
        }

        throw new SocketException("Socket is closed");
    }

    /**
     * Checks to see if this socket is closed.
     * 
     * @return true if the underlying socket is closed, or false otherwise.
     */
    public boolean isClosed() {
        boolean closed = false;
        synchronized (lock) {
            closed = (socket == null) && (queue == null);
        }
        return closed;
    }

    /** Closes this accept socket. */
    public void close() {
        synchronized (lock) { // Protect our resources manipulation

            // Close the ServerSocket if it exists.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    // Drop it...
                }
                socket = null;
            }

            // If we have a defined queue, and the main thread is blocking on
            // it, or it otherwise has elements, release the queue to clear
            // out all remaining data and decommission the queue.
            if (queue != null) {
                synchronized (queue) {
                    queue.addFirst(new SocketException("Socket is closed"));
                    queue.notifyAll();
                    queue = null;
                }
            } // end if queue

            // Cleanly interrupt the thread if it was used.
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }

        } // end sync(lock)
    }

    /** Quietly close this accept socket. */
    public void closeForce() {
        // Drop any remaining errors forcing a close.
        try {
            close();
        } catch (Throwable t) {
            // Drop it
        }
    }

    /**
     * Gets the accept timeout for this Endpoint.
     */
    public int getSoTimeout() {
        return soTimeout;
    }

    /**
     * Sets the accept timeout for this Endpoint. The default is 0, which means
     * no timeout.
     * 
     * @param timeout
     *            to set the timeout to.
     */
    public void setSoTimeout(int timeout) throws SocketException {
        synchronized (lock) {
            soTimeout = timeout;
            if (socket != null) {
                socket.setSoTimeout(timeout);
            }
        }
    }

    /**
     * Gets the local port this socket is bound to.
     * 
     * @return local port.
     */
    public int getLocalPort() {
        return port;
    }

    /**
     * Gets the local inet address this socket is bound to.
     * 
     * @return local address.
     */
    public InetAddress getInetAddress() {
        return bindAddr;
    }

    /**
     * Returns true if a named connection handler is available and usable.
     * 
     * @param name
     *            of the connection handler that needs to be verified.
     */
    public static boolean isTunnelMethodAvailable(String name) {
        return getConnectionHandler(name) != null;
    }

    // Parses protocols into handlers and binds a socket. If any non-direct
    // protocol was listed, we start up a thread that accepts connections on
    // the actual socket and dispatches each connection to the first
    // connection handler that accepts it.
    private void parseProtocols(String protocols) throws IOException {
        StringTokenizer parser = new StringTokenizer(protocols, ",");

        // Go through and build up a list of handlers. Note that any "non-direct"
        // protocol means that this MUST be dispatched by multiple protocol
        // handler.
        boolean direct = true;
        String universalName = null;
        ConnectionHandler universalHandler = null;
        while (parser.hasMoreTokens()) {
            // Must trim whitespace so that entries like " SOCKS" still match
            // their handler.
            String token = parser.nextToken().trim();

            if (!token.equalsIgnoreCase("Direct")) {
                direct = false;
            }

            ConnectionHandler handler = getConnectionHandler(token);
            if (handler == null) {
                throw new EndpointException(
                        "Handler for protocol '" + token + "' not found.");
            }

            if (handler.isUniversal()) {
                if (universalHandler != null) {
                    throw new EndpointException(
                        "Only one of '" + token + "' and '" + universalName +
                        "' may be specified as tunneling methods, as both " +
                        "will accept ANY connection.");
                }
                universalHandler = handler;
                universalName = token;
            } else {
                handlers.addLast(handler);
            }
        }

        // If we detected a universal handler, append this to the end of the
        // handler list!
        if (universalHandler != null) {
            handlers.addLast(universalHandler);
        }

        // Go create the socket.
        synchronized (lock) {
            socket = new ServerSocket(port, backlog, bindAddr);
            bindAddr = socket.getInetAddress();
            port = socket.getLocalPort();

            if (!direct) {
                queue = new LinkedList();
                thread = new Thread(this);
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY);
                thread.start();
            }
        }
    }

    // Same story as the EndpointCaller... builds a handler by its name and
    // returns null if it's not available.
    private static ConnectionHandler getConnectionHandler(String method) {
        // Method requested is in lower case... we convert to upper initial
        String name = method.substring(0, 1).toUpperCase(Locale.ENGLISH)
                + method.substring(1).toLowerCase(Locale.ENGLISH);

        // Build a class path from the method.
        String hPath = "com.dormelio.net." + name.toLowerCase(Locale.ENGLISH) + "."
                + name + "ConnectionHandler";

        // Get the class for the implementation and some kind of error
        // handling for messing up.
        Class hClass;
        try {
            hClass = Class.forName(hPath);
        } catch (ClassNotFoundException ex) {
            return null;
        }

        // Get an instance of this dude...
        ConnectionHandler handler;
        try {
            handler = (ConnectionHandler) hClass.newInstance();
        } catch (Exception ex) {
            return null;
        }

        return handler;
    }

    public void run() {
        ServerSocket mySocket = socket;
        LinkedList myQueue = queue;
        if (myQueue == null) {
            return;
        }

        while (!isClosed()) { // Calling this provides sync
            Socket s = null;

            try {
                s = mySocket.accept();
            } catch (InterruptedIOException stx) {
                synchronized (myQueue) {
                    myQueue.addLast(stx);
                    myQueue.notifyAll();
                }
                continue;
            } catch (IOException ex) {
                // Explicitly set all interior resources to null in sync.
                synchronized (myQueue) {
                    myQueue.addLast(ex);
                    myQueue.notifyAll();
                }
                synchronized (lock) {
                    queue = null;
                    thread = null;
                }
                return;
            }

            // Now we need to determine who's going to handle this dude
            ProxyEndpoint ep = new ProxyEndpoint(s);

            for (Iterator i = handlers.iterator(); i.hasNext();) {
                ConnectionHandler h = (ConnectionHandler) i.next();
                if (h.check(ep)) {
                    h.accept(ep, myQueue);
                    ep = null;
                    break;
                }
            } // end dispatch

            if (ep != null) {
                // Drop what we can not hand off...
                try {
                    ep.close();
                } catch (Throwable t) {
                    // Drop it
                }
            } // end of ep != null
        } // end while not closed
    } // end run
}
