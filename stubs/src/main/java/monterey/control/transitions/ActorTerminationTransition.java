/* Stand-in for the outside control plane (no registry serves it): written from this project's callers. */
package monterey.control.transitions;

import java.util.Objects;

import monterey.actor.ActorRef;
import monterey.control.ActorManager;
import monterey.control.TransitionFailureException;
import monterey.control.VenueManager;
import monterey.venue.management.VenueId;

/** Ends an actor in its venue (unless that venue is failed or gone) and forgets it. */
public class ActorTerminationTransition extends AbstractTransition {
    private static final int MAX_ATTEMPTS = 3; // for an actor that moves between reading its venue and locking it

    private final ActorRef actorRef;

    public ActorTerminationTransition(ActorRef actorRef) {
        super("actor " + actorRef);
        this.actorRef = actorRef;
    }

    @Override protected void run() throws TransitionFailureException {
        ActorManager actor = actor(actorRef);
        for (int attempt = 1; ; attempt++) {
            // The venue lock comes before the actor's, so the venue is read first and checked again once locked.
            VenueId venueId = actor.getVenueId();
            VenueManager venue = (venueId != null) ? adapter().lookupVenueManager(venueId) : null;
            boolean done = callWithLocks(locks(venue != null ? venue.mutex() : null, actor.mutex()), () -> {
                if (!Objects.equals(venueId, actor.getVenueId())) return false;
                if (venue != null && venue.isRunning()) {
                    log.info("Terminating actor {} in venue {}", actorRef, venueId);
                    venue.getInboundControl().terminateActor(actorRef);
                } else {
                    log.info("Forgetting actor {}: its venue ({}) is failed, stopped, gone or none", actorRef, venueId);
                }
                actor.setVenueId(null);
                adapter().remove(actorRef);
                return true;
            });
            if (done) return;
            if (attempt == MAX_ATTEMPTS) throw fail("actor kept moving between venues", null);
        }
    }
}
