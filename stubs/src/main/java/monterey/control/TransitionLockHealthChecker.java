/* Stand-in for the outside control plane (no registry serves it): written from this project's callers. */
package monterey.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Watches for transition locks held too long: warns once for each holding longer than the threshold. */
public class TransitionLockHealthChecker {
    private static final Logger LOG = LoggerFactory.getLogger(TransitionLockHealthChecker.class);

    static final long CHECK_PERIOD_MS = 5000;
    static final long HELD_TOO_LONG_MS = 60000;

    private final BrooklynAdapter adapter;
    /** Lock to the holding (its lockedSince) already warned about; used by the checker thread only. */
    private final Map<TransitionLock, Long> warned = new WeakHashMap<TransitionLock, Long>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "transition-lock-health-checker");
        thread.setDaemon(true);
        return thread;
    });

    public TransitionLockHealthChecker(BrooklynAdapter adapter) {
        this.adapter = adapter;
        executor.scheduleWithFixedDelay(this::check, CHECK_PERIOD_MS, CHECK_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    void check() {
        try {
            List<TransitionLock> locks = new ArrayList<TransitionLock>();
            locks.add(adapter.getBrokerGroupManager().mutex());
            locks.add(adapter.getVenueGroupManager().mutex());
            for (VenueManager m : adapter.lookupAllVenueManagers().values()) if (m != null) locks.add(m.mutex());
            for (BrokerManager m : adapter.lookupAllBrokerManagers().values()) if (m != null) locks.add(m.mutex());
            for (ActorManager m : adapter.lookupAllActorManagers().values()) if (m != null) locks.add(m.mutex());
            long now = System.currentTimeMillis();
            for (TransitionLock lock : locks) {
                long since = (lock != null) ? lock.getLockedSince() : 0;
                if (since != 0 && now - since > HELD_TOO_LONG_MS && !Long.valueOf(since).equals(warned.get(lock))) {
                    warned.put(lock, since);
                    LOG.warn("TransitionLockHealthChecker: {} held for {} ms (more than {} ms)", new Object[] {lock, now - since, HELD_TOO_LONG_MS});
                }
            }
        } catch (RuntimeException e) {
            // caught so that one bad look-up does not cancel the periodic check
            LOG.warn("TransitionLockHealthChecker: error checking transition locks", e);
        }
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
