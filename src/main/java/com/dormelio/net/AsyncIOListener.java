package com.dormelio.net;

/**
 * Told when the asynchronous operations of an {@link AsyncEndpoint} complete; each call's request tells the
 * outcome ({@link AsyncIORequest#finishRequest()} throws the error, if any).
 */
public interface AsyncIOListener {
    /** A connect completed. */
    void connectComplete(AsyncIORequest req);

    /** A close completed. */
    void closeComplete(AsyncIORequest req);

    /** A read completed. */
    void readComplete(AsyncIORequest req);

    /** A write completed. */
    void writeComplete(AsyncIORequest req);
}
