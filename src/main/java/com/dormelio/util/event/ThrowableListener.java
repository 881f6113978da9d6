/*
 * Failure sink for listener dispatch; Guice defaults it to DefaultThrowableListener.
 */
package com.dormelio.util.event;

import com.google.inject.ImplementedBy;

@ImplementedBy(DefaultThrowableListener.class)
public interface ThrowableListener {

    void exceptionThrown(Exception e);

    void errorThrown(Error e);
}
