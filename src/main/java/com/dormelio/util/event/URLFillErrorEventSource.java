package com.dormelio.util.event;

/**
 * A source of {@link URLFillErrorEvent}s.
 */
public interface URLFillErrorEventSource {
    /** Adds a listener. */
    void addURLFillErrorListener(URLFillErrorListener l);

    /** Removes a listener. */
    void removeURLFillErrorListener(URLFillErrorListener l);
}
