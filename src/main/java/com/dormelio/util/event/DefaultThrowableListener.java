/*
 * Passes each exception or error caught from a listener to the injected logger, labelled
 * "exception" or "error" so the two kinds can be told apart.
 */
package com.dormelio.util.event;

import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

public class DefaultThrowableListener implements ThrowableListener {
    private Logger logger;

    @Inject
    public DefaultThrowableListener(Logger l) {
	logger = l;
    }

    @Override
    public void exceptionThrown(Exception e) {
	this.logger.exception(this, "exception", e, true);
    }

    @Override
    public void errorThrown(Error e) {
	this.logger.exception(this, "error", e, true);
    }

}
