/* Stand-in for the outside control plane (no registry serves it): written from this project's callers. */
package monterey.control.transitions;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.control.ActorManager;
import monterey.control.TransitionFailureException;
import monterey.control.VenueManager;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;

/** Creates an already registered actor in the given venue, or in one the policy chooses. */
public class ActorAdditionTransition extends AbstractTransition {
    private final String strategy;
    private final ActorSpec spec;
    private final VenueId venueId;

    public ActorAdditionTransition(String strategy, ActorSpec spec) { this(strategy, spec, null); }

    public ActorAdditionTransition(String strategy, ActorSpec spec, VenueId venueId) {
        super("actor " + spec.getId() + ", strategy " + strategy + ", venue " + (venueId != null ? venueId : "chosen by policy"));
        this.strategy = strategy;
        this.spec = spec;
        this.venueId = venueId;
    }

    @Override protected void run() throws TransitionFailureException {
        ActorRef actorRef = new BasicActorRef(spec.getId());
        ActorManager actor = actor(actorRef);
        try {
            VenueId target = (venueId != null) ? venueId : adapter().getReconfigurationPolicy().chooseVenueForNewActor(spec);
            VenueManager venue = venue(target);
            log.info("Adding actor {} to venue {}", spec.getId(), target);
            withLocks(locks(venue.mutex(), actor.mutex()), () -> {
                if (!venue.isRunning()) throw fail("venue " + target + " is not running", null);
                venue.getInboundControl().createActor(strategy, spec);
                actor.setVenueId(target);
            });
        } catch (TransitionFailureException | RuntimeException e) {
            adapter().remove(actorRef); // a refused addition leaves nothing of the actor, so its id can be used again
            throw e;
        }
    }
}
