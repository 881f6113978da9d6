package com.dormelio.net;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Carries out the operations of asynchronous requests for an endpoint ({@link AsyncIORequestImpl#execute()}).
 */
public interface AsyncIOHandler {
    /** Connects; true if connected now, false if the connection completes later. */
    boolean actualConnect(AsyncIORequestImpl req, InetAddress address, int port) throws IOException;

    /** Closes; true if closed now. */
    boolean actualClose(AsyncIORequestImpl req) throws IOException;

    /** Reads; the number of bytes read now, 0 if none are there yet. */
    int actualRead(AsyncIORequestImpl req, byte[] buf, int off, int len) throws IOException;

    /** Writes; the number of bytes written now, 0 if none could be. */
    int actualWrite(AsyncIORequestImpl req, byte[] buf, int off, int len) throws IOException;
}
