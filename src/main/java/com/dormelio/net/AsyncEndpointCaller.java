package com.dormelio.net;

import com.dormelio.platform.Platform;

import java.util.HashMap;
import java.util.Locale;

/**
 * This class allows applications or other packages to establish AsyncEndpoints.
 * The API is simple--invoke <CODE>getDirect()</CODE> to retrieve a direct
 * endpoint to some destination.<P>
 * In addition, one can connect through tunnels by using the call
 * <CODE>getTunnel()</CODE>. One should call
 * <CODE>isTunnelMethodAvailable()</CODE> before calling
 * <CODE>getTunnel()</CODE> for a given tunnel type.<P>
 * Optionally, <CODE>setProxyAuthDataSource()</CODE> may be called with a user-supplied  
 * callback, which supplies the authentication parameters needed for proxies.
 */
public class AsyncEndpointCaller {
    /** Our method descriptors */
    private static HashMap methods = new HashMap ();

    /** Default tunnelling options */
    private static HashMap defaultOptions = new HashMap ();
   
    /**
     * Get a direct endpoint to a remote destination.
     * @return the endpoint.
     */
    public static AsyncEndpoint getDirect () {
	return getEndpoint();
    }

    /**
     * Get an endpoint to a remote destination via a proxy.
     * @param method name of the proxy method to use (i.e. "SOCKS", etc.).
     * @param proxyHost Proxy server host name 
     * @param proxyPort Proxy server port (0 for default)
     * @return the endpoint.
     */
    public static AsyncEndpoint getTunnel (
	String method, String proxyHost, int proxyPort) {

	return getTunnel(method, null, proxyHost, proxyPort);
    }

    /**
     * Get an endpoint to a remote destination via a proxy.
     * @param method name of the proxy method to use (i.e. "SOCKS", etc.).
     * @param options Proxy options (see comments on the proxy method
     * subclass for available options--null for defaults.
     * @param proxyHost Proxy server host name 
     * @param proxyPort Proxy server port (0 for default)
     * @return the endpoint.
     */
    public static AsyncEndpoint getTunnel (
	String method, String options, String proxyHost, int proxyPort) {

	// This is null when the method cannot be loaded, so getTunnel expects isTunnelMethodAvailable
	// to have been checked first.
	AsyncTunnelImpl impl = getTunnelImpl(method);
	
	return impl.getEndpoint(
	    proxyHost, proxyPort, getOptions(method, options));
    }

    /**
     * See if a given tunnel method is available.
     * @param method name to test
     * @return true if the method is supported.
     */
    public static boolean isTunnelMethodAvailable (String method) {
	return getTunnelImpl(method) != null;
    }
  
    /**
     * Return the tunnel implementation matching the name of the method given
     * or null if it doesn't exist.
     */
    private static AsyncTunnelImpl getTunnelImpl ( String method ) {
	
 	if ( methods.containsKey(method) ) {
	    return (AsyncTunnelImpl) methods.get(method);
 	}
	// The name is normalised to a package and class: "socks" gives
	// "com.dormelio.net.socks.SocksAsyncTunnelImpl". An empty name throws
	// StringIndexOutOfBoundsException here.
	method = 
	    method.substring(0,1).toUpperCase(Locale.ENGLISH) 
	    + method.substring(1).toLowerCase(Locale.ENGLISH);
	
	String className = 
	    "com.dormelio.net." 
	    + method.toLowerCase(Locale.ENGLISH) + "." 
	    + method + "AsyncTunnelImpl";
	
	AsyncTunnelImpl impl = null;
	try {
	    Class cls = Class.forName(className);
	    
	    impl = (AsyncTunnelImpl)cls.newInstance();
	} catch (Exception ex) {
	    impl = null;
	}
	// Failed loads are stored as null under the normalised name.
	methods.put(method, impl);
	return impl;
    }

    /**
     * Return the options for a method. Returns the users' specified
     * options or the defaults if not.
     * @param method  method name
     * @param options specified options or null to use defaults
     * @return The final map of options.
     */
    private static HashMap getOptions (String method, String options) {
	// Explicit options replace the defaults entirely; they are not merged. With no defaults set,
	// this returns null.
	if (options == null) {
	    return (HashMap)defaultOptions.get(
		method.toLowerCase(Locale.ENGLISH));
	    
	} else {
	    return EndpointCaller.parseOptions(options);
	}
    }

    /**
     * Set the default options for a method. These are used if no options
     * were specified by the user.
     * @param method name of method
     * @param options options list in string form.
     */
    public static void setDefaultOptions (String method, String options) {
	HashMap opts = EndpointCaller.parseOptions(options);
	// The key is lower-cased to match the lookup in getOptions.
	defaultOptions.put(method.toLowerCase(Locale.ENGLISH), opts);
    }

    /**
     * Set the source of proxy username/password pairs.
     * @param src a user-installed callback for finding the necessary
     * authentication parameters for proxies
     */
    public static void setProxyAuthDataSource (ProxyAuthDataProvider src) {
	ProxyAuthDataStore.setProvider(src);
    }

    //--------------------------------------------------------------------------
    // Construction information

    /** Actual endpoint class to build */
    private static Class asyncEndpointClass;

    /**
     * Return a new AsyncEndpoint to use.
     */
    private static AsyncEndpoint getEndpoint () {
	// On 1.4 with endpoint security enabled, worker threads are used.
	if (is14 && AsyncEndpointSecurity.isEnabled()) {
	    return new ThreadedAsyncEndpoint();
	}
	try {
	    // asyncEndpointClass comes from the static block below. If instantiation fails, the
	    // threaded endpoint is used.
	    return (AsyncEndpoint)asyncEndpointClass.newInstance();
	} catch (Throwable t) {
	    return new ThreadedAsyncEndpoint();
	}
    }

    private static boolean is14 = Platform.checkJavaVersion("1.4*");
	
    static {
	try {
	    // The debug flag forces the fallback by throwing into the catch.
	    if (NetDebug.ASYNC_NO_NIO.isEnabled()) {
		throw new RuntimeException("NIO Async IO disabled");
	    }
	    // Try the NIO stuff
	    Class c =
		Class.forName("com.dormelio.net.nio.SelectorAsyncEndpoint");

	    // One instance is built up front so that a class that loads but cannot be constructed also
	    // triggers the fallback.
	    c.newInstance();
	    asyncEndpointClass = c;
	    
	} catch (Throwable t) {
	    // NIO isn't available
	    if (NetDebug.ASYNC_NO_THREAD.isEnabled()) {
		// Thrown from the static initializer, this leaves the class unusable when both modes are
		// disabled.
		throw new RuntimeException("Thread Async IO disabled");
	    }
	    asyncEndpointClass = ThreadedAsyncEndpoint.class;
	}
    }
}
