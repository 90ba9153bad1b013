/* Stand-in for the outside control plane (no registry serves it): written from this project's callers. */
package monterey.control.transitions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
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
        Collection<ActorRef> actorRefs = adapter().lookupAllActorManagers().keySet();
        log.info("Killing network: terminating {} actor(s)", actorRefs.size());
        Map<ActorRef, Future<?>> tasks = new LinkedHashMap<ActorRef, Future<?>>();
        for (ActorRef actorRef : actorRefs) {
            AbstractTransition termination = new ActorTerminationTransition(actorRef);
            tasks.put(actorRef, adapter().getExecutor().submit(() -> { runNested(termination); return null; }));
        }
        List<Throwable> failures = new ArrayList<Throwable>();
        for (Map.Entry<ActorRef, Future<?>> e : tasks.entrySet()) {
            try {
                e.getValue().get();
            } catch (ExecutionException ex) {
                log.warn("Could not terminate actor " + e.getKey(), ex.getCause());
                failures.add(ex.getCause());
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw fail("interrupted waiting for the actors to terminate", ex);
            }
        }
        if (!failures.isEmpty()) throw fail(failures.size() + " of " + tasks.size() + " actor(s) could not be terminated", failures.get(0));
    }
}
