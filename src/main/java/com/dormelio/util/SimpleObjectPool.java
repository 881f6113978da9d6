package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

import java.util.Iterator;

/**
 * The <code>SimpleObjectPool</code> class provides a simple set of object pools and associated
 * pool scavenging facilities for optimizing garbage collection.
 * 
 * @see com.dormelio.util.ObjectPool
 * @see com.dormelio.util.PooledObject
 */
public class SimpleObjectPool extends ObjectPool {

    /** Pool container */
    private ChainHead head = null;

    /** Type of pooled class */
    private Class type = null;

    /** Time between scavenge cycles in msec */
    private long interval;

    /** Time of last allocation */
    private long lastAllocateTime = 0;

    /** Number of allocation collisions */
    public int collisions = 0;

    /** Activity flag for this pool. */
    private volatile boolean active = false;

    /** Flag to indicate that a scavenge is scheduled. */
    private volatile boolean scavengeScheduled = false;

    /** The scavenger timer. */
    private LightweightTimer scavenger = new LightweightTimer(new Runnable() {
        // The scavenger keeps rescheduling itself while scavenge() reports work. Otherwise it
        // clears the flag so that the next alloc or free starts it again.
        public void run() {
            if (scavenge())
                scavenger.scheduleIn(interval);
            else
                scavengeScheduled = false;
        }
    });

    /**
     * Construct an object pool for the given class.
     * 
     * @param cls
     *            type of class to pool
     */
    public SimpleObjectPool(Class cls) {
        this(cls, UtilTuning.ObjectPoolScavengeInterval.getIntValue());
    }

    /**
     * Construct an object pool for the given class and scavenge interval.
     * 
     * @param cls
     *            type of class to pool
     * @param scavenge
     *            time interval between scavenge cycles in msec
     */
    public SimpleObjectPool(Class cls, long scavenge) {
        // Classes that do not implement PooledObject are rejected before checkClass runs.
        if (!PooledObject.class.isAssignableFrom(cls))
            throw new IllegalArgumentException("Class " + cls.getName()
                    + " does not implement PooledObject.");

        head = ChainHead.getInstance();
        interval = scavenge;

        type = checkClass(cls);
    }

    /**
     * Construct an object pool for the given class, scavenge cycle, and hash size.
     * 
     * @param cls
     *            type of class to pool
     * @param scavenge
     *            time between scavenge cycles in msec
     * @param size
     *            hash table size
     */
    public SimpleObjectPool(Class cls, long scavenge, int size) {
        head = ChainHead.getInstance(size);
        interval = scavenge;

        type = checkClass(cls);
    }

    /**
     * Allocate one object of type from pool.
     * 
     * @return allocated object, or null on failure
     */
    @Override
    public PooledObject alloc() {
        PooledObject obj = null;

        active = true;

        obj = head.remove();

        if (obj == null) {
            try {
                // This needs an accessible no-argument constructor. Any failure is logged and
                // yields null instead of an exception.
                obj = (PooledObject) type.newInstance();
                obj.poPool = this;

                // Only freshly constructed objects update this time; objects reused from the chain
                // do not.
                lastAllocateTime = System.currentTimeMillis();
            } catch (Throwable t) {
                LogSupport.exception(this, "alloc", t, true, " while allocating "
                        + type.getName());

                return (null);
            }
        }

        // A timer is started only when none is pending.
        if (!scavengeScheduled) {
            scavengeScheduled = true;
            scavenger.scheduleIn(interval);
        }

        synchronized (obj) {
            // Only objects marked disposed may be handed out. A new instance passes this check
            // only if it starts out marked disposed.
            if (!obj.poDisposed)
                throw new RuntimeException("Allocate of undisposed object!!!");

            obj.poNext = null;
            obj.poDisposed = false;
            // The generation increases on every allocation, so each reuse of an object has a
            // distinct value.
            obj.poGeneration++;
            // Clearing the stale mark restarts the scavenger's two-pass aging for this object.
            obj.poStale = false;
            obj.poInit();
        }

        return (obj);
    }

    /**
     * Free an allocated object back into the pool.
     * 
     * @param obj
     *            object to free
     */
    @Override
    public void free(PooledObject obj) {
        active = true;

        synchronized (obj) {
            // Checking and setting the flag under the object's lock makes a second free of the
            // same object throw.
            if (obj.poDisposed)
                throw new RuntimeException("Dispose of already disposed object!!!");

            obj.poDisposed = true;
        }

        // The object is marked disposed before it goes back in the chain, so alloc's check passes
        // when it is taken out again.
        head.insert(obj);

        if (!scavengeScheduled) {
            scavengeScheduled = true;
            scavenger.scheduleIn(interval);
        }
    }

    /**
     * Remove stale entries from pool.
     * 
     * @return true to reschedule scavenge cycle
     */
    boolean scavenge() {
        boolean reschedule = active;
        int nScavenged = 0;

        // Scavenging is skipped while a new object was constructed within the last interval. For
        // example, with interval 60000 and a construction 10 s ago, the pass returns true and runs
        // again later.
        if (System.currentTimeMillis() - interval < lastAllocateTime)
            return (true);

        if (UtilDebug.OBJECT_POOL.show())
            LogSupport.message(this, "scavenge", "Scavenging " + type.getName() + " in pool "
                    + this + "...");

        synchronized (head) {
            Iterator i = head.beginScavenge();

            while (i.hasNext()) {
                PooledObject po = (PooledObject) i.next();

                // An entry survives one pass and is removed on the next. Once a stale entry is
                // found, every entry after it is removed without checking its flag.
                if (po.poStale) {
                    i.remove();
                    nScavenged++;

                    while (i.hasNext()) {
                        i.next();
                        i.remove();
                        nScavenged++;
                    }
                } else {
                    // Entries marked stale here force another pass, so they are removed next time
                    // unless alloc takes them first.
                    po.poStale = true;
                    reschedule = true;
                }
            }

            head.endScavenge();
        }

        // After this reset, the next pass reschedules only if alloc or free runs in the meantime
        // or unremoved entries remain.
        active = false;

        if (UtilDebug.OBJECT_POOL.show())
            LogSupport.message(this, "scavenge", "Scavenge complete - " + nScavenged
                    + " items removed, " + (reschedule ? "rescheduling" : "idle"));

        return (reschedule);
    }
}
