package com.dormelio.net;

/**
 * An {@link AsyncIOListener} that ignores every completion; subclasses take the ones they want.
 */
public class AsyncIOAdapter implements AsyncIOListener {
    public void connectComplete(AsyncIORequest req) {
    }

    public void closeComplete(AsyncIORequest req) {
    }

    public void readComplete(AsyncIORequest req) {
    }

    public void writeComplete(AsyncIORequest req) {
    }
}
