/*
 * Holds listeners, with no nulls and no duplicates, and delivers an event by running a functor on
 * each listener in turn. Anything the functor throws goes to the ThrowableListener, and the loop
 * continues with the remaining listeners. Because the list is copy-on-write, listeners may be
 * added or removed during a fire; the loop keeps seeing the list as it was when the loop began.
 */
package com.dormelio.util.event;

import com.google.inject.Inject;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Utility class for managing listeners of a service
 */
public class ListenerRegistry<T> implements Iterable<T> {
    private final CopyOnWriteArrayList<T> listeners =
	new CopyOnWriteArrayList<T>();

    private ThrowableListener exceptionListener;

    @Inject
    public ListenerRegistry(ThrowableListener el) {
	setThrowableListener(el);
    }

    public void setThrowableListener(ThrowableListener el) {
	if (el == null) {
	    throw new IllegalArgumentException("ThrowableListener can not be null");
	}
	this.exceptionListener = el;
    }

    public ThrowableListener getThrowableListener() {
	return this.exceptionListener;
    }

    /**
     * Adds listener to listener list.
     */
    public void add(T listener) {
	if (listener == null)
	    return;

	// addIfAbsent checks by equals, so a listener added twice still gets one call per fire.
	this.listeners.addIfAbsent(listener);
    }

    /**
     * Removes listener from listener list.
     */
    public void remove(T listener) {
	if (listener == null)
	    return;

	this.listeners.remove(listener);
    }

    public void fire(FiringFunctor<T> fc) {
	for (T listener : this.listeners) {
	    try {
		fc.fire(listener);
	    } catch (Exception e) {
		this.exceptionListener.exceptionThrown(e);
	    } catch (Error e) {
		this.exceptionListener.errorThrown(e);
	    }
	}
    }

    public int size() {
	return this.listeners.size();
    }

    public Iterator<T> iterator() {
	return this.listeners.iterator();
    }
}
