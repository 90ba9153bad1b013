/*
 * Keeps a venue's control-plane state for the network: a transition lock, the JMX inbound control
 * used to send commands, and an outbound listener for the venue's events. Four volatile flags
 * record running, planned termination, termination and failure. Every setter except setRunning
 * also writes the matching sensor on the venue entity. No method clears a flag, so state moves one
 * way only; ExternalVenueImpl builds a new manager on each connect.
 */
package monterey.brooklyn;

import brooklyn.entity.basic.EntityLocal;

import monterey.control.TransitionLock;
import monterey.control.VenueManager;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueOutboundListener;
import monterey.venue.management.jmx.VenueInboundControlToJmx;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The control plane's view of a venue entity; its state shows on the venue's PLANNED_TERMINATING,
 * TERMINATED and FAILED sensors.
 */
public class VenueLockManagerImpl implements VenueManager {

    private static final Logger LOG = LoggerFactory.getLogger(VenueLockManagerImpl.class);

    private final EntityLocal venue;
    private final VenueId venueId;
    private final VenueInboundControlToJmx inboundControl;
    /**
     * One lock per manager, handed out by mutex().
     */
    private final TransitionLock mutex = new TransitionLock(this);
    /**
     * false until setRunning is called.
     */
    private volatile boolean running;
    private volatile boolean plannedTerminating;
    private volatile boolean terminated;
    private volatile boolean failed;

    /**
     * Receives termination forwarded from the venue's JMX notifications; it sets terminated, which
     * also blocks later failure marking.
     */
    private final VenueOutboundListener outboundListener = new VenueOutboundListener() {
        @Override public void onVenueTerminated(VenueId id) {
            setTerminated();
        }
    };

    public VenueLockManagerImpl(Venue venue, VenueId venueId, VenueInboundControlToJmx inboundControl) {
        // The venue is cast to EntityLocal so that its sensors can be written; a venue that is not
        // one fails here.
        this.venue = (EntityLocal) venue;
        this.venueId = venueId;
        this.inboundControl = inboundControl;
    }

    @Override public VenueId getId() {
        return venueId;
    }

    @Override public TransitionLock mutex() {
        return mutex;
    }

    @Override public VenueInboundControlToJmx getInboundControl() {
        return inboundControl;
    }

    @Override public VenueOutboundListener getVenueOutboundListener() {
        return outboundListener;
    }

    @Override public boolean isRunning() {
        // For example, running but failed gives false, and running but terminated gives false too.
        return running && !terminated && !failed;
    }

    @Override public boolean isPlannedTerminating() {
        return plannedTerminating;
    }

    @Override public boolean isFailed() {
        return failed;
    }

    @Override public void setRunning() {
        running = true;
    }

    @Override public void setPlannedTerminating() {
        plannedTerminating = true;
        venue.setAttribute(Venue.PLANNED_TERMINATING, true);
    }

    @Override public void setTerminated() {
        terminated = true;
        venue.setAttribute(Venue.TERMINATED, true);
    }

    /** A venue that has ended cleanly is not marked failed when it can no longer be reached. */
    @Override public void setFailed(Exception cause) {
        // Order matters: termination seen before an unreachable poll means the venue is never
        // marked failed, while a failure recorded first stays, because setTerminated leaves failed
        // set.
        if (terminated) return;
        // Only the cause's message is logged, not its stack trace.
        LOG.warn("Venue {} failed: {}", venueId, cause.getMessage());
        failed = true;
        venue.setAttribute(Venue.FAILED, true);
    }

    @Override public String toString() {
        return "VenueManager(" + venueId + ")";
    }
}
