package monterey.brooklyn.inmemory;

import brooklyn.entity.Entity;
import brooklyn.location.Location;

import java.util.Collection;
import java.util.Map;

import monterey.brooklyn.ExternalVenueImpl;
import monterey.brooklyn.Venues;
import monterey.venue.Venue;

/**
 * Runs its venue in this JVM, registered on the configured MBean server, and joins it to the
 * network over JMX as an external venue is joined.
 */
public class InmemoryVenueImpl extends ExternalVenueImpl implements InmemoryVenue {

    private transient Venue venue;

    public InmemoryVenueImpl() {
    }

    public InmemoryVenueImpl(Map properties, Entity parent) {
        super(properties, parent);
    }

    @Override
    public void start(Collection<? extends Location> locations) {
        // The venue is registered before super.start, so its MBean is there when connect waits for
        // it.
        venue = new Venue(getVenueIdStronglyTyped(), getConfig(brokerFactory));
        venue.register(getConfig(mbeanServer), Venues.getVenueMBeanName(getVenueId()));
        super.start(locations);
    }

    /** Ends the venue cleanly: its actors move to other venues first. A refused stop leaves it running. */
    @Override
    public void stop() {
        super.stop();
        // super.stop throws on refusal, so the venue is killed only after a stop that has
        // completed.
        if (venue != null) venue.kill();
    }

    /** Ends the venue abruptly, without moving its actors; the network then finds it failed. */
    @Override
    public void kill() {
        // Throws NullPointerException if the venue was never started.
        venue.kill();
    }

    @Override
    public Venue getVenue() {
        return venue;
    }
}
