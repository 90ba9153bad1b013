/* Stand-in for the outside control plane (no registry serves it): written from this project's callers. */
package monterey.control;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** Held by a transition while it changes its owner (a venue, broker, actor or group); re-entrant. */
public class TransitionLock {
    private final Object owner;
    private final ReentrantLock lock = new ReentrantLock();
    private volatile long lockedSince;

    public TransitionLock(Object owner) {
        this.owner = owner;
    }

    public Object getOwner() {
        return owner;
    }

    public boolean tryLock(long timeoutMillis) throws InterruptedException {
        if (!lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS)) return false;
        if (lock.getHoldCount() == 1) lockedSince = System.currentTimeMillis();
        return true;
    }

    public void unlock() {
        if (lock.getHoldCount() == 1) lockedSince = 0;
        lock.unlock();
    }

    /** When the current holder took the lock, in ms since the epoch; 0 when free. */
    public long getLockedSince() {
        return lockedSince;
    }

    @Override public String toString() {
        return "TransitionLock(" + owner + ")";
    }
}
