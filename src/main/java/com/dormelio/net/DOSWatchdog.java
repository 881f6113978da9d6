package com.dormelio.net;

import com.dormelio.util.log.LogSupport;

import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * This is a lightweight thread watchdog mechanism to use on sockets that may
 * be subject to DOS attack.  This usually means inbound connections.  The point
 * is to interrupt the thread calling a socket read if a given amount of time
 * goes by before the connection begins.  We could do this with a thread that
 * pokes threads, but that's more heavyweight than we can tolerate for every
 * socket we might be handling.  This mechanism works like this:
 *
 * <ul>
 * <li>There is a single daemon thread that watches sockets.</li>
 * <li>The poking thread polls time and then waits on a monitor until the next
 * timeout time.</li>
 * <li>If the starting thread notifies the monitor after adding an earliest
 * timeout for the case where all the other sockets were being watched, the
 * polling thread is awakened, allowing it to adjust for the new data.</li>
 * <li>The timeouts are grouped in HashSets based on the time they were
 * requested through a TreeMap keyed by start time.</li>
 * </ul>
 */
public class DOSWatchdog {
  /**
   * Internal class used for our watchdog thread.
   */
  static class WDThread extends Thread {
    /** Creates a new watchdog thread. */
    public WDThread() {
      super("DOS Watchdog Thread");
      setDaemon(true);
    }

    @Override
    public void run() {
      while (true) {
        long now = System.currentTimeMillis();
        HashSet<DOSWatchdog> slot = null;
        synchronized (lock) {
          try {
            if (byTime.isEmpty()) {
              lock.wait();
            } else {
              Long start = byTime.firstKey();
              long limit = start.longValue() + timeout;
              long delay = limit - now;
              if (delay > 0) {
                lock.wait(delay);
              } else {
                slot = byTime.remove(start);
                if (slot != null) {
                  count -= slot.size();
                }
              }
            }
          } catch (InterruptedException ix) {
            // This should never happen unless something's interrupting us
            // in error...
            LogSupport.exception(this, "run", ix, true,
              "Unexpected interrupted exception in DOS timeout thread.");
          } // end try
        } // end sync

        if (slot != null) {
          Iterator<DOSWatchdog> iter = slot.iterator();
          while (iter.hasNext()) {
            DOSWatchdog dog = iter.next();
            try {
              dog.sic();
            } catch (Throwable t) {
              LogSupport.exception(this, "run", t, true,
                "Exception in DOS timeout of connection.");
            }
          } // end the while
        } // end if
      } // end while
    } // end run
  } // end class WDThread

  private static Object lock = new Object();
  private static TreeMap<Long, HashSet<DOSWatchdog>> byTime = new TreeMap<>();
  private static WDThread watchdog = null;
  private static long timeout = NetTuning.DOSTimeoutMax.getIntValue();
  private static int count = 0;

  // Only one of these should be created for a given socket, which happens
  // when the DOSWatchdog is created per connection.
  private final Thread watchedThread = Thread.currentThread();
  private final long startTime = System.currentTimeMillis();

  /**
   * Creates a new watchdog for this thread's participation in this connection.
   */
  public DOSWatchdog() {
    insert();
  }

  /** May be called to stop the watchdog timer from expiring on this socket. */
  public void leash() {
    remove();
  }

  /** Internal routine used by the watchdog thread to interrupt connection. */
  private void sic() {
    // This is it... just sic 'em...
    watchedThread.interrupt();
  }

  /** Inserts this thread/socket setting into the TreeMap. */
  private void insert() {
    synchronized (lock) {
      HashSet<DOSWatchdog> slot = byTime.get(startTime);
      if (slot == null) {
        slot = new HashSet<>();
        byTime.put(startTime, slot);
      }
      // Always add to slot...
      slot.add(this);
      count++;
      updateTimeout(count == 1);
    }
  }

  /** Removes this thread/socket setting from the TreeMap. */
  private void remove() {
    synchronized (lock) {
      boolean update = false;
      HashSet<DOSWatchdog> slot = byTime.get(startTime);
      if (slot != null) {
        // Remove from slot...
        update = slot.remove(this);
        if (slot.isEmpty()) {
          byTime.remove(Long.valueOf(startTime));
        }
      }
      if (update) {
        count--;
        updateTimeout(count == 0);
      }
    }
  }

  /** This adjusts our timeout as our connection load goes up and down. */
  private static void updateTimeout(boolean force) {
    if (watchdog == null) {
      watchdog = new WDThread();
      watchdog.start();
    }

    long computed = timeout;
    boolean update = false;
    boolean notify = force;
    int min = NetTuning.DOSTimeoutMin.getIntValue();
    int max = NetTuning.DOSTimeoutMax.getIntValue();
    int step = NetTuning.DOSTimeoutStep.getIntValue();
    int threshold = NetTuning.DOSTimeoutThreshold.getIntValue();
    int limit = NetTuning.DOSTimeoutLimit.getIntValue();
    if (count < threshold) {
      computed = max;
      update = true;
    } else {
      if (count >= limit) {
        computed = min;
        update = true;
      } else {
        // We're on a declining linear curve...
        long tRange = max - min;
        long nRange = limit - threshold;
        long n = count - threshold;
        computed = max - (n * tRange) / nRange;
        if (Math.abs(computed - timeout) >= step) {
          update = true;
        }
      }
    }

    if (update) {
      if (NetDebug.DOS_WATCHDOG.show()) {
        LogSupport.log(
          "Changing DOS watchdog timeout from " + timeout + "ms to " +
          computed + "ms with " + count + " connections.");
      }
      timeout = computed;
      notify = true;
    }

    if (notify) {
      lock.notify();
    }
  }
}
