/* Stand-in for the outside control plane (no registry serves it): written from this project's callers. */
package monterey.control.transitions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.control.ActorManager;
import monterey.control.TransitionFailureException;
import monterey.control.VenueManager;
import monterey.venue.management.VenueId;

/**
 * Moves every actor out of a venue, then shuts it down. A failed venue cannot be reached: its actors
 * are left to the failure handling and it is only marked terminated.
 */
public class VenueShutdownTransition extends AbstractTransition {
    private static final int MAX_ROUNDS = 3; // of moving actors out, for actors placed in the venue during a round

    private final VenueId venueId;

    public VenueShutdownTransition(VenueId venueId) {
        super("venue " + venueId);
        this.venueId = venueId;
    }

    @Override protected void run() throws TransitionFailureException {
        VenueManager venue = venue(venueId);
        log.info("Shutting down venue {}", venueId);
        withLocks(locks(venue.mutex()), venue::setPlannedTerminating);
        for (int round = 1; ; round++) {
            // Checked and shut down under the venue's lock, so no actor can be added in between.
            List<ActorRef> left = callWithLocks(locks(venue.mutex()), () -> {
                List<ActorRef> refs = new ArrayList<ActorRef>();
                if (!venue.isFailed()) {
                    for (Map.Entry<ActorRef, ActorManager> e : adapter().lookupAllActorManagers().entrySet()) {
                        if (e.getValue() != null && venueId.equals(e.getValue().getVenueId())) refs.add(e.getKey());
                    }
                }
                if (refs.isEmpty()) {
                    if (!venue.isFailed()) venue.getInboundControl().shutdown();
                    venue.setTerminated();
                    log.info("Shut down venue {}{}", venueId, venue.isFailed() ? " (failed)" : "");
                }
                return refs;
            });
            if (left.isEmpty()) return;
            if (round > MAX_ROUNDS) throw fail("actors still placed in it: " + left, null);
            // InvalidConfigurationException (no venue left to move to) becomes a TransitionFailureException in execute()
            Map<ActorRef, VenueId> targets = adapter().getReconfigurationPolicy().chooseNewVenues(left, venueId);
            log.debug("Moving actors out of venue {}: {}", venueId, targets);
            for (Map.Entry<ActorRef, VenueId> e : targets.entrySet()) {
                runNested(new ActorMigrationTransition(e.getKey(), venueId, e.getValue()));
            }
        }
    }
}
