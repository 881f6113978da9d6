package com.dormelio.util.event;

import java.util.EventListener;

/**
 * Follows a buffer being filled from a download.
 */
public interface BufferFillListener extends EventListener {
    /** A chunk of data was written to the buffer. */
    void onBufferWrite(BufferFillEvent ev);

    /** The buffer was reset: the download restarted, or a restart failed. */
    void onBufferReset(BufferFillEvent ev);

    /** The buffer is complete. */
    void onBufferDone(BufferFillEvent ev);
}
