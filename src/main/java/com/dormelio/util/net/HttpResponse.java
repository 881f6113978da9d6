package com.dormelio.util.net;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An HTTP response that can be written to a stream.
 */
public interface HttpResponse
{
    /**
     * Writes the status line and the headers, up to and including the blank line.
     *
     * @param out the stream
     * @throws IOException if writing fails
     */
    void send(DataOutputStream out) throws IOException;
}
