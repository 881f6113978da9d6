package com.dormelio.net;

/**
 * A synchronized first-in first-out queue of requests, linked through the requests themselves.
 */
public class RequestQueue {
    /** An element of a queue. */
    public interface Queueable {
        /** @return the next element */
        Queueable getNext();

        /** @param next the next element */
        void setNext(Queueable next);
    }

    private Queueable head = null;
    private Queueable tail = null;

    /**
     * Adds an element at the end.
     *
     * @param q the element
     * @return true if it became the head
     */
    public synchronized boolean add(Queueable q) {
        q.setNext(null);
        if (tail == null) {
            head = tail = q;
            return true;
        }
        tail.setNext(q);
        tail = q;
        return false;
    }

    /**
     * Removes the head.
     *
     * @return true if a new head exists
     */
    public synchronized boolean remove() {
        if (head != null) {
            Queueable next = head.getNext();
            head.setNext(null);
            head = next;
            if (head == null) {
                tail = null;
            }
        }
        return head != null;
    }

    /** @return the head, or null */
    public synchronized Queueable getHead() {
        return head;
    }

    /** @return true if the queue is empty */
    public synchronized boolean isEmpty() {
        return head == null;
    }
}
