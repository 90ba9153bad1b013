/* Stand-in for the outside control plane (no registry serves it): written from this project's callers. */
package monterey.control.transitions;

import java.util.Collection;

import monterey.control.TransitionFailureException;
import monterey.control.VenueManager;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/** Gives a registered venue all the brokers and a primary one, then marks it running. */
public class VenueAdditionTransition extends AbstractTransition {
    private final VenueId venueId;

    public VenueAdditionTransition(VenueId venueId) {
        super("venue " + venueId);
        this.venueId = venueId;
    }

    @Override protected void run() throws TransitionFailureException {
        VenueManager venue = venue(venueId);
        log.info("Adding venue {}", venueId);
        withLocks(locks(adapter().getBrokerGroupManager().mutex(), adapter().getVenueGroupManager().mutex(), venue.mutex()), () -> {
            Collection<BrokerId> brokerIds = adapter().lookupAllBrokerIds();
            for (BrokerId brokerId : brokerIds) venue.getInboundControl().addBroker(brokerId);
            if (!brokerIds.isEmpty()) {
                BrokerId primary = adapter().getReconfigurationPolicy().choosePrimaryBroker(venueId);
                log.debug("Venue {} uses primary broker {} of {}", new Object[] {venueId, primary, brokerIds});
                venue.getInboundControl().setPrimaryBroker(primary);
            }
            venue.setRunning();
        });
    }
}
