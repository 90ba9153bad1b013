/* Stand-in for the outside control plane (no registry serves it): written from this project's callers. */
package monterey.control.transitions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import monterey.actor.ActorRef;
import monterey.control.ActorManager;
import monterey.control.BrooklynAdapter;
import monterey.control.TransitionFailureException;
import monterey.control.TransitionLock;
import monterey.control.VenueManager;
import monterey.venue.management.VenueId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** One change of the network. Locks are taken in this order, against deadlocks: broker group, venue group, venues (by id), actor. */
public abstract class AbstractTransition {
    static final long LOCK_TIMEOUT_MS = 30000;

    protected final Logger log = LoggerFactory.getLogger(getClass());
    private final String description;
    private BrooklynAdapter adapter;

    protected AbstractTransition(String description) { this.description = description; }

    public void setBrooklynAdapter(BrooklynAdapter adapter) { this.adapter = adapter; }

    protected BrooklynAdapter adapter() { return adapter; }

    /** Runs the transition; any RuntimeException (a venue command, a policy choice) becomes a TransitionFailureException. */
    public final void execute() throws TransitionFailureException {
        if (adapter == null) throw fail("no BrooklynAdapter set", null);
        log.debug("Executing {}", this);
        try {
            run();
        } catch (RuntimeException e) {
            throw fail("failed: " + e, e);
        }
        log.debug("Executed {}", this);
    }

    protected abstract void run() throws TransitionFailureException;

    protected interface Action { void run() throws TransitionFailureException; }

    protected interface Body<T> { T call() throws TransitionFailureException; }

    protected void withLocks(List<TransitionLock> locks, Action action) throws TransitionFailureException {
        callWithLocks(locks, () -> { action.run(); return null; });
    }

    /** Calls body holding all the locks, taken in list order (each within LOCK_TIMEOUT_MS) and released in reverse. */
    protected <T> T callWithLocks(List<TransitionLock> locks, Body<T> body) throws TransitionFailureException {
        Deque<TransitionLock> held = new ArrayDeque<TransitionLock>();
        try {
            for (TransitionLock lock : locks) {
                if (!lock.tryLock(LOCK_TIMEOUT_MS)) throw fail("could not take " + lock + " within " + LOCK_TIMEOUT_MS + " ms", null);
                held.push(lock);
            }
            return body.call();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw fail("interrupted waiting for " + locks, e);
        } catch (RuntimeException e) {
            throw fail("failed holding " + held + ": " + e, e);
        } finally {
            while (!held.isEmpty()) held.pop().unlock();
        }
    }

    /** The non-null locks, in the order given. */
    protected static List<TransitionLock> locks(TransitionLock... locks) {
        List<TransitionLock> result = new ArrayList<TransitionLock>();
        for (TransitionLock lock : locks) if (lock != null) result.add(lock);
        return result;
    }

    protected VenueManager venue(VenueId venueId) throws TransitionFailureException {
        return found(adapter.lookupVenueManager(venueId), "unknown venue " + venueId);
    }

    protected ActorManager actor(ActorRef actorRef) throws TransitionFailureException {
        return found(adapter.lookupActorManager(actorRef), "unknown actor " + actorRef);
    }

    private <T> T found(T manager, String otherwise) throws TransitionFailureException {
        if (manager == null) throw fail(otherwise, null);
        return manager;
    }

    /** Runs another transition on this thread, with the same adapter; the locks are re-entrant. */
    protected void runNested(AbstractTransition transition) throws TransitionFailureException {
        transition.setBrooklynAdapter(adapter);
        transition.execute();
    }

    protected TransitionFailureException fail(String message, Throwable cause) {
        return new TransitionFailureException(this + ": " + message, cause);
    }

    @Override public String toString() { return getClass().getSimpleName() + "(" + description + ")"; }
}
