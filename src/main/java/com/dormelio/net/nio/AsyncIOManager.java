package com.dormelio.net.nio;

import com.dormelio.net.NetTuning;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Owns the selector thread of the NIO asynchronous I/O: it runs the queued {@link IOStateAction}s (interest
 * changes) on the selector thread, hands ready channels to their {@link AsyncIOState}s, and checks request
 * time-outs every NetTuning.AsyncIOTimeoutCheckInterval. Work off the selector thread runs in a pool of
 * NetTuning.AsyncIODispatchPoolSize threads with a queue of NetTuning.AsyncIODispatchQueueSize tasks.
 */
public class AsyncIOManager implements Runnable
{
    private static AsyncIOManager instance = null;
    private static boolean failed = false;

    /** The selector of all asynchronous channels. */
    final Selector selector;

    /** The selector thread. */
    final Thread thread;

    private final ThreadPoolExecutor pool;
    private final long checkInterval = NetTuning.AsyncIOTimeoutCheckInterval.getIntValue();
    private IOStateAction runHead = null;
    private IOStateAction runTail = null;

    private AsyncIOManager () throws IOException
    {
        selector = Selector.open();
        int size = NetTuning.AsyncIODispatchPoolSize.getIntValue();
        pool = new ThreadPoolExecutor (size, size, 60, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable> (NetTuning.AsyncIODispatchQueueSize.getIntValue()), r -> {
                Thread t = new WorkerThread (r, "AsyncIO dispatch");
                t.setDaemon (true);
                return t;
            }, new ThreadPoolExecutor.CallerRunsPolicy());
        pool.allowCoreThreadTimeOut (true);
        thread = new WorkerThread (this, "AsyncIOManager");
        thread.setDaemon (true);
        thread.start();
    }

    /**
     * @return true if NIO asynchronous I/O can be used
     */
    public static boolean isAvailable ()
    {
        return getInstance() != null;
    }

    /**
     * @return the manager, or null if no selector can be opened
     */
    static synchronized AsyncIOManager getInstance ()
    {
        if (instance == null && !failed) {
            try {
                instance = new AsyncIOManager();
            } catch (IOException iox) {
                LogSupport.exception (AsyncIOManager.class, "getInstance", iox, false);
                failed = true;
            }
        }
        return instance;
    }

    /**
     * Queues an action for the selector thread.
     */
    void queue (IOStateAction action)
    {
        synchronized (this) {
            action.setNext (null);
            if (runTail == null) {
                runHead = action;
            } else {
                runTail.setNext (action);
            }
            runTail = action;
        }
        action.start (selector);
    }

    /**
     * Runs a task off the selector thread.
     */
    void dispatch (Runnable task)
    {
        pool.execute (task);
    }

    public void run ()
    {
        long lastCheck = System.currentTimeMillis();
        while (true) {
            try {
                selector.select (checkInterval);

                IOStateAction action;
                synchronized (this) {
                    action = runHead;
                    runHead = runTail = null;
                }
                while (action != null) {
                    IOStateAction next = action.getNext();
                    action.execute();
                    action = next;
                }

                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    keys.remove();
                    if (key.isValid()) {
                        int ready = key.readyOps();
                        key.interestOps (key.interestOps() & ~ready); // interest is one-shot
                        ((AsyncIOState) key.attachment()).ready (ready);
                    }
                }

                long now = System.currentTimeMillis();
                if (now - lastCheck >= checkInterval) {
                    lastCheck = now;
                    for (SelectionKey key : selector.keys()) {
                        ((AsyncIOState) key.attachment()).checkTimeouts (now);
                    }
                }
            } catch (Throwable t) {
                LogSupport.exception (this, "run", t, true);
            }
        }
    }
}
