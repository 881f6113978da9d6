package com.dormelio.net;

import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.Principal;
import java.security.Provider;
import java.security.Security;
import java.util.Locale;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import java.security.cert.X509Certificate;

/**
 * The EndpointSecurity class allows creating basic SSL-encrypted endpoints.
 * These endpoints allow server communication to be encrypted during network
 * transit.<P>
 * When the certificate of a destination doesn't match the requested host,
 * an {@link SSLTargetQuery} object is consulted on whether the connection
 * should be allowed.
 */
public abstract class AbstractEndpointSecurity {
    /** Local name transalation tool */
    protected static I18n i18n = I18n.create(AbstractEndpointSecurity.class);

    /** Network byte constant: Ignore field */
    static final int HS_IGNORE = -1;
    /** Network byte constant: SSLv2 major version */
    static final int HS_V2_MAJOR = -2;
    /** Network byte constant: SSLv2 minor version */
    static final int HS_V2_MINOR = -3;
    /** Network byte constant: TLS MinorVersion */
    static final int HS_TLS_MINOR = -4;

    /**SSL version 2 handshake signature */
    static final int [] SSLv2_HANDSHAKE = {
        128, HS_IGNORE, 1, HS_V2_MAJOR, HS_V2_MINOR,
    };

    /** SSL version 3 handshake signature */
    static final int [] SSLv3_HANDSHAKE = {
        0x16, 0x03, 0x00, HS_IGNORE, HS_IGNORE, 0x01, HS_IGNORE, HS_IGNORE, 
        HS_IGNORE, 0x03, 0x00
    };

    /** TLS handshake signature */
    static final int [] TLSv1_HANDSHAKE = {
        0x16, 0x03, HS_TLS_MINOR, HS_IGNORE, HS_IGNORE, 0x01, HS_IGNORE, 
        HS_IGNORE, HS_IGNORE, 0x03, HS_TLS_MINOR
    };

    /** Has the setup method been called? */
    protected static volatile boolean setupComplete = false;

    /** Did the setup method fail? */
    protected static volatile boolean setupFailed = false;

    /** Provider to use */
    protected static String dftProvider = null;

    /** Default SSL context */
    protected static SSLContext dftContext;

    /** Default SSL factory */
    protected static SSLSocketFactory dftFactory;

    /** 
     * SSLContext's Java 1.5 additional method for creating an SSL Engine, used
     * to construct an Async SSL socket if the support is available.
     */
    protected static Method createEngine = null;

    /** Java 1.5 SSLEngine class */
    protected static Class sslEngineCls = null;

    /** Our AsyncSSLEndpoint class, if loadable. */
    protected static Class asyncSSLEndpointCls = null;

    /** Constructor for a client-mode AsyncSSLEndpoint with an SSLEngine */
    protected static Constructor clientAsyncSSLEndpoint = null;

    /** Constructor for a server-mode AsyncSSLEndpoint with an SSLEngine */
    protected static Constructor serverAsyncSSLEndpoint = null;

    /** Method for picking off a Async's SSL cert chain from the SSLEndpoint */
    protected static Method getAsyncCertChain = null;


    /** Locking object */
    protected static Object lock = new Object();

    /** Reflection signatures */
    protected static Class [] emptySig = new Class[0];

    /** Reflection argument lists */
    protected static Object [] emptyArgs = new Object[0];

    /** Ciphers if none */
    protected static String [] noCiphers = new String[0];

    /**
     * Should we always accept validations?
     */
    protected static boolean alwaysAccept = false;

    /**
     * No EndpointSecurity instances are allowed.
     */
    protected AbstractEndpointSecurity () {
    }

    /**
     * Set whether or not when we see a destination that fails SSL validation
     * if we should allow the connection.
     * @param validate true/false on whether or not we should always accept
     * self-signed certificates.
     */
    public static void setAlwaysAcceptValidation (boolean validate) {
	alwaysAccept = validate;
    }
    
    /**
     * Is EndpointSecurity available?
     */
    public static boolean isAvailable () {
	try {
	    setup();

	} catch (EndpointSecurityException ex) {
	    return false;
	}
	// Both flags are checked, since both can be true when a failure occurs after setupComplete was
	// set.
	return setupComplete && !setupFailed;
    }

    /**
     * Return the list of SSL ciphers supported by this implementation.
     * @return The supported cipher list.
     */
    public static String [] getCiphers () {
	// Any failure, including setup being unavailable, gives an empty array instead of an
	// exception.
	try {
	    setup();
	    return dftFactory.getSupportedCipherSuites();
	    
	} catch (Throwable t) {
	    return noCiphers;
	}
    }

    /**
     * Verify data destination.
     * @param sockAddr socket address that connected
     * @param certChain Array of X509 certificates received while setting
     * up socket connection. The zero element is closest to the client.
     * @param host Desired host, may not have connected by IP address if [0]
     * is the certificate connected to.
     * @param query Query object to use for interation. Can be null if
     * we have already tested for the validity of the cert.
     * @throws EndpointSecurityException if failed.<P>
     */
    protected static void verifyDestination (
	InetAddress sockAddr, X509Certificate [] certChain,
	String host, SSLTargetQuery query)
	throws EndpointSecurityException {

	try {
	    // An empty chain fails on pChain[0] below and lands in the catch, so it is rejected rather
	    // than allowed.
	    CertPrincipals pChain [] = new CertPrincipals[certChain.length];

	    for (int i = 0; i < certChain.length; i++) {
		Principal subjectDN = certChain[i].getSubjectDN();
		Principal issuerDN = certChain[i].getIssuerDN();

		pChain[i] = new CertPrincipals(subjectDN, issuerDN);
	    }
	    String DN = pChain[0].subject.getName();
	    int idx = DN.indexOf("CN=");
	    String CN = "";
	    
	    if (idx >= 0) {
		CN = DN.substring(idx + 3);
		
		idx = CN.indexOf(',');
		if (idx  >= 0) {
		    CN = CN.substring(0, idx);
		}

		if (CN.equalsIgnoreCase(host)) {
		    return; // Matched
		}		

		// A wildcard CN (*.domain.tld) stands for one label only
		String lowerCN = CN.toLowerCase(Locale.ENGLISH);
		String lowerHost = host.toLowerCase(Locale.ENGLISH);
		int dot = lowerHost.indexOf('.');

		// The indexOf test rejects "*.com" because there is no dot after "*.". The dot test
		// rejects hosts with no dot or with a leading dot.
		if (lowerCN.startsWith("*.") && lowerCN.indexOf('.', 2) > 0 &&
		    dot > 0 && lowerHost.substring(dot).equals(lowerCN.substring(1))) {
		    return; // Matched
		}
	    }
	    // Reached on a CN mismatch or a missing CN. With a null query, only alwaysAccept can let
	    // the connection through.
	    if (alwaysAccept ||
		(query != null && query.allowConnection(
		    host, sockAddr, CN, pChain))) {
		
		return; // Allowed
	    }

	} catch (Exception io) {
	    // Fall through and bomb
	}
	throw new EndpointSecurityException(
	    "Unable to verify target of SSL connections.");
    }

    /**
     * See if a specified handshake is of the given signature type.
     * @param chr character to test
     * @param hdr signature to check against.
     * @return true if it matches; false if not.
     */
    protected static boolean checkSignature (int chr, int hdr) {
	// A negative value, such as -1 at end of stream, never matches, not even HS_IGNORE.
	if (chr < 0) {
	    return false;
	}
	// The placeholder constants match ranges: HS_TLS_MINOR takes 1 to 3, HS_V2_MINOR takes 0 or 1,
	// HS_V2_MAJOR takes 2 or 3. Any other hdr must equal chr exactly.
	switch (hdr) {
	case HS_TLS_MINOR :
	    return chr >= 1 && chr <= 3;
		
	case HS_V2_MINOR :
	    return chr >= 0 && chr <= 1;
		
	case HS_V2_MAJOR :
	    return chr == 2 || chr == 3;
		
	case HS_IGNORE :
	    return true;
	}
	return chr == hdr;
    }

    /**
     * Create the default socket factory we use for creating sockets.
     * @throws EndpointSecurityException If not available.
     */
    protected static void setup () 
	throws EndpointSecurityException {

	// Fast path without the lock. It relies on both flags being volatile. Once a failure is
	// recorded, setup is never retried.
	if (setupComplete) {
	    return;
	}
	if (setupFailed) {
	    throw new EndpointSecurityException(i18n.getString(
		StringsProperties.ENDPOINTSECURITY_UNAVAILABLE));
	}

	synchronized (lock) {
	    // Checked again under the lock, because another thread may have finished or failed setup
	    // while this one waited.
	    if (!setupComplete && !setupFailed) {
		try {
		    dftProvider = System.getProperty(
			"com.dormelio.net.sslProvider");
		    if (dftProvider != null) {
			// A name with a dot after its first character is taken as a Provider class. That class
			// is instantiated and registered, and then its registered name is used. Otherwise the
			// name must already be registered.
			if (dftProvider.indexOf('.') > 0) {
			    Class providerCls = Class.forName(dftProvider);
			    Provider provider = 
				(Provider)providerCls.newInstance();

			    Security.addProvider(provider);
			    dftProvider = provider.getName();
			}
			dftContext = SSLContext.getInstance(
			    "SSL", dftProvider);
			
		    } else {
			dftContext = SSLContext.getInstance("SSL");
		    }
		    // Null arguments make the context use the default key managers, trust managers and
		    // random source.
		    dftContext.init(null, null, null);
		    dftFactory = dftContext.getSocketFactory();

		    // Find SSLEngine optional stuff..
		    try {
			createEngine =
			    SSLContext.class.getMethod(
				"createSSLEngine", emptySig);
			sslEngineCls = Class.forName("javax.net.ssl.SSLEngine");
			asyncSSLEndpointCls =
			    Class.forName(
				"com.dormelio.net.nio.ssl.AsyncSSLEndpoint");

			Class [] clientSig = new Class [] {
			    AsyncEndpoint.class, sslEngineCls,
			    AsyncSecurityListener.class
			};
			Class [] serverSig = new Class [] {
			    AsyncEndpoint.class, sslEngineCls,
			    boolean.class,
			    AsyncSecurityListener.class
			};

			clientAsyncSSLEndpoint =
			    asyncSSLEndpointCls.getConstructor(clientSig);
			serverAsyncSSLEndpoint =
			    asyncSSLEndpointCls.getConstructor(serverSig);
			getAsyncCertChain = 
			    asyncSSLEndpointCls.getMethod(
				"getPeerCertificateChain", emptySig);

		    } catch (Throwable t) {
			sslEngineCls = null;
			asyncSSLEndpointCls = null;
			createEngine = null;
			clientAsyncSSLEndpoint = null;
			serverAsyncSSLEndpoint = null;
			getAsyncCertChain = null;
		    }
		    // This is set before the logging below, because getCiphers calls setup again on this
		    // same thread. With the flag set, that call returns at once instead of rerunning
		    // initialisation.
		    setupComplete = true;

		    if (NetDebug.SSL.show()) {
			String ciphers[] = getCiphers();
			StringBuffer buf = new StringBuffer();

			buf.append("Supported SSL Ciphers:");
			for (int i = 0; i < ciphers.length; i++) {
			    buf. append("\n    ");
			    buf.append(ciphers[i]);
			}
			LogSupport.message(AbstractEndpointSecurity.class, 
			    "setup", buf.toString());
		    }
		} catch (Throwable t) {
		    // Any Throwable, including one from the logging above, marks setup as failed.
		    if (NetDebug.SSL.show()) {
			LogSupport.exception(
			    AbstractEndpointSecurity.class, "setup", t, true);
		    }		    
		    setupFailed = true;
		}
	    }
	}		
	// Threads that ran or waited on a failed setup throw here. Later calls throw at the top
	// instead.
	if (setupFailed) {
	    throw new EndpointSecurityException(i18n.getString(
		StringsProperties.ENDPOINTSECURITY_UNAVAILABLE));
	}
    }
    
    /**
     * Get an SSLSocketFactory for a specific certificate. If the parameters
     * are null, we use the default factory.
     * @param ks Keystore file.
     * @param kp Keystore passphrase.
     * @param ts Truststore file.
     * @param tp Truststore passphrase.
     * @return The created SSLSocketFactory.
     * @throws EndpointSecurityException when unavailable
     */
    protected static SSLSocketFactory getFactory (
	File ks, char [] kp, File ts, char [] tp)
	throws FileNotFoundException, EndpointSecurityException {

	setup(); // Check

	SSLContext context = getContext(ks, kp, ts, tp);

	SSLSocketFactory factory = null;
	
	try {
	    factory = context.getSocketFactory();
	    
	} catch (Exception ex) {
	    throw new EndpointSecurityException(i18n.getString(
		StringsProperties.ENDPOINTSECURITY_UNAVAILABLE));
	}	
	return factory;
    }

    /**
     * Get a default SSLSocketFactory
     * @return The default SSLSocketFactory
     * @throws EndpointSecurityException when unavailable
     */
    protected static SSLSocketFactory getDefaultFactory () 
	throws EndpointSecurityException {

	setup();

	SSLContext context = getDefaultContext();

	SSLSocketFactory factory = null;

	try {
	    factory = context.getSocketFactory();
	    
	} catch (Exception ex) {
	    throw new EndpointSecurityException(i18n.getString(
		StringsProperties.ENDPOINTSECURITY_UNAVAILABLE));
	}
	return factory;
    }

    /**
     * Get a default SSLContext.
     * @return The default context
     * @throws EndpointSecurityException when unavailable
     */
    protected static SSLContext getDefaultContext () 
	throws EndpointSecurityException {

	SSLContext context = null;

	setup();
 
	// A new context is built on every call rather than handing out the shared dftContext.
	try {
	    if (dftProvider == null) {
		context = SSLContext.getInstance("SSL");
		
	    } else {
		context = SSLContext.getInstance("SSL", dftProvider);
	    }
	    context.init(null, null, null);
	    
	} catch (Exception ex) {
	    throw new EndpointSecurityException(i18n.getString(
		StringsProperties.ENDPOINTSECURITY_UNAVAILABLE));
	}
	return context;
    }


    /**
     * Get an SSLContext for a specific certificate. If the parameters
     * are null, we use the default context.
     * @param ks Keystore file.
     * @param kp Keystore passphrase.
     * @param ts Truststore file.
     * @param tp Truststore passphrase.
     * @return The created SSLContext.
     * @throws EndpointSecurityException when unavailable
     */
    protected static SSLContext getContext (File ks, char [] kp, File ts, char [] tp)
	throws FileNotFoundException, EndpointSecurityException {

	setup(); // Check

	// A null file gives null managers, and init then falls back to the defaults for that side
	// only. A missing file throws FileNotFoundException before any context is created.
	KeyManager [] keyManagers = getKeyManagers(ks, kp);
	TrustManager [] trustManagers = getTrustManagers(ts, tp);
	SSLContext context = null;

	try {
	    if (dftProvider == null) {
		context = SSLContext.getInstance("SSL");
		
	    } else {
		context = SSLContext.getInstance("SSL", dftProvider);
	    }
	    context.init(keyManagers, trustManagers, null);
	    
	} catch (Exception ex) {
	    throw new EndpointSecurityException(i18n.getString(
		StringsProperties.ENDPOINTSECURITY_UNAVAILABLE));
	}
	return context;
    }

    /**
     * Return an array of KeyManagers for a file.
     * @param f File to source from
     * @param pw Password to unlock with.
     * @return Array of key managers. Null if no file was wanted.
     * @throws FileNotFoundException If the file can't be found.
     * @throws EndpointSecurityException If the file can't be loaded.
     */
    private static KeyManager [] getKeyManagers (File f, char [] pw)
	throws FileNotFoundException, EndpointSecurityException {

	if (f == null) {
	    return null;
	}
	setup();

	KeyManager [] keyManagers = null;
	KeyStore keystore = getKeyStore(f, pw);

	try {
	    // Have a key store - set up the key managers
	    String algorithm = KeyManagerFactory.getDefaultAlgorithm();
	    KeyManagerFactory factory;

	    factory = KeyManagerFactory.getInstance(algorithm);
	    // The same passphrase unlocks both the store and the keys inside it.
	    factory.init(keystore, pw);
	    keyManagers = factory.getKeyManagers();
	    
	} catch (Exception ex) {
	    if (ex instanceof FileNotFoundException) {
		throw (FileNotFoundException)ex;
	    }
	    if (ex instanceof EndpointSecurityException) {
		throw (EndpointSecurityException)ex;
	    }
	    throw new EndpointSecurityException(i18n.getString(
		StringsProperties.ENDPOINTSECURITY_UNAVAILABLE));
	}	
	return keyManagers;
    }

    /**
     * Return an array of TrustManagers for a file.
     * @param f File to source from
     * @param pw Password to unlock with.
     * @return Array of trust managers. Null if no file was wanted.
     * @throws FileNotFoundException If the file can't be found.
     * @throws EndpointSecurityException If the file can't be loaded.
     */
    private static TrustManager [] getTrustManagers (File f, char [] pw)
	throws FileNotFoundException, EndpointSecurityException {

	if (f == null) {
	    return null;
	}
	setup();

	TrustManager [] trustManagers = null;
	// The passphrase is only used to load the trust store. The trust factory does not need it.
	KeyStore keystore = getKeyStore(f, pw);

	try {
	    // Have a trust store - set up the trust managers
	    String algorithm = TrustManagerFactory.getDefaultAlgorithm();
	    TrustManagerFactory factory;

	    factory = TrustManagerFactory.getInstance(algorithm);
	    factory.init(keystore);
	    
	    trustManagers = factory.getTrustManagers();
	    
	} catch (Exception ex) {
	    if (ex instanceof FileNotFoundException) {
		throw (FileNotFoundException)ex;
	    }
	    if (ex instanceof EndpointSecurityException) {
		throw (EndpointSecurityException)ex;
	    }
	    throw new EndpointSecurityException(i18n.getString(
		StringsProperties.ENDPOINTSECURITY_UNAVAILABLE));
	}	
	return trustManagers;
    }

    /**
     * Check a key store against a public file and passphrase.
     * @param f file to check
     * @param pw passphrase
     * @return true if succesful, else false
     */
    public static boolean checkKeyStore (File f, char [] pw) {
	// Setup runs inside getKeyStore, so this also returns false when SSL is unavailable.
	try {
	    getKeyStore(f, pw);
	    return true;

	} catch (Throwable t) {
	    return false;
	}
    }

    /**
     * Return a KeyStore for a file, trying each supported keystore type.
     * @param f File to source from
     * @param pw Password to unlock with.
     * @return The loaded keystore.
     * @throws FileNotFoundException If the file can't be found.
     * @throws EndpointSecurityException If the file can't be loaded.
     */
    private static KeyStore getKeyStore (File f, char [] pw)
	throws EndpointSecurityException, FileNotFoundException {

	// Types are tried in order. A wrong passphrase and a wrong format look the same, so both types
	// are attempted either way.
	String [] types = new String [] {"JKS", "PKCS12"};

	setup();

	for (int i = 0; i < types.length; i++) {
	    // A fresh stream is opened for each type because a failed load may have consumed the
	    // previous one. A missing file throws FileNotFoundException straight out of the loop.
	    FileInputStream str = new FileInputStream(f);
	    KeyStore ks = null;
	    
	    try {
		ks = KeyStore.getInstance(types[i]);
		ks.load(str, pw);
		
	    } catch (Exception ex) {
		ks = null;

	    } catch (Throwable oom) {
		try {
		    str.close();
		    
		} catch (IOException ioex) {
		    // Swallow
		}		
		throw oom;
	    }
	    try {
		str.close();
		
	    } catch (IOException ioex) {
		// Swallow
	    }
	    if (ks != null) {
		return ks;
	    }
	}
	// Reached only when every type failed to load. The path is included in the message.
	throw new EndpointSecurityException(i18n.getString(
	    StringsProperties.ENDPOINTSECURITY_CANTLOADKEYSTORE, 
	    f.getPath())); 
    }
}
