package com.dormelio.net.https;

import com.dormelio.net.NetDebug;
import com.dormelio.net.ProxyEndpoint;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.net.httpCommon.ProxyAuthenticator;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * An instance of this class represents a CONNECT method HTTPS connection 
 * through an HTTP proxy server.
 * This connection is a socket-based connection, similar to the Endpoint
 * class.
 *
 */
public class HttpsEndpoint extends ProxyEndpoint
{
    
    /** Std i18n log errors */
    private I18n i18n = I18n.create(this);
    
    /** Host name to connect to (through default proxy) */
    private String targetHost = null;
    
    /** The port to connect to the targetHost on */
    private int targetPort = 443;
    
    /** Default (current) proxy host */
    private String proxyHost = null;
    
    /** Default (current) proxy address */
    private InetAddress proxyAddr = null;
    
    /** Default (current) proxy port */
    private int proxyPort = 80;
    
    /** Proxy auth info */
    private ProxyAuthenticator proxy = new ProxyAuthenticator();
    
    /** Connection sequence number */
    private int seq = 0;
    
    /**
     * Counter shared by all instances and guarded by seqLock. It starts at 1, so the first
     * connection logs as 1.
     */
    private static int connectSeq = 1;
    private static Object seqLock = new Object();
    
    /**
     * Class constructor.
     *
     * @param   targetHost  The target host name or IP address
     * @param   targetPort  The target port number
     * @param   proxyHost   The proxy host name
     * @param   proxyPort   The proxy port number
     * @param   options     Optional arguments (not used at the moment)
     *
     * @throws  IOException Thrown if a connection could not be established
     */
    public HttpsEndpoint (
        String   targetHost, 
        int      targetPort, 
        String   proxyHost, 
        int      proxyPort, 
        HashMap  options
    ) throws UnknownHostException, IOException {
        // The socket to the proxy is opened before any field is set. If this throws, there is
        // nothing yet to close.
        super (new Socket (proxyHost, proxyPort));
        
        // Taken under the lock so that constructors running at the same time get distinct sequence
        // numbers.
        synchronized (seqLock) {
            seq = connectSeq++;
        }
        
        if (NetDebug.HTTP_AUTH.show()) {
            LogSupport.message (this, "<init>", seq + ": connecting to " + 
                        proxyHost + ":" + proxyPort);
        }
        
        this.proxyHost = proxyHost;
        // The reconnects in init() go to this resolved address, not to the host name.
        proxyAddr      = InetAddress.getByName (proxyHost);
        this.proxyPort = proxyPort;
        this.targetHost = targetHost;
        this.targetPort = targetPort;
        // If the tunnel cannot be set up, the proxy socket is closed before the exception reaches
        // the caller.
        try {
            init();
        } catch (IOException iox) {
            close(); // the caller gets no endpoint to close
            throw iox;
        }
    }

    /**
     * Class constructor.
     * This is used to bypass the default proxy.
     *
     * @param   targetAddr  The target host IP address
     * @param   targetPort  The target port number
     * @param   proxyAddr   The proxy host address
     * @param   proxyPort   The proxy port number
     * @param   options     Optional arguments (not used at the moment)
     *
     * @throws  IOException Thrown if a connection could not be established
     * 
     */
    public HttpsEndpoint (
        InetAddress targetAddr,
        int         targetPort, 
        InetAddress proxyAddr, 
        int         proxyPort, 
        HashMap     options
    ) throws IOException {
        super (new Socket (proxyAddr, proxyPort));
        
        synchronized (seqLock) {
            seq = connectSeq++;
        }

        if (NetDebug.HTTP_AUTH.show()) {
            LogSupport.message (this, "<init>", seq + ": connecting to " + 
                        proxyAddr + ":" +
                        proxyPort);
        }
        
        // The target is kept as literal IP text, so the CONNECT line and the Host header carry the
        // address. proxyHost stays null in this constructor.
        targetHost      = targetAddr.getHostAddress();
        this.targetPort = targetPort;
        this.proxyAddr  = proxyAddr;
        this.proxyPort  = proxyPort;
        try {
            init();
        } catch (IOException iox) {
            close(); // the caller gets no endpoint to close
            throw iox;
        }
    }

    /**
     * Complete initialization of a new HTTPS tunnel
     * 
     * @throws  IOException Thrown if a connection could not be established
     */
    private void init () throws IOException {
        boolean             reconnect   = false;
        boolean             established = false;
        Socket              s           = getSocket();
        DataInputStream     istr        = new DataInputStream (
                                                s.getInputStream());
        DataOutputStream    ostr        = new DataOutputStream (
                                                s.getOutputStream());
        byte[]              buffer      = new byte [512];
        // Starts at HTTP/1.1. It drops to 1.0 at most once and is never raised again.
        int                 httpVer     = 11;
        
        setProxy (proxyAddr, proxyPort);
        if (NetDebug.CONNECTIONS.show()) {
            LogSupport.message (this, "init", "Create HTTPS connection from "
                        + s.getInetAddress() + ":" + s.getPort() +
                        " to port " + s.getLocalPort());
        }
        
        // Sends CONNECT until the proxy answers 200. A 505 fallback or an accepted auth challenge
        // causes another pass. Any other status throws.
        while (!established) {
            NetHttpRequest      req = new NetHttpRequest (
                                        targetHost, 
                                        targetPort, 
                                        3, 
                                        null, 
                                        0, 
                                        false, 
                                        httpVer);
                            
            // The Host header carries host and port, for example "example.org:443".
            req.setHeader("Host", targetHost + ":" + targetPort);

            // The authenticator may add a Proxy-Authorization header, which is logged below.
            proxy.authenticate (req);

            if (NetDebug.HTTP_AUTH.show()) {
                LogSupport.message (this, "init", seq + 
                            ": sending connect with auth " + 
                            req.getHeader ("Proxy-Authorization"));
            }

            req.send (ostr);

            NetHttpResponse     resp = new NetHttpResponse (istr);

            if (httpVer == 11) {
                // The body of the 505 is not read, so the old connection cannot be reused and a
                // new socket is opened. httpVer is now 10, so this branch cannot run a second
                // time.
                if (resp.getCode() == 505) {
                    httpVer = 10;
                    if (NetDebug.HTTP.show()) {
                        LogSupport.message (this, "init", seq + 
                            ": HTTP/1.1 not supported - falling back to " +
                            "HTTP/1.0");
                    }
                    
                    try {
                        s.close();
                    } catch (Throwable t) {/* Ignore */}

                    if (NetDebug.HTTP.show()) {
                        LogSupport.message (this, "init", seq + 
                                    ": connecting to " + proxyAddr + ":" +
                                    proxyPort);
                    }
                    s = new Socket(proxyAddr, proxyPort);

                    istr = new DataInputStream(s.getInputStream());
                    ostr = new DataOutputStream(s.getOutputStream());

                    // Keeps the endpoint on the new socket, so later use and close() act on it.
                    setSocket(s);
                    
                    continue;
                } else if (resp.getHTTPVersion() == 10) {
                    // The proxy answered with HTTP/1.0 without reporting an
                    // error, so use HTTP/1.0 from now on.
                    httpVer = 10;
                    if (NetDebug.HTTP.show()) {
                        LogSupport.message (this, "init", seq + 
                            ": HTTP/1.1 not supported - falling back to " +
                            "HTTP/1.0");
                    }
                }
            } 
            
            // Read before the auth check so that the body can be drained on the same connection.
            int length = resp.getLength();

            if (NetDebug.HTTP_AUTH.show()) {
                LogSupport.message (this, "init", seq + ": read " + 
                            resp.getCode() + " response with auth " + 
                            resp.getHeader("Proxy-Authenticate"));
            }
            
            // When the authenticator accepts the challenge, the loop repeats with a new CONNECT.
            // Without a required disconnect, the same socket is reused after its body is drained.
            if (proxy.checkResponse (resp)) {
                if (proxy.disconnectRequired()) {
                    if (NetDebug.HTTP_AUTH.show()) {
                        LogSupport.message (this, "init", seq + 
                                    ": disconnecting.");
                    }

                    try {
                        s.close ();
                    } catch (IOException iox) {/* Ignore */}

                    if (NetDebug.HTTP_AUTH.show()) {
                        LogSupport.message (this, "init", seq + 
                                    ": connecting to " + proxyAddr + ":" +
                                    proxyPort);
                    }

                    s = new Socket (proxyAddr, proxyPort);

                    istr = new DataInputStream(s.getInputStream());
                    ostr = new DataOutputStream(s.getOutputStream());

                    setSocket (s);

                    // The pending body belongs to the socket just closed, so nothing is drained
                    // from the new one.
                    length = 0;
                }
            } else if (resp.getCode () == 200) {
                // The tunnel is open. Any declared body length is still drained below before
                // returning.
                established = true;
            } else {
                // Any other status aborts. The constructor then closes the socket.
                throw new IOException (i18n.getString (
                    StringsProperties.HTTPSENDPOINT_REFUSED, 
                    resp.getMessage()));
            }

            // Discard any response body
            while (length > 0) {
                int nRead;
                // Reads at most 512 bytes per call. For example, length 1300 is read as 512, 512
                // and then 276 bytes, or in smaller pieces if read returns fewer.
                int nToRead = Math.min (length, buffer.length);
                
                nRead = istr.read (buffer, 0, nToRead);

                // The stream ended before the declared length was consumed.
                if (nRead < 0) {
                    throw new EOFException();
                }
                
                length -= nRead;
            }
        } // end while
    } // end init
    
    /**
     * Close the connection to the proxy.
     */
    public void close () throws IOException {
        if (NetDebug.CONNECTIONS.show()) {
            LogSupport.message (this, "close", "Closed HTTPS connection from "
                    + getInetAddress() + ":" + getPort() +
                    " to port " + getLocalPort());
        }

        super.close();
    }

} // end class
