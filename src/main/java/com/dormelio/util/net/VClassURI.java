package com.dormelio.util.net;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Verify the structural correctness of a VClass URI.
 * A canonical form is returned.
 * See reference:  RFC2396 - "Uniform Resource Identifiers (URI)", ed. note.
 *
 */

public class VClassURI
{

    /**
     * Scheme names (in lower-case) that are legal (and recognized) in
     * VClass URIs.
     */
    public static final String[] SCHEMES =
    { "http", "https", "news", "ftp", "mailto"};

    /**
     * Indicates via parallel array whether a scheme is followed by slashes ("//")
     */
    static final boolean[] HAS_SLASHES =
    { true, true, false, true, false};

    /**
     * Indicate (non-existent) scheme
     */
    public static final int UNKNOWN_SCHEME = -1;

    /**
     * Index in the {@link #SCHEMES} table of http:
     */
    public static final int HTTP_SCHEME = 0;

    /**
     * Index in the {@link #SCHEMES} table of https:
     */
    public static final int HTTPS_SCHEME = 1;

    /**
     * Index in the {@link #SCHEMES} table of news:
     */
    public static final int NEWS_SCHEME = 2;

    /**
     * Index in the {@link #SCHEMES} table of ftp:
     */
    public static final int FTP_SCHEME = 3;

    /**
     * Index in the {@link #SCHEMES} table of mailto:
     */
    public static final int MAILTO_SCHEME = 4;

    

    /**
     * Store the entire URI String.
     */
    private String uriString;

    /**
     * Which scheme value to use.
     */
    private int schemeIndex = UNKNOWN_SCHEME;

    /**
     * Store the host name.
     */
    private String host = "";

    /**
     * Store the port number as received.
     */
    private String port = "";

    /**
     * Store the port number.
     */
    private int portNumber = -1;

    /**
     * Store the arguments.
     */
    private String arguments = "";

    /**
     * Store the user value.
     */
    private String user = "";

    /**
     * Cache for isHostValid, so the lookup runs at most once per instance.
     */
    private boolean hostValid = false;
    private boolean hostValidTested = false;
    private boolean hasSlashes = false;

    /**
     * The full-normalized URI string.
     */
    private StringBuffer resultString = new StringBuffer ();

    /**
     * Upper bound for the port check. Unlike URLString, 0 is accepted.
     */
    private final int MAXIMUM_PORT = 65535;

    /**
     * The defined constructor for URI's
     * @param uriString the URI string itself.
     */
    public VClassURI (String uriString) throws MalformedURLException
    {

        /**
         * Index of current processing position in the uriString.
         */
        int processingIndex = 0;

        if (uriString == null)
        {
            throw new MalformedURLException ("null URI string");
        }

        // The trimmed string is kept, so all later indices refer to it.
        if ((this.uriString = uriString.trim ()).length () <= 0)
        {
            throw new MalformedURLException ("URI string length <= 0");
        }

        URI uri = null;

        try
        {
            // java.net.URI is used only as a syntax gate and as the source of the scheme. Any
            // syntax failure is reported as an unknown scheme.
            uri = new URI (this.uriString);
        }
        catch (URISyntaxException ex)
        {
            throw new MalformedURLException ("Unknown scheme: "+uriString);
        }

        // A lower-cased copy is used for the "//" and '@' searches. The parts that are kept are
        // cut from uriString with their case.
        String lowerURI = this.uriString.toLowerCase (Locale.ENGLISH);

        /*
         * Determine the index to the scheme, which is required.
         * Consume the "scheme:" string from the input.
         */
        for (int i = 0; i < SCHEMES.length; i++)
        {
            String prefix = SCHEMES[i];

            // Relative URIs have no scheme and end in the unknown-scheme error.
            if (uri.getScheme () != null && uri.getScheme ().equalsIgnoreCase (prefix))
            {
                schemeIndex = i;
                break;
            }
        }
        if (schemeIndex == UNKNOWN_SCHEME)
        {
            throw new MalformedURLException ("Unknown scheme: "+uriString);
        }
        // Skips "scheme:", so "https:" gives index 6. A case-insensitive match has the same length
        // as the table entry.
        processingIndex = SCHEMES[schemeIndex].length ()+1;// consume

        /*
         * Check for "//" structure per scheme requirements.
         */
        if (lowerURI.substring (processingIndex).startsWith ("//"))
        {
            processingIndex += 2;
            hasSlashes = true;
        }

        /*
         * Check for mailto user, and strip it from the string.
         */
        if (schemeIndex == MAILTO_SCHEME)
        {
            // For "mailto:joe@host" the user is "joe" and processing resumes at "host". An address
            // with no '@' is rejected.
            int endUser = lowerURI.substring (processingIndex).indexOf ("@");

            if (endUser < 0)
            {
                throw new MalformedURLException ("mailto without @");
            }
            user = this.uriString.substring (processingIndex, processingIndex+
                                             endUser);
            processingIndex += endUser+1;// consume "user@"
        }

        /*
         * Build the normalized string result, with slashes.
         */
        resultString.append (SCHEMES[schemeIndex]+":");
        // The slash checks come after the scheme is appended, but throwing discards the partial
        // result.
        if (HAS_SLASHES[schemeIndex] && !hasSlashes)
        {
            throw new MalformedURLException (
                "Scheme requires slashes."+uriString);
        }
        if (!HAS_SLASHES[schemeIndex] && hasSlashes)
        {
            throw new MalformedURLException (
                "Scheme should have no slashes."+uriString);
        }
        if (!user.equals (""))
        {// mailto user parsed out
            resultString.append (user+"@");
        }

        if (HAS_SLASHES[schemeIndex])
        {
            resultString.append ("//");
        }

        /*
         * Build result with host slashes, port colon, before slash.
         * See if indices : and / exist and / is greater than :
         */
        resultString.append (this.uriString.substring (processingIndex));

        // These three indices are relative to processingIndex, not to the whole string.
        int portIndex =
            this.uriString.substring (processingIndex).indexOf (":");
        int portEnd =
            this.uriString.substring (processingIndex).indexOf ("/");
        int queryIndex =
            this.uriString.substring (processingIndex).indexOf ("?");
        // "host?query" or "host:port?query": the query stays in the arguments
        boolean queryEnds = queryIndex > 0 && (portEnd < 0 || queryIndex < portEnd);

        // A '?' before any '/' ends the host or port, and the '?' is left for the arguments.
        if (queryEnds)
        {
            portEnd = queryIndex;
        }

        if (portIndex == 0)
        {
            throw new MalformedURLException ("zero-length host part");
        }

        // If : exists and is before the first / or no / exists, we have port
        if (portIndex > 0 && (portEnd > 0 && portIndex < portEnd || portEnd < 0))
        {
            host = this.uriString.substring (processingIndex, processingIndex+
                                             portIndex);

            if (portEnd < 0)
            {
                port = this.uriString.substring (processingIndex+portIndex+1);
                // With no '/' or '?' after the colon, the rest is all port and the arguments stay
                // empty.
                processingIndex = this.uriString.length ();// consume rest
            }
            else
            {
                port = this.uriString.substring (processingIndex+portIndex+1,
                                                 processingIndex+portEnd);
                // A '/' is consumed but a '?' is not, so arguments never begin with the separating
                // slash but do keep a leading '?'.
                processingIndex += queryEnds ? portEnd : portEnd+1;// consume "host:port/"
            }

            try
            {
                portNumber = Integer.parseInt (port);
            }
            catch (NumberFormatException ex)
            {
                throw new MalformedURLException (
                    "non-integer port number: "+port);
            }

            // Values 0 to 65535 pass. A negative number parses and is rejected here.
            if (portNumber < 0 || portNumber > MAXIMUM_PORT)
            {
                throw new MalformedURLException (
                    "port number "+portNumber+" not in 0-"+MAXIMUM_PORT);
            }
        }
        else    // We have no port, check for host only specified
        {

            /*
             * Get and format the host name string.
             */
            int hostEnd = portEnd;

            if (hostEnd < 0)
            {
                // Without a port, portNumber stays -1 and port stays "".
                host = this.uriString.substring (processingIndex);
                processingIndex = this.uriString.length ();// all host
            }
            else
            {
                host = this.uriString.substring (processingIndex,
                                                 processingIndex+hostEnd);
                processingIndex += queryEnds ? hostEnd : hostEnd+1;// consume "host/"
            }
        }

        arguments = this.uriString.substring (processingIndex);// rest
    }// uriString processing

    /**
     * Get the arguments string
     * @return the arguments string (may or may not start with slash, may or may not be complete).
     */
    public String getArguments ()
    {
        return arguments;
    }

    /**
     * Get the host value.
     * @return the host value.
     */
    public String getHost ()
    {
        return host;
    }

    /**
     * Is this host name valid?<br>
     * A host may be any string with length > 0 that a {@link java.net.InetAddress} can find an address for. The name may need not exist at the network level and may be something as simple as "foo". If no name field or a zero-length name, it is invalid but may still be usable.<br>
     * This method uses InetAddress.getByName to do a network request to a Domain Name Server to determine match. If the name is not in DNS it is probably wrong.<br>
     * Multiple tests on this host are OK and will not result in multiple DNS requests. The request will be done once and the result cached.
     * @return true - the host exists on the network; false - the host was not found on the network
     */
    public boolean isHostValid ()
    {
        if (!hostValidTested)
        {
            // An empty host is cached as invalid without any lookup.
            if (host != null && !host.equals (""))
            {
                try
                {
                    // This may block on a DNS lookup. Only whether an address was found is kept.
                    InetAddress.getByName (host);
                    hostValid = true;
                }
                catch (UnknownHostException ex)
                {
                    hostValid = false;
                }
            }
            hostValidTested = true;
        }

        return hostValid;
    }

    /**
     * Get the port number as a String
     * @return the port number from the port field
     */
    public String getPort ()
    {
        return port;
    }

    /**
     * Get the port number as an integer.
     * Note that -1 is the value when no port is specified and that no default is defined for any result, including -1.
     * @return the port number
     */
    public int getPortNumber ()
    {
        return portNumber;
    }

    /**
     * Get the scheme token.
     * @return the SCHEMES[] string value -- not the index.
     */
    public String getScheme ()
    {
        if (schemeIndex < 0)
        {
            return "UNKNOWN_SCHEME";
        }
        return SCHEMES[schemeIndex];
    }

    /**
     * Get the scheme index.
     * @return the SCHEMES[] integer value -- not the string.
     */
    public int getSchemeIndex ()
    {
        return schemeIndex;
    }

    /**
     * Get the user value -- mailto only.
     * @return the user value -- mailto only.
     */
    public String getUser ()
    {
        return user;
    }

    /**
     * Get the resultString.
     * @return the normalized URI string (with slash).
     */
    @Override
    public String toString ()
    {
        // Built once in the constructor, so every call returns the same text.
        return resultString.toString ();
    }
}// VClassURI
