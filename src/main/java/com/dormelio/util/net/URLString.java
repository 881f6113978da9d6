package com.dormelio.util.net;

import com.dormelio.util.log.LogSupport;

import java.net.MalformedURLException;
import java.util.Locale;

/**
 * Simple container for the fields of a URL string.
 *
 */
public class URLString
{
    /**
     * These defaults stay for the no-argument constructor. Port -1 means none and is left out of
     * toString.
     */
    String proto = "http";
    String host = "localhost";
    int port = -1;
    String path = null;

    /**
     * Create instance of URLString.  Default parameters:<br>
     * <ul>
     * <li>proto="http"
     * <li>host="localhost"
     * <li>port=-1
     * <li>path=null
     * </ul>
     */
    public URLString ()
    {
        // Empty
    }

    /**
     * Create instance of URLString parsing given string.
     *
     * @param str the input string
     *
     * @exception MalformedURLException if string parsing fails
     */
    public URLString (String str) throws MalformedURLException
    {
        // A null string throws NullPointerException. The first "://" ends the protocol, and only
        // text after it is searched for ':', '/' and '?'.
        int ndx = str.indexOf ("://");

        if (ndx < 0)
        {
            throw new MalformedURLException (
                "No protocol specified in URL '"+str+"'");
        }

        // Locale.ENGLISH keeps the lower-casing independent of the default locale, so the protocol
        // comparisons below are stable.
        String tmpProto = str.substring (0, ndx).toLowerCase(Locale.ENGLISH);
        String tmpHost;
        String tmpPort;
        String tmpPath;

        ndx += 3; // Move beyond ://

        int cndx = str.indexOf (':', ndx);
        int sndx = str.indexOf ('/', ndx);
        int end = str.indexOf ('?', ndx);

        if ((sndx < 0) && (end >= 0))
        {
            sndx = end;
        }

        if ((cndx < 0) && (sndx < 0))
        {
            tmpHost = str.substring (ndx).trim ();
            tmpPort = null;
            tmpPath = null;
        }
        else if (cndx < 0)
        {
            tmpHost = str.substring (ndx, sndx).trim ();
            tmpPort = null;
            tmpPath = str.substring (sndx).trim ();
        }
        else if (sndx < 0)
        {
            tmpHost = str.substring (ndx, cndx).trim ();
            tmpPort = str.substring (cndx+1).trim ();
            tmpPath = null;
        }
        else if (sndx < cndx)
        {
            tmpHost = str.substring (ndx, sndx).trim ();
            tmpPort = null;
            tmpPath = str.substring (sndx).trim ();
        }
        else
        {
            tmpHost = str.substring (ndx, cndx).trim ();
            tmpPort = str.substring (cndx+1, sndx).trim ();
            tmpPath = str.substring (sndx).trim ();
        }

        if (tmpHost.equals ("") &&
            (!tmpProto.equals("file")) &&
            (!tmpProto.equals("agenda")))
        {
            throw new MalformedURLException (
                "Empty host name not allowed '"+str+"'");
        }
        if ((tmpPort != null) && (tmpPort.equals ("")) &&
            (!tmpProto.equals("file")))
        {
            throw new MalformedURLException (
                "Empty port specification not allowed '"+str+"'");
        }
        if (tmpPort != null)
        {
            try
            {
                // port is written before the range check, but any failure throws, so no partly
                // built instance escapes.
                port = Integer.parseInt (tmpPort);
            }
            catch (Throwable err)
            {
                LogSupport.message (this, "<init>",
                    "Error parsing URL: '"+str+"'\n  "+err);
                throw new MalformedURLException (
                                                 "Invalid port specification: "+tmpPort);
            }
            // The accepted range is 1 to 65535. setPort applies no such check.
            if ((port < 1) || (port > 0xffff))
            {
                throw new MalformedURLException (
                    "Port '"+port+"' out of range 1-65535");
            }
        }

        // Fields are set only after every check passes. The path is stored as parsed, without the
        // slash handling of setPath.
        host = tmpHost;
        proto = tmpProto;
        path = tmpPath;
    }

    /**
     * Create instance of URLString with given field values.
     *
     * @param proto the protocol portion of the URL
     * @param host the host portion of the URL
     * @param port the port portion of the URL
     * @param path the path portion of the URL
     */
    public URLString (String proto, String host, int port, String path)
    {
        setProtocol (proto);
        setHost (host);
        setPort (port);
        setPath (path);
    }

    /**
     * Set the protocol portion of this URL.
     *
     * @param proto the protocol portion of the URL
     */
    public void setProtocol (String proto)
    {
        this.proto = proto.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Get the protocol portion of this URL.
     *
     * @return the protocol portion.
     */
    public String getProtocol ()
    {
        return proto;
    }

    /**
     * Set the host portion of this URL.
     *
     * @param host the host portion of the URL
     */
    public void setHost (String host)
    {
        this.host = host;
    }

    /**
     * Get the host portion of this URL.
     *
     * @return the host portion.
     */
    public String getHost ()
    {
        return host;
    }

    /**
     * Set the port portion of this URL.
     *
     * @param port the port portion of the URL
     */
    public void setPort (int port)
    {
        this.port = port;
    }

    /**
     * Get the port portion of this URL.
     *
     * @return the port portion.
     */
    public int getPort ()
    {
        return port;
    }

    /**
     * Set the path portion of this URL.
     *
     * @param path the path portion of the URL
     */
    public void setPath (String path)
    {
        // null keeps the path absent. "" becomes "/" and "a/b" becomes "/a/b".
        if (path != null)
        {
            if (path.length () == 0)
            {
                this.path = "/";
            }
            else
            {
                if (path.charAt (0) == '/')
                {
                    this.path = path;
                }
                else
                {
                    this.path = "/"+path;
                }
            }
        }
        else
        {
            this.path = null;
        }
    }

    /**
     * Get the path portion of this URL.
     *
     * @return the path portion.
     */
    public String getPath ()
    {
        return path;
    }

    /**
     * Get the name parsed from the end of the path.
     *
     * @return name field.
     */
    public String getName ()
    {
        if (path == null)
        {
            return null;
        }

        // Only the leading character is removed: "/a/b" gives "a/b", and "/" gives null.
        return (path.length () < 2) ? null : path.substring (1);
    }

    // Javadoc inherited
    @Override
    public String toString ()
    {
        StringBuffer buf = new StringBuffer (proto);

        buf.append ("://");
        buf.append (host);
        // Ports of 0 and below are omitted, so such instances print the same as one with no port.
        if (port > 0)
        {
            buf.append (":");
            buf.append (port);
        }
        if (path != null)
        {
            buf.append (path);
        }

        return buf.toString ();
    }

    // Javadoc inherited
    @Override
    public boolean equals (Object obj)
    {
        try
        {
            // Comparison uses toString, as hashCode does. A non-URLString fails the cast and null
            // fails on other.toString(); both are caught and give false.
            URLString other = (URLString)obj;

            return toString ().equals (other.toString ());
        }
        catch (Throwable err)
        {
        }

        return false;
    }

    // Javadoc inherited
    @Override
    public int hashCode ()
    {
        return toString ().hashCode ();
    }
}
