package com.dormelio.net.nio;

import com.dormelio.util.PooledObject;

import java.nio.channels.Selector;

/**
 * Base class for actions that are to be initiated by an IOState object.
 * 
 */
public abstract class IOStateAction extends PooledObject
{
    /** done flag for suspend/resume */
    private boolean done = false;
    
    /* (non-Javadoc)
     * @see com.dormelio.util.PooledObject#poCleanup()
     */
    public void poCleanup()
    {
        // Reset so a reused action can suspend again. Otherwise suspend() would return at once.
        done = false;
    }
    
    /**
     * Get the next action in the run queue.  The next-reference is reused for
     * the run queue once this action has been started.
     *
     * @return  next action in run queue
     */
    public IOStateAction getNext ()
    {
        // Shares the pool's link field, so an action must not be in the pool and a run queue at
        // the same time.
        return (IOStateAction)poNext;
    }

    /**
     * Set the next action in the run queue.
     */
    public void setNext (IOStateAction nxt)
    {
        poNext = nxt;
    }
    
    /**
     * Action method.  This will implement the desired action in a subclass.
     */
    public abstract void execute ();
    
    /**
     * Wake up the specified selector so that the action gets started.
     *
     * @param   selector selector to wake up
     */
    protected void start (Selector selector)
    {
        selector.wakeup();
    }
    
    /**
     * Wake up the specified selector and block the executing thread until
     * resume() is called. Failure to call resume() will cause a hung
     * thread.
     *
     * @param   selector selector of connection to be suspended
     */
    protected void suspend (Selector selector)
    {
        selector.wakeup();
        synchronized (this) {
            // Only resume() releases the thread, because interrupts are ignored. Since done is
            // checked before waiting, a resume() that comes before the wait is not lost.
            while (!done) { 
                try {
                    wait();
                } catch (InterruptedException ix) {
                    // Ignore
                }
            }
        }
    }
    
    /**
     * Resume the thread suspended by suspend().
     */
    protected void resume ()
    {
        synchronized (this) {
            done = true;
            notifyAll();
        }
    }
}
