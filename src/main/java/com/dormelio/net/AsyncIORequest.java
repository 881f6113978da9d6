package com.dormelio.net;

/**
 * An asynchronous I/O operation, handed to an {@link AsyncIOListener} when it completes.
 */
public interface AsyncIORequest {
    /**
     * Completes the request: gives the number of bytes transferred, or throws the error the operation met.
     *
     * @return the number of bytes transferred
     * @throws java.io.IOException the error the operation met
     */
    int finishRequest() throws java.io.IOException;

    /** @return the buffer of the operation */
    byte[] getBuffer();

    /** @return the offset of the operation in its buffer */
    int getOffset();

    /** @return the length asked for */
    int getLength();

    /** @return the position in the buffer up to which the operation got */
    int getCursor();

    /** @return the length still to transfer */
    int getRemaining();
}
