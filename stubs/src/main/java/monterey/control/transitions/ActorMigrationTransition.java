/* Stand-in for the outside control plane (no registry serves it): written from this project's callers. */
package monterey.control.transitions;

import monterey.actor.ActorRef;
import monterey.control.ActorManager;
import monterey.control.TransitionFailureException;
import monterey.control.VenueManager;
import monterey.venue.management.VenueId;

/** Moves an actor with its state from one venue to another; if it cannot be resumed there, it is resumed back. */
public class ActorMigrationTransition extends AbstractTransition {
    private final ActorRef actorRef;
    private final VenueId fromVenueId;
    private final VenueId toVenueId;

    public ActorMigrationTransition(ActorRef actorRef, VenueId fromVenueId, VenueId toVenueId) {
        super("actor " + actorRef + " from " + fromVenueId + " to " + toVenueId);
        this.actorRef = actorRef;
        this.fromVenueId = fromVenueId;
        this.toVenueId = toVenueId;
    }

    @Override protected void run() throws TransitionFailureException {
        if (fromVenueId.equals(toVenueId)) return; // nothing to move
        ActorManager actor = actor(actorRef);
        VenueManager from = venue(fromVenueId);
        VenueManager to = venue(toVenueId);
        boolean fromFirst = fromVenueId.getId().compareTo(toVenueId.getId()) < 0;
        log.info("Migrating actor {} from {} to {}", new Object[] {actorRef, fromVenueId, toVenueId});
        withLocks(locks(fromFirst ? from.mutex() : to.mutex(), fromFirst ? to.mutex() : from.mutex(), actor.mutex()), () -> {
            if (!fromVenueId.equals(actor.getVenueId())) throw fail("actor is in venue " + actor.getVenueId() + ", not " + fromVenueId, null);
            if (!to.isRunning()) throw fail("venue " + toVenueId + " is not running", null);
            byte[] state = from.getInboundControl().suspendActor(actorRef);
            try {
                to.getInboundControl().resumeActor(actorRef, state);
            } catch (RuntimeException e) {
                // logged here too, in case resuming it back fails as well
                log.warn("Could not resume actor {} in {}; resuming it back in {}", new Object[] {actorRef, toVenueId, fromVenueId, e});
                from.getInboundControl().resumeActor(actorRef, state);
                throw fail("could not resume actor in " + toVenueId + "; resumed it back in " + fromVenueId, e);
            }
            actor.setVenueId(toVenueId);
        });
    }
}
