/*
 * Event-delivery callback that a registry calls once per registered listener.
 */
package com.dormelio.util.event;

public interface FiringFunctor<T> {
    void fire(T l);
}
