package com.dormelio.net.direct;

import com.dormelio.net.AsyncConnectionHandler;
import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncServerListener;

/**
 * The handler of plain asynchronous connections: it takes any connection and hands it over as it is.
 */
public class DirectAsyncConnectionHandler extends AsyncConnectionHandler {
    public boolean isUniversal() {
        return true;
    }

    public void process(AsyncEndpoint ep, AsyncServerListener listener) {
        listener.asyncAccept(ep);
    }
}
