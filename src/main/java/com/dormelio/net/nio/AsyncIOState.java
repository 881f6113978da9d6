package com.dormelio.net.nio;

import com.dormelio.util.ObjectPool;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * The selector registration of one channel. Interest in an operation is one-shot: {@link #addOp(int)} asks for
 * the next readiness, which runs the matching procedure off the selector thread.
 */
public class AsyncIOState
{
    /** Adds interest in operations, on the selector thread. */
    public static class InterestAction extends IOStateAction
    {
        AsyncIOState state;
        int op;

        public void execute ()
        {
            try {
                state.apply (op);
            } finally {
                state = null;
                dispose();
            }
        }
    }

    /** Holds the thread that queues it until the selector thread has run it. */
    public static class ReleaseAction extends IOStateAction
    {
        public void execute ()
        {
            resume();
        }

        protected void start (Selector selector)
        {
            suspend (selector);
        }
    }

    private static final ObjectPool actions = ObjectPool.getInstance (InterestAction.class);
    private static final ObjectPool releases = ObjectPool.getInstance (ReleaseAction.class);

    private final SelectableChannel channel;
    private final AsyncIOManager manager;
    private volatile SelectionKey key = null;

    /**
     * @param chnl the channel, in non-blocking mode
     * @throws IOException if no asynchronous I/O manager is available
     */
    public AsyncIOState (SelectableChannel chnl) throws IOException
    {
        manager = AsyncIOManager.getInstance();
        if (manager == null) {
            throw new IOException ("no AsyncIO manager available.");
        }
        channel = chnl;
    }

    /**
     * Asks for the next readiness of an operation.
     *
     * @param op a SelectionKey.OP_ value
     */
    public void addOp (int op)
    {
        InterestAction action = (InterestAction) actions.alloc();
        action.state = this;
        action.op = op;
        manager.queue (action);
    }

    /** On the selector thread: registers the channel or adds to its interest. */
    private void apply (int op)
    {
        try {
            if (key == null) {
                key = channel.register (manager.selector, op, this);
            } else {
                key.interestOps (key.interestOps() | op);
            }
        } catch (ClosedChannelException | CancelledKeyException ex) {
            // closed meanwhile
        }
    }

    /**
     * Runs a task off the selector thread.
     *
     * @param task the task
     */
    public void run (Runnable task)
    {
        manager.dispatch (task);
    }

    /** On the selector thread: runs the procedures of the ready operations. */
    void ready (int ops)
    {
        run (ops, SelectionKey.OP_ACCEPT, getAcceptProc());
        run (ops, SelectionKey.OP_CONNECT, getConnectProc());
        run (ops, SelectionKey.OP_READ, getReadProc());
        run (ops, SelectionKey.OP_WRITE, getWriteProc());
    }

    private void run (int ops, int op, Runnable proc)
    {
        if ((ops & op) != 0 && proc != null) {
            run (proc);
        }
    }

    /** @return what to run when a connection can be accepted */
    public Runnable getAcceptProc ()
    {
        return null;
    }

    /** @return what to run when a connection attempt has finished */
    public Runnable getConnectProc ()
    {
        return null;
    }

    /** @return what to run when the channel can be read */
    public Runnable getReadProc ()
    {
        return null;
    }

    /** @return what to run when the channel can be written */
    public Runnable getWriteProc ()
    {
        return null;
    }

    /**
     * On the selector thread, every time-out check interval: fails the requests whose time is up.
     *
     * @param now the current time
     */
    protected void checkTimeouts (long now)
    {
    }

    /**
     * Ends the registration. Off the selector thread, this returns once the selector has let go of the channel
     * (a cancelled key is deregistered by the selector's next selection).
     */
    public void close ()
    {
        SelectionKey k = key;
        if (k != null) {
            k.cancel();
            if (Thread.currentThread() != manager.thread) {
                IOStateAction release = (IOStateAction) releases.alloc();
                manager.queue (release);
                release.dispose();
            }
        }
    }
}
