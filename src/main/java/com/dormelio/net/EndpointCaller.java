package com.dormelio.net;

import com.dormelio.net.direct.DirectEndpoint;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * This is the endpoint factory class that should be used to get Endpoints for
 * making outbound (called) connections.
 */

public class EndpointCaller {
    private EndpointCaller() {
    }

    // The default options map (used when calling the tunnel method and
    // options are omitted).
    private static HashMap<String, HashMap> defaultOptions = new HashMap<String, HashMap>();

    // Simple internal state machine states to parse options.
    private static final byte STATE_NAME = 1;

    private static final byte STATE_EQUALS = 2;

    private static final byte STATE_VALUE = 3;

    private static final byte STATE_SEP = 4;

    // The next block of API routines are all the calls that are allowed to
    // get a new outbound connection.

    /**
     * Makes a direct connection.
     * 
     * @param host
     *            host being connected to.
     * @param port
     *            port being connected to.
     * @exception IOException
     *                If there is a problem with connection.
     */
    public static Endpoint direct(String host, int port)
            throws IOException {
        return new DirectEndpoint(host, port);
    }

    /**
     * Makes a direct connection.
     * 
     * @param addr
     *            address being connected to.
     * @param port
     *            port being connected to.
     * @exception IOException
     *                If there is a problem with connection.
     */
    public static Endpoint direct(InetAddress addr, int port)
            throws IOException {
        return new DirectEndpoint(addr, port);
    }

    /**
     * Makes a direct connection.
     * 
     * @param host
     *            host being connected to.
     * @param port
     *            port being connected to.
     * @param localAddr
     *            local address to bind connection to.
     * @param localPort
     *            local port to bind connection to.
     * @exception IOException
     *                If there is a problem with connection.
     */
    public static Endpoint direct(String host, int port,
            InetAddress localAddr, int localPort) throws IOException {
        return new DirectEndpoint(host, port, localAddr, localPort);
    }

    /**
     * Makes a direct connection.
     * 
     * @param addr
     *            address being connected to.
     * @param port
     *            port being connected to.
     * @param localAddr
     *            local address to bind connection to.
     * @param localPort
     *            local port to bind connection to.
     * @exception IOException
     *                If there is a problem with connection.
     */
    public static Endpoint direct(InetAddress addr, int port,
            InetAddress localAddr, int localPort) throws IOException {
        return new DirectEndpoint(addr, port, localAddr, localPort);
    }

    /**
     * Creates an actual or nested tunnel.
     * 
     * @param host
     *            target host of the connection.
     * @param port
     *            target port of the connection.
     * @param proxyHost
     *            proxy or tunnel server being called to.
     * @param proxyPort
     *            proxy or tunnel server port being called to.
     * @param method
     *            tunnel or proxy protocol to be used.
     * @exception EndpointException
     *                If the requested tunnel method is not recognized.
     * @exception UnknownHostException
     *                If the host name cannot be resolved.
     * @exception IOException
     *                If there is a problem with connection, such as the
     *                connection has been denied by the endpoint.
     */
    public static Endpoint tunnel(String host, int port, String proxyHost,
            int proxyPort, String method) throws EndpointException,
            IOException, UnknownHostException {
        return tunnel(host, port, proxyHost, proxyPort, method, null);
    }

    /**
     * Creates an actual or nested tunnel.
     * 
     * @param host
     *            target host of the connection.
     * @param port
     *            target port of the connection.
     * @param proxyHost
     *            proxy or tunnel server being called to.
     * @param proxyPort
     *            proxy or tunnel server port being called to.
     * @param method
     *            tunnel or proxy protocol to be used.
     * @param options
     *            options for the tunnel creation.
     * @exception EndpointException
     *                If the requested tunnel method is not recognized.
     * @exception UnknownHostException
     *                If the host name cannot be resolved.
     * @exception IOException
     *                If there is a problem with connection, such as the
     *                connection has been denied by the endpoint.
     */
    public static Endpoint tunnel(String host, int port, String proxyHost,
            int proxyPort, String method, String options)
            throws EndpointException, IOException, UnknownHostException {
        // Get the implementation and complain if it does not exist...
        EndpointTunnelImpl impl = getTunnelImpl(method);
        if (impl == null) {
            throw new EndpointException(
                    "Unknown tunnelling method '" + method + "'");
        }

        HashMap opts = getOptions(method, options);
        return impl.getInstance(host, port, proxyHost, proxyPort, opts);
    }

    /**
     * Returns true if the named tunnel method is available and usable.
     * 
     * @param method
     *            to verify existence and availability of.
     */
    public static boolean isTunnelMethodAvailable(String method) {
        return getTunnelImpl(method) != null;
    }

    private static EndpointTunnelImpl getTunnelImpl(String method) {
        if (method.length() == 0) {
            return null;
        }
        // Method requested is in lower case... we convert to upper initial
        method = method.substring(0, 1).toUpperCase(Locale.ENGLISH) + method.substring(1).toLowerCase(Locale.ENGLISH);

        // Build a class path from the method.
        String className = "com.dormelio.net." + method.toLowerCase(Locale.ENGLISH)
                + "." + method + "TunnelImpl";

        // Get the class for the implementation and some kind of error
        // handling for messing up.
        EndpointTunnelImpl impl = null;
        try {
            Class cls = Class.forName(className);
            impl = (EndpointTunnelImpl) cls.newInstance();
        } catch (Exception ex) {
            // Drop the exception on the floor but return null.
            return null;
        }

        return impl;
    }

    // Does the legwork of getting options set up and loaded.
    private static HashMap getOptions(String method, String options) {
        if (options == null) {
            // Use the default instance
            return defaultOptions.get(method.toLowerCase(Locale.ENGLISH));
        }

        return parseOptions(options);
    }

    // Parses a string of the form name1=val1, name2=val2 into a map
    // containing the key-value pairs.
    static HashMap parseOptions(String options) {
        // Pull apart the tokens, keeping the ',' and '=' delimiters as tokens.
        StringTokenizer parser = new StringTokenizer(options, ",=", true);
        HashMap<String, String> map = new HashMap<>();
        String name = null;
        byte state = STATE_NAME;
        while (parser.hasMoreTokens()) {
            String token = parser.nextToken();
            boolean isComma = token.equals(",");
            boolean isEquals = token.equals("=");
            boolean isDelim = isComma || isEquals;

            switch (state) {
            case STATE_NAME:
                if (isDelim) {
                    throw new IllegalArgumentException(options);
                }
                name = token.trim();
                state = STATE_EQUALS;
                break;

            case STATE_EQUALS:
                if (!isEquals) {
                    throw new IllegalArgumentException(options);
                }
                state = STATE_VALUE;
                break;

            case STATE_VALUE:
                if (isDelim) {
                    throw new IllegalArgumentException(options);
                }
                map.put(name, token);
                name = null;
                state = STATE_SEP;
                break;

            case STATE_SEP:
                if (!isComma) {
                    throw new IllegalArgumentException(options);
                }
                state = STATE_NAME;
                break;
            }
        }
        if (state == STATE_SEP) {
            return map;
        }
        throw new IllegalArgumentException(options);
    }

    /**
     * Sets up default options for a given tunnel method. These are used when
     * a tunnel is created without options.
     * 
     * @param method
     *            protocol to set defaults for.
     * @param options
     *            to set as defaults for this protocol, in the standard options
     *            form that is used when method calls are made.
     */
    public static void setDefaultOptions(String method, String options) {
        HashMap opts = parseOptions(options);
        defaultOptions.put(method.toLowerCase(Locale.ENGLISH), opts);
    }

    /**
     * Sets the current proxy authorization data source.
     * 
     * @param src
     *            callback provider object.
     */
    public static void setProxyAuthDataSource(
            ProxyAuthDataProvider src) {
        ProxyAuthDataStore.setProvider(src);
    }
}
