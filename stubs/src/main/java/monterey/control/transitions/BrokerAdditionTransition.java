/* Stand-in for the outside control plane (no registry serves it): written from this project's callers. */
package monterey.control.transitions;

import monterey.control.TransitionFailureException;
import monterey.control.VenueManager;
import monterey.venue.management.BrokerId;

/** Tells every running venue about a new broker. */
public class BrokerAdditionTransition extends AbstractTransition {
    private final BrokerId brokerId;

    public BrokerAdditionTransition(BrokerId brokerId) {
        super("broker " + brokerId);
        this.brokerId = brokerId;
    }

    @Override protected void run() throws TransitionFailureException {
        log.info("Adding broker {}", brokerId);
        withLocks(locks(adapter().getBrokerGroupManager().mutex()), () -> {
            for (VenueManager venue : adapter().lookupAllVenueManagers().values()) {
                if (venue == null) continue;
                withLocks(locks(venue.mutex()), () -> {
                    if (venue.isRunning()) venue.getInboundControl().addBroker(brokerId);
                });
            }
        });
    }
}
