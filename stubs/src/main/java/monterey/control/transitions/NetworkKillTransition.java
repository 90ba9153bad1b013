/* Stand-in for the outside control plane (no registry serves it): written from this project's callers. */
package monterey.control.transitions;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import monterey.actor.ActorRef;
import monterey.control.TransitionFailureException;

/** Ends every actor, each by an ActorTerminationTransition on the adapter's executor. */
public class NetworkKillTransition extends AbstractTransition {
    public NetworkKillTransition() {
        super("all actors");
    }

    @Override protected void run() throws TransitionFailureException {
        Map<ActorRef, Future<?>> tasks = new LinkedHashMap<ActorRef, Future<?>>();
        for (ActorRef actorRef : adapter().lookupAllActorManagers().keySet()) {
            AbstractTransition termination = new ActorTerminationTransition(actorRef);
            tasks.put(actorRef, adapter().getExecutor().submit(() -> { runNested(termination); return null; }));
        }
        log.info("Killing network: terminating {} actor(s)", tasks.size());
        Throwable firstFailure = null;
        int failures = 0;
        for (Map.Entry<ActorRef, Future<?>> e : tasks.entrySet()) {
            try {
                e.getValue().get();
            } catch (ExecutionException ex) {
                log.warn("Could not terminate actor " + e.getKey(), ex.getCause());
                if (failures++ == 0) firstFailure = ex.getCause();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw fail("interrupted waiting for the actors to terminate", ex);
            }
        }
        if (failures > 0) throw fail(failures + " of " + tasks.size() + " actor(s) could not be terminated", firstFailure);
    }
}
