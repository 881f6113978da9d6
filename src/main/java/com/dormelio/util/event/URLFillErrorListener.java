package com.dormelio.util.event;

import java.util.EventListener;

/**
 * Told of errors while a buffer is filled from a URL; it may choose what happens next with
 * {@link URLFillErrorEvent#setDisposition(int)}.
 */
public interface URLFillErrorListener extends EventListener {
    /** An error happened while filling the buffer. */
    void fillError(URLFillErrorEvent ev);
}
